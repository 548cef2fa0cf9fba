/*
 * On every server tick, reads two scores per online player through a three-argument getScore found
 * in ClairsentienceNative. When a player whose scores were positive earlier now has both at zero
 * or below, it sends an empty reading and then an empty status on the HUD channel. ACTIVE
 * remembers which names were holding, so the clear goes out once per release, and names of players
 * who left are dropped each tick. Server types, the tick event and the listener are reached by
 * reflection and a dynamic proxy, so missing pieces leave the watcher inactive instead of failing
 * to load.
 */
package com.obretia.clairsentience;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ModInitializer;

/**
 * Server-side key-release watcher.
 *
 * Sends a blank HUD payload to a player once both the NMS.Clair.RSig and NMS.Clair.VSig
 * scores have dropped to 0 after being positive on an earlier tick.
 */
public final class ClairsentienceHoldHudServer implements ModInitializer {
    /**
     * Keyed by player name and only accessed from tick.
     */
    private static final Set<String> ACTIVE = new HashSet<>();
    /**
     * Cached after the first successful lookup; until then every call searches again and scores
     * read as 0.
     */
    private static Method nativeGetScore;

    @Override
    public void onInitialize() {
        try {
            Object endTick = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents")
                    .getField("END_SERVER_TICK").get(null);
            Class<?> listener = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick");
            // The proxy passes the first argument, the server, to tick and returns null, which
            // fits the void listener method.
            Object lambda = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener },
                    (proxy, method, args) -> {
                        if (args != null && args.length > 0 && args[0] != null) tick(args[0]);
                        return null;
                    });
            register(endTick, lambda);
            System.out.println("[NMS Clairsentience] v352 authoritative key-release HUD watcher registered.");
        } catch (Throwable t) {
            // Any reflective failure only logs the exception class name, and the watcher is then
            // not registered.
            System.out.println("[NMS Clairsentience] v352 release watcher unavailable: " + t.getClass().getSimpleName());
        }
    }

    private static void tick(Object server) {
        try {
            List<?> players = getPlayers(server);
            if (players == null) return;
            Set<String> online = new HashSet<>();
            for (Object player : players) {
                if (player == null) continue;
                String name = playerName(player);
                // Players whose name cannot be read are skipped and, being absent from online,
                // also lose any ACTIVE entry.
                if (name.isEmpty()) continue;
                online.add(name);
                int rsig = getScore(server, name, "NMS.Clair.RSig");
                int vsig = getScore(server, name, "NMS.Clair.VSig");
                // A failed score lookup reads as 0, so it sends a clear only if the player was
                // holding before.
                boolean holding = rsig > 0 || vsig > 0;
                boolean wasHolding = ACTIVE.contains(name);
                if (holding) {
                    ACTIVE.add(name);
                } else if (wasHolding) {
                    // Order matters: on the client the R packet empties the reading but sets a
                    // fresh "Reading retained" status, and the following S packet blanks that
                    // status, leaving render nothing to draw.
                    sendHudRaw(player, "R||0");
                    sendHudRaw(player, "S|||0");
                    ACTIVE.remove(name);
                }
            }
            // Drops names no longer online, so a later join starts in the not-holding state.
            ACTIVE.retainAll(online);
        } catch (Throwable ignored) { }
    }

    /**
     * Invokes the method statically with server, name and objective; a non-Number result or any
     * failure gives 0.
     */
    private static int getScore(Object server, String player, String objective) {
        try {
            if (nativeGetScore == null) {
                for (Method m : Class.forName("com.obretia.clairsentience.ClairsentienceNative").getDeclaredMethods()) {
                    if (m.getName().equals("getScore") && m.getParameterCount() == 3) {
                        m.setAccessible(true);
                        nativeGetScore = m;
                        break;
                    }
                }
            }
            if (nativeGetScore == null) return 0;
            Object out = nativeGetScore.invoke(null, server, player, objective);
            return out instanceof Number ? ((Number) out).intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Tries the named player-list method first, then any zero-argument method returning a List on
     * the manager's class chain, taking the first that actually yields a List.
     */
    private static List<?> getPlayers(Object server) {
        try {
            Object manager = invokeNoArgs(server, "method_3760"); // MinecraftServer.getPlayerManager
            if (manager == null) return null;
            Object list = invokeNoArgs(manager, "method_14571"); // PlayerManager.getPlayerList
            if (list instanceof List<?>) return (List<?>) list;
            for (Class<?> c = manager.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getParameterCount() == 0 && List.class.isAssignableFrom(m.getReturnType())) {
                        try {
                            m.setAccessible(true);
                            Object out = m.invoke(manager);
                            if (out instanceof List<?>) return (List<?>) out;
                        } catch (Throwable ignored) { }
                    }
                }
            }
        } catch (Throwable ignored) { }
        return null;
    }

    private static String playerName(Object player) {
        try {
            Object name = invokeNoArgs(player, "method_5820"); // Entity.getEntityName
            return name == null ? "" : String.valueOf(name);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The payload is written raw, so text fields must already be Base64 the way receive expects;
     * empty fields stay empty. Each static three-parameter send is tried until one accepts the
     * arguments; IllegalArgumentException means a type mismatch, and any other failure ends the
     * attempt silently.
     */
    private static void sendHudRaw(Object player, String payload) {
        try {
            // This id must match ClairsentienceHudNetwork.CHANNEL, or the client receiver never
            // sees these packets.
            Object id = Class.forName("net.minecraft.class_2960").getConstructor(String.class, String.class)
                    .newInstance("nms", "clairsentience_hud");
            Object buf = Class.forName("net.fabricmc.fabric.api.networking.v1.PacketByteBufs").getMethod("create").invoke(null);
            Method write = findMethod(buf.getClass(), "method_10814", 1);
            if (write == null) return;
            write.setAccessible(true);
            write.invoke(buf, payload);
            Class<?> sender = Class.forName("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking");
            for (Method m : sender.getMethods()) {
                if (m.getName().equals("send") && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 3) {
                    try {
                        m.invoke(null, player, id, buf);
                        return;
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Takes the first public one-parameter register; throwing lets onInitialize log the failure.
     */
    private static void register(Object event, Object listener) throws Exception {
        for (Method m : event.getClass().getMethods()) {
            if (m.getName().equals("register") && m.getParameterCount() == 1) {
                m.invoke(event, listener);
                return;
            }
        }
        throw new NoSuchMethodException("register");
    }

    private static Object invokeNoArgs(Object target, String name) throws Exception {
        if (target == null) return null;
        Method m = findMethod(target.getClass(), name, 0);
        if (m == null) return null;
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * Matches by name and parameter count only, walking up the superclass chain and returning the
     * first hit, so same-count overloads are not told apart.
     */
    private static Method findMethod(Class<?> type, String name, int params) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == params) return m;
            }
        }
        return null;
    }
}
