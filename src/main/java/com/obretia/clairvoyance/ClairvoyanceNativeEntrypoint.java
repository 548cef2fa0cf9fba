/*
 * Runs a hold-to-channel remote viewing ability on the server, wired into Fabric through
 * reflection and dynamic proxies. A per-tick loop reads scoreboard values through static methods
 * borrowed from ClairsentienceNative, stamps holder history and psychic links onto held items,
 * turns a search score into a one-shot search prompt, and moves each player's Channel from
 * focusing to connected. Client messages on one network channel set the held signal, run target
 * searches and record choices in SELECTED, while server messages report progress back. Damage,
 * death and interaction listeners end channels or cancel actions while CHANNELS holds the actor.
 * endChannel finds players through the server that tick stores, so before the first tick it can
 * drop a channel but cannot message anyone.
 */
package com.obretia.clairvoyance;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;

/**
 * Native Clairvoyance.
 *
 * Ability state signal: NMS.Clairvoyance.Sig, set to 2 by a HOLD message.
 * Ownership/power signal: Powers.Clairvoyance, Powers.Empathic.Clairvoyance,
 * or Powers.Intuitive.Clairvoyance.
 * Stamina signal: Heroes.Stamina, Heroes.Stamina.LastCost, Heroes.Stamina.Hold.
 * Suppression signal: Powers.Suppresed.
 */
public final class ClairvoyanceNativeEntrypoint implements ModInitializer {
    /**
     * SIG works as a decaying hold counter: HOLD writes 2 and every tick lowers it by one, so the
     * channel lasts only while HOLD keeps arriving.
     */
    private static final String SIG = "NMS.Clairvoyance.Sig";
    /**
     * Stays positive while search is requested; processSearchSignal acts only on the first tick it
     * turns positive.
     */
    private static final String SEARCH_SIG = "NMS.Clairvoyance.SearchSig";
    private static final String STAMINA = "Heroes.Stamina";
    private static final String STAMINA_LAST = "Heroes.Stamina.LastCost";
    private static final String STAMINA_HOLD = "Heroes.Stamina.Hold";
    /**
     * Any positive value ends an active channel and blocks HOLD and OPEN_REQUEST.
     */
    private static final String SUPPRESSED = "Powers.Suppresed";
    /**
     * A rise in this per-player count between ticks is what triggers item linking in
     * maintainItemProvenanceAndPsychicLink.
     */
    private static final String CLAIR_READS = "NMS.Clair.Reads";
    private static final String OWN_POWER = "Powers.Clairvoyance";
    private static final String OWN_EMPATHIC = "Powers.Empathic.Clairvoyance";
    private static final String OWN_INTUITIVE = "Powers.Intuitive.Clairvoyance";

    /**
     * Ticks of focusing before connection; progress is reported as focusTicks * 100 / 40, capped
     * at 100.
     */
    private static final int FOCUS_TICKS = 40;
    /**
     * Charged once, on the tick focusing completes; too little stamina ends the channel instead of
     * connecting.
     */
    private static final int CONNECT_COST = 10;
    /**
     * While connected, one stamina point is taken every this many ticks, e.g. 5 points over 50
     * ticks.
     */
    private static final int DRAIN_INTERVAL = 10;

    /**
     * Viewer UUID to the target chosen by search or a linked item; read when a channel starts and
     * no linked item is held.
     */
    private static final Map<UUID, UUID> SELECTED = new ConcurrentHashMap<>();
    /**
     * Viewer UUID to active channel; presence here is what the damage, death and interaction
     * listeners test.
     */
    private static final Map<UUID, Channel> CHANNELS = new ConcurrentHashMap<>();
    /**
     * Last CLAIR_READS value seen per viewer, the baseline for spotting a rise.
     */
    private static final Map<UUID, Integer> LAST_READ_COUNT = new ConcurrentHashMap<>();
    /**
     * Time of the last ERROR sent by throttledError, per viewer.
     */
    private static final Map<UUID, Long> LAST_ERROR_AT = new ConcurrentHashMap<>();
    /**
     * Viewers whose current search signal has already been acted on; an entry is cleared when the
     * signal drops to zero or below.
     */
    private static final Set<UUID> SEARCH_LATCH = ConcurrentHashMap.newKeySet();

    /**
     * Set by registerNetworking; send does nothing while it is null.
     */
    private static Object networkChannel;
    /**
     * Last server seen by tick, kept so endChannel can find players when called from listeners
     * that get no server.
     */
    private static Object currentServer;
    private static boolean objectivesReady;
    /**
     * These three are looked up from ClairsentienceNative and reused by getScore, setScore and
     * ensureObjective.
     */
    private static Method scoreGet;
    private static Method scoreSet;
    private static Method objectiveEnsure;

    /**
     * A failure in the tick or networking step skips every registration after it, while the damage
     * and guard steps catch their own errors and never stop the rest.
     */
    @Override public void onInitialize() {
        try {
            registerServerTick();
            registerNetworking();
            registerDamageEvents();
            registerInteractionGuards();
            System.out.println("[NMS Clairvoyance] v370 latched Target Search toggle + IGN/UUID Clairvoyance registered.");
        } catch (Throwable t) {
            System.out.println("[NMS Clairvoyance] v356 registration warning: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void registerServerTick() throws Exception {
        Object event = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents")
                .getField("END_SERVER_TICK").get(null);
        // The proxy sends Object methods to objectMethod and passes the first argument, the
        // server, to tick.
        Object listener = proxy(Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick"),
                (p, m, a) -> { if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a); if (a != null && a.length > 0) tick(a[0]); return null; });
        register(event, listener);
    }

    private static void registerNetworking() throws Exception {
        networkChannel = newIdentifier("nms", "clairvoyance");
        Class<?> serverNetworking = Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking");
        // Arguments are read by position: a[0] as the server, a[1] as the player and a[3] as the
        // buffer whose string is read with method_19772.
        Object handler = proxy(Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking$PlayChannelHandler"),
                (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a);
                    if (a == null || a.length < 4) return null;
                    Object server = a[0]; Object player = a[1];
                    Object packet = a[3]; String message = String.valueOf(invoke(packet, "method_19772"));
                    Runnable task = () -> handleClientMessage(server, player, message);
                    // Handling is queued through the server's execute method so game state is
                    // touched on the server thread; if that call fails, the task runs on the
                    // receiving thread instead.
                    if (!invokeVoidIfPresent(server, "execute", task)) task.run();
                    return null;
                });
        // Registered globally, so every player connection accepts messages on the nms:clairvoyance
        // channel.
        findStatic(serverNetworking, "registerGlobalReceiver", 2).invoke(null, networkChannel, handler);
    }

    private static void registerDamageEvents() {
        try {
            Class<?> events = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents");
            // Both listeners take the hurt or dead entity from a[0].
            Object allow = events.getField("ALLOW_DAMAGE").get(null);
            Object allowListener = proxy(Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents$AllowDamage"),
                    (p, m, a) -> {
                        if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a);
                        // Any damage to a channelling viewer breaks the channel; the damage itself is still allowed.
                        if (a != null && a.length > 0) {
                            UUID viewer = uuidOf(a[0]);
                            if (viewer != null && CHANNELS.containsKey(viewer)) endChannel(viewer, "Connection broken by damage");
                        }
                        return true;
                    });
            register(allow, allowListener);
            Object death = events.getField("AFTER_DEATH").get(null);
            Object deathListener = proxy(Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents$AfterDeath"),
                    (p, m, a) -> {
                        if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a);
                        if (a != null && a.length > 0) {
                            UUID dead = uuidOf(a[0]);
                            if (dead != null) {
                                // Covers both the dead entity's own channel and every channel
                                // aimed at it; the entry set is copied because endChannel removes
                                // from CHANNELS during the loop.
                                if (CHANNELS.containsKey(dead)) endChannel(dead, "Connection ended by death");
                                for (var e : new ArrayList<>(CHANNELS.entrySet())) if (dead.equals(e.getValue().targetUuid)) endChannel(e.getKey(), "Target died");
                            }
                        }
                        return null;
                    });
            register(death, deathListener);
        } catch (Throwable t) {
            // A registration failure here is logged and swallowed, so initialisation continues.
            System.out.println("[NMS Clairvoyance] Damage cancellation hook unavailable: " + t.getClass().getSimpleName());
        }
    }

    private static void registerInteractionGuards() {
        // Cancel world/entity interactions while a channel is active, so Clairvoyance stays observation-only.
        registerGuard("net.fabricmc.fabric.api.event.player.UseBlockCallback", "EVENT", "net.fabricmc.fabric.api.event.player.UseBlockCallback", false);
        registerGuard("net.fabricmc.fabric.api.event.player.UseEntityCallback", "EVENT", "net.fabricmc.fabric.api.event.player.UseEntityCallback", false);
        registerGuard("net.fabricmc.fabric.api.event.player.AttackBlockCallback", "EVENT", "net.fabricmc.fabric.api.event.player.AttackBlockCallback", false);
        registerGuard("net.fabricmc.fabric.api.event.player.AttackEntityCallback", "EVENT", "net.fabricmc.fabric.api.event.player.AttackEntityCallback", false);
        // The block-break event passes the player second and expects a boolean where true allows
        // the break, which is why it takes the beforeBreak flag.
        registerGuard("net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents", "BEFORE", "net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents$Before", true);
    }

    private static void registerGuard(String eventsClass, String field, String typeClass, boolean beforeBreak) {
        try {
            Object event = Class.forName(eventsClass).getField(field).get(null);
            Object listener = proxy(Class.forName(typeClass), (p, m, a) -> {
                if (m.getDeclaringClass() == Object.class) return objectMethod(p, m, a);
                // The acting player is a[1] for block breaking and a[0] for the callback
                // interfaces; with no arguments the actor is null and nothing is blocked.
                UUID actor = uuidOf(a != null && a.length > 0 ? (beforeBreak ? a[1] : a[0]) : null);
                boolean active = actor != null && CHANNELS.containsKey(actor);
                if (beforeBreak) return !active;
                // Callback results come from actionResultFail and actionResultPass, either of
                // which returns null if its lookup fails.
                return active ? actionResultFail() : actionResultPass();
            });
            register(event, listener);
        } catch (Throwable ignored) {}
    }

    private static void tick(Object server) {
        // Stored for endChannel, which listeners also reach without a server.
        currentServer = server;
        try {
            ensureObjectives(server);
            List<?> players = getPlayers(server);
            Set<UUID> online = new HashSet<>();
            // Provenance runs first for each player, so a link written this tick is already on the
            // item when the search and ability steps read it.
            for (Object player : players) {
                UUID uuid = uuidOf(player); if (uuid == null) continue; online.add(uuid);
                maintainItemProvenanceAndPsychicLink(server, player, uuid);
                processSearchSignal(server, player, uuid);
                processAbility(server, player, uuid);
            }
            // Drop state held for players who are no longer online.
            for (UUID id : new ArrayList<>(CHANNELS.keySet())) if (!online.contains(id)) CHANNELS.remove(id);
            SELECTED.keySet().retainAll(online);
            LAST_READ_COUNT.keySet().retainAll(online);
            SEARCH_LATCH.retainAll(online);
        } catch (Throwable ignored) {}
    }

    private static void processSearchSignal(Object server, Object player, UUID viewer) {
        String name = playerName(player);
        int sig = getScore(server, name, SEARCH_SIG);
        // Example: a signal of 1 on ticks 5, 6 and 7 acts on tick 5 only; a zero on tick 8 re-arms
        // it for the next rise.
        if (sig <= 0) { SEARCH_LATCH.remove(viewer); return; }
        // Set.add returns false when the viewer is already latched, so later ticks of the same
        // press are ignored.
        if (!SEARCH_LATCH.add(viewer)) return;

        // A held item with a psychic link selects its target directly instead of opening the search.
        Link link = linkedItemTarget(player, viewer);
        if (link != null) {
            SELECTED.put(viewer, link.uuid);
            send(player, "SELECTED|" + clean(link.name) + "|" + link.uuid + "|linked_item");
        } else {
            send(player, "OPEN_SEARCH");
        }
    }

    private static void processAbility(Object server, Object player, UUID viewer) {
        String name = playerName(player);
        int sig = getScore(server, name, SIG);
        // The decrement is written before any check, so one HOLD (value 2) keeps the ability live
        // for this tick and the next; with no further HOLD the third tick reads 0 and ends the
        // channel as Released.
        if (sig > 0) setScore(server, name, SIG, Math.max(0, sig - 1));
        Channel channel = CHANNELS.get(viewer);
        // Suppression is checked before release and ownership, so a suppressed player gets the
        // suppression reason even while still holding.
        if (getScore(server, name, SUPPRESSED) > 0) { if (channel != null) endChannel(viewer, "Clairvoyance suppressed"); return; }
        if (sig <= 0) { if (channel != null) endChannel(viewer, "Released"); return; }
        if (!hasClairvoyance(server, name)) { if (channel != null) endChannel(viewer, "Clairvoyance unavailable"); return; }
        // A new channel prefers the item's psychic link over SELECTED, records the viewer's
        // position at this moment and starts at 0 percent focus.
        if (channel == null) {
            UUID target = null;
            Link link = linkedItemTarget(player, viewer);
            if (link != null) target = link.uuid;
            if (target == null) target = SELECTED.get(viewer);
            // Errors before a channel exists go through throttledError because this branch repeats
            // every tick while the key is held.
            if (target == null || target.equals(viewer)) { throttledError(player, viewer, "Use Target Search to choose a target, or hold a psychically linked item."); return; }
            Object targetEntity = resolveLiving(server, target);
            if (targetEntity == null || !isAlive(targetEntity)) { throttledError(player, viewer, "The target consciousness cannot currently be resolved."); return; }
            if (!sameWorld(player, targetEntity)) { throttledError(player, viewer, "Cross-dimensional Clairvoyance is not yet stable."); return; }
            channel = new Channel(viewer, target, entityName(targetEntity), x(player), y(player), z(player));
            CHANNELS.put(viewer, channel);
            send(player, "FOCUS|" + clean(channel.targetName) + "|0");
        }
        // The target is re-resolved every tick, including the one that created the channel, so
        // loss, death or a change of world ends it at once.
        Object targetEntity = resolveLiving(server, channel.targetUuid);
        if (targetEntity == null || !isAlive(targetEntity)) { endChannel(viewer, "Target unavailable"); return; }
        if (!sameWorld(player, targetEntity)) { endChannel(viewer, "Target crossed dimensions"); return; }

        // Applied every tick in both phases, passing zeros to method_18800 and the stored start
        // position to method_5814.
        lockBody(player, channel);
        if (!channel.connected) {
            channel.focusTicks++;
            // Progress goes out on the first tick and every even tick: focusTicks 1 gives 2
            // percent, 20 gives 50 and 40 gives 100.
            if (channel.focusTicks % 2 == 0 || channel.focusTicks == 1) send(player, "FOCUS|" + clean(channel.targetName) + "|" + Math.min(100, channel.focusTicks * 100 / FOCUS_TICKS));
            // At focusTicks 40 stamina is charged, the camera is aimed at the target and the
            // channel switches to sustaining, all on the same tick.
            if (channel.focusTicks >= FOCUS_TICKS) {
                if (!spendStamina(server, player, CONNECT_COST)) { endChannel(viewer, "Not enough stamina"); return; }
                setCamera(player, targetEntity);
                channel.connected = true; channel.sustainTicks = 0;
                send(player, "CONNECTED|" + clean(channel.targetName));
            }
            return;
        }
        channel.sustainTicks++;
        // Sustain ticks 10, 20 and 30 each cost one point; failing to pay ends the channel before
        // the camera refresh below.
        if (channel.sustainTicks % DRAIN_INTERVAL == 0) {
            if (!spendStamina(server, player, 1)) { endChannel(viewer, "Stamina exhausted"); return; }
        }
        // The camera call repeats every 20 sustain ticks on top of the one made on connection.
        if (channel.sustainTicks % 20 == 0) setCamera(player, targetEntity);
    }

    private static void handleClientMessage(Object server, Object player, String raw) {
        // Messages are exact keywords or a keyword, a pipe and a payload; anything unrecognised is
        // ignored.
        if (player == null || raw == null) return; UUID viewer = uuidOf(player); if (viewer == null) return;
        // HOLD writes 2 to SIG only for owners who are not suppressed, and failing either check
        // also ends a running channel; RELEASE zeroes SIG and ends the channel at once instead of
        // waiting for the counter to decay.
        if (raw.equals("HOLD")) {
            if (!hasClairvoyance(server, playerName(player))) { if (CHANNELS.containsKey(viewer)) endChannel(viewer, "Clairvoyance unavailable"); return; }
            if (getScore(server, playerName(player), SUPPRESSED) > 0) { if (CHANNELS.containsKey(viewer)) endChannel(viewer, "Clairvoyance suppressed"); return; }
            setScore(server, playerName(player), SIG, 2);
        } else if (raw.equals("RELEASE")) { setScore(server, playerName(player), SIG, 0); endChannel(viewer, "Released"); }
        else if (raw.equals("OPEN_REQUEST")) {
            // With a linked item, OPEN_REQUEST selects that target directly when it resolves and
            // is alive; without one the client is told to open its search.
            if (getScore(server, playerName(player), SUPPRESSED) > 0) { send(player, "ERROR|Clairvoyance is currently suppressed."); return; }
            Link link = linkedItemTarget(player, viewer);
            if (link != null) {
                Object e = resolveLiving(server, link.uuid);
                // A name that is empty or the "Unknown" placeholder from entityName is replaced by
                // entityType, so non-player entities are shown by type.
                if (e != null && isAlive(e)) { SELECTED.put(viewer, link.uuid); String n = entityName(e); if (n == null || n.isBlank() || n.equals("Unknown")) n = entityType(e); send(player, "SELECTED|" + clean(n) + "|" + link.uuid + "|linked_item"); }
                else send(player, "ERROR|The linked consciousness cannot currently be resolved.");
            } else send(player, "OPEN_SEARCH");
        } else if (raw.startsWith("SEARCH|")) {
            // Index 7 is the length of "SEARCH|"; an empty query yields a bare "RESULTS|" reply.
            String q = raw.substring(7).trim(); List<String> out = new ArrayList<>();
            if (!q.isEmpty()) {
                try {
                    // A query that parses as a UUID is looked up exactly and may match any living
                    // entity; anything else falls through to the name search.
                    UUID id = UUID.fromString(q);
                    if (!id.equals(viewer)) {
                        Object e = resolveLiving(server, id);
                        if (e != null && isAlive(e)) { String n = entityName(e); if (n == null || n.isBlank() || n.equals("Unknown")) n = entityType(e); out.add(clean(n) + "," + id); }
                    }
                } catch (IllegalArgumentException ex) {
                    // The name search covers online players only, matches case-insensitive
                    // substrings, skips the viewer and stops at 8 results, e.g. "ab" matches both
                    // "Abc" and "xaBx".
                    String needle = q.toLowerCase(Locale.ROOT);
                    for (Object p : getPlayers(server)) {
                        UUID id = uuidOf(p); String n = playerName(p);
                        if (id != null && !id.equals(viewer) && !n.isEmpty() && n.toLowerCase(Locale.ROOT).contains(needle)) { out.add(clean(n) + "," + id); if (out.size() >= 8) break; }
                    }
                }
            }
            // Entries are "name,uuid" joined with ";", which is why clean rewrites ";" inside
            // names.
            send(player, "RESULTS|" + String.join(";", out));
        } else if (raw.startsWith("SELECT|")) {
            try {
                // Index 7 is the length of "SELECT|"; a malformed UUID lands in the catch, while
                // the viewer's own UUID or a dead or missing target gets the other error.
                UUID target = UUID.fromString(raw.substring(7).trim()); Object e = resolveLiving(server, target);
                if (e != null && isAlive(e) && !target.equals(viewer)) { SELECTED.put(viewer, target); String n = entityName(e); if (n == null || n.isBlank() || n.equals("Unknown")) n = entityType(e); send(player, "SELECTED|" + clean(n) + "|" + target + "|search"); }
                else send(player, "ERROR|That UUID is not a currently resolvable living target.");
            } catch (Throwable t) { send(player, "ERROR|Invalid target identity."); }
        }
    }

    /**
     * Ownership is any positive value among the three power objectives; a blank name or a missing
     * score bridge makes it false, since getScore then returns 0.
     */
    private static boolean hasClairvoyance(Object server, String name) {
        if (name == null || name.isBlank()) return false;
        return getScore(server, name, OWN_POWER) > 0 || getScore(server, name, OWN_EMPATHIC) > 0 || getScore(server, name, OWN_INTUITIVE) > 0;
    }

    /**
     * Records the last and previous holders of a single held item and, when the
     * player's read count rises, links the item to a target consciousness.
     *
     * This runs for every player, whether or not they have Clairvoyance.
     */
    private static void maintainItemProvenanceAndPsychicLink(Object server, Object player, UUID viewer) {
        try {
            Object held = invoke(player, "method_6047");
            // An empty or absent item, or one where method_7914 does not give 1, skips provenance,
            // but the read count is still recorded so a rise during that time cannot trigger a
            // link later.
            if (held == null || bool(invoke(held, "method_7960")) || intVal(invoke(held, "method_7914")) != 1) {
                LAST_READ_COUNT.put(viewer, getScore(server, playerName(player), CLAIR_READS));
                return;
            }

            Object tag = invoke(held, "method_7948");
            if (tag == null) return;

            String uuid = viewer.toString();
            String name = playerName(player);
            String prevUuid = nbtString(tag, "NMSPsychLastHolderUUID");
            String prevName = nbtString(tag, "NMSPsychLastHolder");
            long now = System.currentTimeMillis();

            // First holder: the item gets its holder fields with no previous-owner entry.
            if (prevUuid.isEmpty()) {
                nbtPutString(tag, "NMSPsychLastHolderUUID", uuid);
                nbtPutString(tag, "NMSPsychLastHolder", name);
                nbtPutLong(tag, "NMSPsychLastHeldAt", now);
            } else if (!prevUuid.equals(uuid)) {
                // A change of holder pushes the old UUID onto a list capped at 4 before the new
                // holder is written; the same holder again leaves every field, including the
                // timestamp, untouched.
                appendCsvUnique(tag, "NMSPsychPreviousOwnerUUIDs", prevUuid, 4);
                // ClairsentienceNative's tick runs first and has already listed the previous name and
                // written the new holder's name under NMSPsychLastHolder, so that name is not listed.
                if (!prevName.isEmpty() && !prevName.equals(name)) appendCsvUnique(tag, "NMSPsychPreviousOwners", prevName, 4);
                nbtPutString(tag, "NMSPsychLastHolderUUID", uuid);
                nbtPutString(tag, "NMSPsychLastHolder", name);
                nbtPutLong(tag, "NMSPsychLastHeldAt", now);
            }

            int reads = getScore(server, name, CLAIR_READS);
            // put returns the old baseline; the first observation has none, so it only sets the
            // baseline and links nothing.
            Integer previousReads = LAST_READ_COUNT.put(viewer, reads);
            // Only a strict rise links, e.g. reads going from 3 to 4 link once, while 4 to 4 or a
            // drop does not.
            if (previousReads == null || reads <= previousReads) return;

            // Prefer the target found by the Clairsentience bridge, then the newest
            // previous owner, then the last holder.
            UUID target = null;
            Object targetEntity = null;
            try {
                Class<?> psych = Class.forName("com.obretia.clairsentience.ClairsentienceNative");
                Method find = null;
                // The bridge is matched by name and two parameters and called with the player and
                // 1; the result's field named entity is used only if it has a UUID other than the
                // viewer's and is alive.
                for (Method m : psych.getDeclaredMethods()) if (m.getName().equals("findTarget") && m.getParameterCount() == 2) { find = m; break; }
                if (find != null) {
                    find.setAccessible(true);
                    Object info = find.invoke(null, player, 1);
                    if (info != null) {
                        Field ef = info.getClass().getDeclaredField("entity");
                        ef.setAccessible(true);
                        Object e = ef.get(info);
                        UUID id = uuidOf(e);
                        if (id != null && !id.equals(viewer) && isAlive(e)) { target = id; targetEntity = e; }
                    }
                }
            } catch (Throwable ignored) {}

            // Fallback takes the newest parseable previous-owner UUID that is not the viewer.
            if (target == null) target = newestOtherUuid(nbtString(tag, "NMSPsychPreviousOwnerUUIDs"), viewer);
            if (target == null) {
                String current = nbtString(tag, "NMSPsychLastHolderUUID");
                // The last-holder UUID is used only when it parses and differs from the viewer.
                try { UUID id = UUID.fromString(current); if (!id.equals(viewer)) target = id; } catch (Throwable ignored) {}
            }
            if (target == null) return;

            if (targetEntity == null) targetEntity = resolveLiving(server, target);
            // Without a resolved entity the name falls back to the newest stored previous-owner
            // name and the type to "unknown".
            String targetName = targetEntity != null ? entityName(targetEntity) : newestName(nbtString(tag, "NMSPsychPreviousOwners"));
            String targetType = targetEntity != null ? entityType(targetEntity) : "unknown";
            nbtPutString(tag, "NMSPsychicLinkUUID", target.toString());
            // An empty name is replaced by the target UUID, here and in the LINKED message.
            nbtPutString(tag, "NMSPsychicLinkName", targetName.isEmpty() ? target.toString() : targetName);
            nbtPutString(tag, "NMSPsychicLinkType", targetType);
            nbtPutString(tag, "NMSPsychicLinkedBy", viewer.toString());
            nbtPutLong(tag, "NMSPsychicLinkedAt", now);

            send(player, "LINKED|" + clean(targetName.isEmpty() ? target.toString() : targetName) + "|" + target + "|" + clean(targetType));
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the link that maintainItemProvenanceAndPsychicLink wrote on the held item; no item, no
     * link, an unparseable UUID or a link to the viewer all give null.
     */
    private static Link linkedItemTarget(Object player, UUID viewer) {
        try {
            Object held = invoke(player, "method_6047");
            if (held == null || bool(invoke(held, "method_7960"))) return null;
            Object tag = invoke(held, "method_7948"); if (tag == null) return null;
            String id = nbtString(tag, "NMSPsychicLinkUUID"); if (id.isEmpty()) return null;
            UUID uuid = UUID.fromString(id); if (uuid.equals(viewer)) return null;
            String name = nbtString(tag, "NMSPsychicLinkName");
            return new Link(uuid, name.isEmpty() ? id : name);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Scans from the end because appendCsvUnique puts the newest last; unparseable entries and the
     * viewer are skipped, so [A, viewer] returns A.
     */
    private static UUID newestOtherUuid(String csv, UUID viewer) {
        if (csv == null || csv.isBlank()) return null;
        String[] parts = csv.split(",");
        for (int i = parts.length - 1; i >= 0; i--) {
            try {
                UUID id = UUID.fromString(parts[i].trim());
                if (!id.equals(viewer)) return id;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * The newest name is the last comma-separated entry, trimmed; null or blank input gives an
     * empty string.
     */
    private static String newestName(String csv) {
        if (csv == null || csv.isBlank()) return "";
        String[] parts = csv.split(","); return parts[parts.length - 1].trim();
    }

    /**
     * Keeps entries unique and ordered oldest to newest: an existing copy of value is dropped,
     * value goes to the end, then the oldest are removed down to maxItems. With max 4, "a,b,c,d"
     * plus "b" gives "a,c,d,b", then plus "e" gives "c,d,b,e".
     */
    private static void appendCsvUnique(Object tag, String key, String value, int maxItems) {
        if (value == null || value.isBlank()) return;
        List<String> out = new ArrayList<>();
        String existing = nbtString(tag, key);
        if (!existing.isBlank()) for (String s : existing.split(",")) if (!s.isBlank() && !s.equals(value)) out.add(s.trim());
        out.add(value);
        while (out.size() > maxItems) out.remove(0);
        nbtPutString(tag, key, String.join(",", out));
    }

    /**
     * Removing first makes repeat calls harmless, since a second call finds nothing. With a known
     * server and an online player, setCamera is pointed back at the player, lockBody returns them
     * to the channel's start position and END carries the reason, each step guarded separately.
     */
    private static void endChannel(UUID viewer, String reason) {
        Channel c = CHANNELS.remove(viewer); if (c == null) return;
        Object server = currentServer; Object p = server == null ? null : resolveOnlinePlayer(server, viewer);
        if (p != null) { try { setCamera(p, p); } catch (Throwable ignored) {} try { lockBody(p, c); } catch (Throwable ignored) {} send(p, "END|" + clean(reason)); }
    }

    /**
     * Each call is isolated so a failure in the first still lets the second run.
     */
    private static void lockBody(Object player, Channel c) {
        try { invoke(player, "method_18800", 0.0D, 0.0D, 0.0D); } catch (Throwable ignored) {}
        try { invoke(player, "method_5814", c.x, c.y, c.z); } catch (Throwable ignored) {}
    }

    private static void setCamera(Object player, Object target) { try { invoke(player, "method_14224", target); } catch (Throwable ignored) {} }

    /**
     * Checks before deducting, so this never drives stamina below zero; e.g. 15 stamina paying 10
     * leaves 5, sets LastCost to 10 and adds 10 to Hold.
     */
    private static boolean spendStamina(Object server, Object player, int amount) {
        String name = playerName(player); int cur = getScore(server, name, STAMINA); if (cur < amount) return false;
        setScore(server, name, STAMINA, cur - amount); setScore(server, name, STAMINA_LAST, amount);
        setScore(server, name, STAMINA_HOLD, getScore(server, name, STAMINA_HOLD) + amount); return true;
    }

    /**
     * At most one error per viewer per 1200 ms: errors at 0, 500 and 1300 ms send the first and
     * third only.
     */
    private static void throttledError(Object player, UUID viewer, String reason) {
        long now = System.currentTimeMillis();
        if (now - LAST_ERROR_AT.getOrDefault(viewer, 0L) > 1200L) {
            LAST_ERROR_AT.put(viewer, now); send(player, "ERROR|" + clean(reason));
        }
    }

    /**
     * The flag is set after the loop whatever each call did, so objective creation is attempted
     * once per run.
     */
    private static void ensureObjectives(Object server) {
        if (objectivesReady) return;
        String[] objs = new String[] { SIG, SEARCH_SIG, STAMINA, STAMINA_LAST, STAMINA_HOLD, SUPPRESSED, CLAIR_READS, OWN_POWER, OWN_EMPATHIC, OWN_INTUITIVE };
        for (String o : objs) ensureObjective(server, o); objectivesReady = true;
    }
    /**
     * A new buffer is built for each message; before registration or on any failure the message is
     * dropped silently.
     */
    private static void send(Object player, String message) {
        if (player == null || networkChannel == null) return;
        try { Object buf = findStatic(Class.forName("net.fabricmc.fabric.api.networking.v1.PacketByteBufs"), "create", 0).invoke(null); invoke(buf, "method_10814", message == null ? "" : message); findStatic(Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking"), "send", 3).invoke(null, player, networkChannel, buf); } catch (Throwable ignored) {}
    }
    private static Object resolveOnlinePlayer(Object server, UUID uuid) { for (Object p : getPlayers(server)) if (uuid.equals(uuidOf(p))) return p; return null; }
    /**
     * Online players are checked first; otherwise each world from method_3738 is asked for the
     * UUID through method_14190, and only instances of class_1309 are accepted.
     */
    private static Object resolveLiving(Object server, UUID uuid) {
        Object online = resolveOnlinePlayer(server, uuid); if (online != null) return online;
        try {
            Object worlds = invoke(server, "method_3738"); if (!(worlds instanceof Iterable<?> ws)) return null; Class<?> livingClass = Class.forName("net.minecraft.class_1309");
            for (Object world : ws) {
                Object e = invoke(world, "method_14190", uuid); if (e != null && livingClass.isInstance(e)) return e;
            }
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * Compares the two method_37908 results by reference; any failure counts as different worlds.
     */
    private static boolean sameWorld(Object a, Object b) { try { return invoke(a, "method_37908") == invoke(b, "method_37908"); } catch (Throwable ignored) { return false; } }
    /**
     * A failure counts as not alive, which refuses or ends a channel.
     */
    private static boolean isAlive(Object e) { try { return bool(invoke(e, "method_5805")); } catch (Throwable ignored) { return false; } }
    private static String playerName(Object v) { try { Object n = invoke(v, "method_5820"); return n == null ? "" : String.valueOf(n); } catch (Throwable ignored) { return ""; } }
    /**
     * "Unknown" marks a missing name; callers swap it for the entity type.
     */
    private static String entityName(Object v) { String n = playerName(v); return n.isEmpty() ? "Unknown" : n; }

    private static String entityType(Object entity) { try { return clean(String.valueOf(invoke(entity, "method_5864"))); } catch (Throwable ignored) { return "unknown"; } }
    /**
     * Returns null for null input or when neither lookup produces a UUID; only a real UUID from
     * method_5667 is accepted directly.
     */
    private static UUID uuidOf(Object v) {
        if (v == null) return null;
        try { Object u = invoke(v, "method_5667"); if (u instanceof UUID id) return id; } catch (Throwable ignored) {}
        // Fall back to parsing the UUID's string form.
        try { return UUID.fromString(String.valueOf(invoke(v, "method_5845"))); } catch (Throwable ignored) { return null; }
    }
    /**
     * Missing or failed coordinate reads become 0.0 through doubleVal.
     */
    private static double x(Object v) { return doubleVal(safeInvoke(v, "method_23317")); }
    private static double y(Object v) { return doubleVal(safeInvoke(v, "method_23318")); }
    private static double z(Object v) { return doubleVal(safeInvoke(v, "method_23321")); }
    /**
     * Any failure gives an empty list, so that tick processes nobody and its cleanup drops all
     * per-player state.
     */
    private static List<?> getPlayers(Object server) { try { Object pm = invoke(server, "method_3760"); Object list = invoke(pm, "method_14571"); return list instanceof List<?> l ? l : List.of(); } catch (Throwable ignored) { return List.of(); } }
    /**
     * Cached in statics once all three are found; while any is missing the lookup repeats on every
     * score call.
     */
    private static void resolveScoreBridge() {
        if (scoreGet != null && scoreSet != null && objectiveEnsure != null) return;
        try {
            Class<?> core = Class.forName("com.obretia.clairsentience.ClairsentienceNative");
            for (Method m : core.getDeclaredMethods()) {
                if (m.getName().equals("getScore") && m.getParameterCount() == 3) { m.setAccessible(true); scoreGet = m; }
                else if (m.getName().equals("setScore") && m.getParameterCount() == 4) { m.setAccessible(true); scoreSet = m; }
                else if (m.getName().equals("ensureObjective") && m.getParameterCount() == 2) { m.setAccessible(true); objectiveEnsure = m; }
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Any failure, including a missing bridge, reads as 0 and makes writes no-ops, so without the
     * bridge no player owns the ability.
     */
    private static int getScore(Object server, String player, String obj) { try { resolveScoreBridge(); return intVal(scoreGet.invoke(null, server, player, obj)); } catch (Throwable ignored) { return 0; } }
    private static void setScore(Object server, String player, String obj, int value) { try { resolveScoreBridge(); scoreSet.invoke(null, server, player, obj, value); } catch (Throwable ignored) {} }
    private static void ensureObjective(Object server, String obj) { try { resolveScoreBridge(); objectiveEnsure.invoke(null, server, obj); } catch (Throwable ignored) {} }
    /**
     * A missing key or a failure gives an empty string, which callers treat as absent.
     */
    private static String nbtString(Object tag, String key) { try { Object val = invoke(tag, "method_10558", key); return val == null ? "" : String.valueOf(val); } catch (Throwable ignored) { return ""; } }
    private static void nbtPutString(Object tag, String key, String value) { try { invoke(tag, "method_10582", key, value); } catch (Throwable ignored) {} }
    private static void nbtPutLong(Object tag, String key, long value) { try { invoke(tag, "method_10544", key, value); } catch (Throwable ignored) {} }
    /**
     * Builds the nms:clairvoyance identifier through the two-string constructor.
     */
    private static Object newIdentifier(String ns, String path) throws Exception { return Class.forName("net.minecraft.class_2960").getConstructor(String.class, String.class).newInstance(ns, path); }
    /**
     * The proxy implements only the given listener interface and is defined in that interface's
     * class loader.
     */
    private static Object proxy(Class<?> type, InvocationHandler h) { return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h); }
    /**
     * Gives proxies identity-based equals and hashCode and a fixed toString so event registries
     * can store and compare them; other Object methods return null.
     */
    private static Object objectMethod(Object proxy, Method m, Object[] a) { if (m.getName().equals("toString")) return "NMS-Clairvoyance-Proxy"; if (m.getName().equals("hashCode")) return System.identityHashCode(proxy); if (m.getName().equals("equals")) return proxy == (a == null ? null : a[0]); return null; }
    /**
     * Uses the first public one-argument register method of the event object and throws if there
     * is none.
     */
    private static void register(Object event, Object listener) throws Exception { for (Method m : event.getClass().getMethods()) if (m.getName().equals("register") && m.getParameterCount() == 1) { m.invoke(event, listener); return; } throw new NoSuchMethodException("Event.register"); }
    /**
     * Returns the first public static method with a matching name and parameter count; overloads
     * with the same count are not told apart.
     */
    private static Method findStatic(Class<?> type, String name, int n) throws Exception { for (Method m : type.getMethods()) if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(name) && m.getParameterCount() == n) return m; throw new NoSuchMethodException(type.getName() + "." + name + "/" + n); }
    private static Object safeInvoke(Object target, String name, Object... args) { try { return invoke(target, name, args); } catch (Throwable ignored) { return null; } }
    /**
     * Declared methods are searched from the runtime class up through its superclasses, which
     * finds non-public members, then public methods as a second pass; the first match on name,
     * count and arguments is made accessible and called.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception { if (target == null) throw new NullPointerException(name); Method found = null; for (Class<?> c = target.getClass(); c != null && found == null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) { found = m; break; } if (found == null) for (Method m : target.getClass().getMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length && compatible(m.getParameterTypes(), args)) { found = m; break; } if (found == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length); found.setAccessible(true); return found.invoke(target, args); }
    private static boolean invokeVoidIfPresent(Object target, String name, Object... args) { try { invoke(target, name, args); return true; } catch (Throwable ignored) { return false; } }
    /**
     * A null argument fits any non-primitive parameter; primitives are compared through their
     * wrapper, and any Number argument is accepted for a numeric wrapper parameter.
     */
    private static boolean compatible(Class<?>[] pt, Object[] a) { for (int i=0;i<pt.length;i++) { if (a[i] == null) { if (pt[i].isPrimitive()) return false; continue; } Class<?> req = pt[i], got = a[i].getClass(); if (req.isPrimitive()) req = wrap(req); if (!req.isAssignableFrom(got) && !(Number.class.isAssignableFrom(req) && a[i] instanceof Number)) return false; } return true; }
    private static Class<?> wrap(Class<?> c) { if (c == int.class) return Integer.class; if (c == long.class) return Long.class; if (c == double.class) return Double.class; if (c == float.class) return Float.class; if (c == boolean.class) return Boolean.class; if (c == byte.class) return Byte.class; if (c == short.class) return Short.class; if (c == char.class) return Character.class; return c; }
    /**
     * Non-Boolean values read as false, as non-numbers read as 0 in intVal and doubleVal.
     */
    private static boolean bool(Object v) { return v instanceof Boolean b && b; }
    private static int intVal(Object v) { return v instanceof Number n ? n.intValue() : 0; }
    private static double doubleVal(Object v) { return v instanceof Number n ? n.doubleValue() : 0.0D; }
    /**
     * Rewrites the field separator "|", the list separator ";" and line breaks so a name cannot
     * split a message.
     */
    private static String clean(String v) { return v == null ? "" : v.replace('|', '/').replace(';', ',').replace('\n', ' ').replace('\r', ' '); }
    private static Object actionResultFail() { try { return Class.forName("net.minecraft.class_1269").getField("field_5814").get(null); } catch (Throwable ignored) { return null; } }
    private static Object actionResultPass() { try { return Class.forName("net.minecraft.class_1269").getField("field_5811").get(null); } catch (Throwable ignored) { return null; } }
    /**
     * Target UUID plus the display name stored on the item, or the UUID string when that name is
     * blank.
     */
    private record Link(UUID uuid, String name) {}
    /**
     * x, y and z hold the viewer's position at channel creation, the spot lockBody returns them
     * to; focusTicks counts until connected and sustainTicks counts from 0 after.
     */
    private static final class Channel { final UUID viewerUuid, targetUuid; final String targetName; final double x,y,z; int focusTicks, sustainTicks; boolean connected; Channel(UUID v,UUID t,String n,double x,double y,double z){viewerUuid=v;targetUuid=t;targetName=n;this.x=x;this.y=y;this.z=z;} }
}
