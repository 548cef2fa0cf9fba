/*
 * Client half of a text protocol on one channel. Server messages reach a reflectively registered
 * receiver and are handed to the client thread, where they update the static mode, target, focus
 * and message fields. An end-of-tick callback reads Palladium's ability key array, opens the
 * search screen and sends HOLD or RELEASE. A HUD callback draws from the same static fields. All
 * Fabric and Palladium access goes through the reflection helpers, so a missing class or method
 * makes a hook do nothing or, at startup, logs a warning.
 */
package com.obretia.clairvoyance;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Client-side UI/key layer for Clairvoyance.
 *
 * Uses Palladium's direct ability key state instead of a separate Fabric key binding.
 * When the selected Palladium ability list shows Target Search and Clairvoyance, slot 0
 * opens the search screen and holding slot 1 focuses Clairvoyance.
 */
public final class ClairvoyanceClientEntrypoint implements ClientModInitializer {
    /**
     * Written on the client thread by handleServerMessage and tickClient and read by renderHud;
     * pendingResults always holds an immutable list.
     */
    static volatile String mode = "";
    static volatile String targetName = "";
    static volatile int focusPercent = 0;
    static volatile String transientMessage = "";
    static volatile long transientUntil = 0L;
    static volatile List<SearchResult> pendingResults = List.of();

    /**
     * The channel identifier built in onInitializeClient; the receiver and sendRaw both depend on
     * it being set first.
     */
    private static Object networkChannel;
    /**
     * Cached after the first successful reflective lookup, so the search runs only until it
     * succeeds.
     */
    private static Field palladiumPressedField;
    /**
     * Key states from the previous tick, used to detect press and release edges; releaseSent stops
     * RELEASE from being sent again until a new hold or a server state message resets it.
     */
    private static boolean lastSearchDown = false;
    private static boolean lastClairvoyanceDown = false;
    private static boolean releaseSent = false;

    /**
     * Steps run in order inside one try, so a failure in one skips the later ones. For example, if
     * network registration throws, neither the tick nor the HUD callback is registered.
     */
    @Override
    public void onInitializeClient() {
        try {
            networkChannel = newIdentifier("nms", "clairvoyance");
            registerClientNetwork();
            registerClientTick();
            registerHud();
            System.out.println("[NMS Clairvoyance] v370 direct Palladium ability-list overlay bridge registered.");
        } catch (Throwable error) {
            System.out.println("[NMS Clairvoyance] Client registration warning: " + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }

    private static void registerClientNetwork() throws Exception {
        Class<?> clientNetworking = Class.forName("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking");
        Class<?> handlerType = Class.forName("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking$PlayChannelHandler");
        // The proxy implements the handler interface, ignoring calls declared on Object and calls
        // with fewer than three arguments. It builds the payload string from method_19772 on the
        // third argument and defers handling through execute.
        Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[]{handlerType}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return null;
            if (args == null || args.length < 3) return null;
            class_310 client = (class_310) args[0];
            String payload = String.valueOf(invoke(args[2], "method_19772"));
            client.execute(() -> handleServerMessage(client, payload));
            return null;
        });
        findStatic(clientNetworking, "registerGlobalReceiver", 2).invoke(null, networkChannel, handler);
    }

    private static void registerClientTick() throws Exception {
        Object tickEvents = Class.forName("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents").getField("END_CLIENT_TICK").get(null);
        Class<?> callbackType = Class.forName("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents$EndTick");
        // Each end-of-tick call passes its first argument, cast to class_310, to tickClient.
        Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return null;
            if (args != null && args.length > 0) tickClient((class_310) args[0]);
            return null;
        });
        register(tickEvents, callback);
    }

    private static void registerHud() throws Exception {
        Class<?> hudCallback = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback");
        Object event = hudCallback.getField("EVENT").get(null);
        Object callback = Proxy.newProxyInstance(hudCallback.getClassLoader(), new Class<?>[]{hudCallback}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return null;
            // Rendering happens only when the first argument is a class_332.
            if (args != null && args.length > 0 && args[0] instanceof class_332 drawContext) renderHud(drawContext);
            return null;
        });
        register(event, callback);
    }

    /**
     * Messages are tags followed by '|' separated fields. Payloads that match no tag are ignored.
     */
    private static void handleServerMessage(class_310 client, String payload) {
        if (payload == null) return;
        if (payload.equals("OPEN_SEARCH")) {
            // The search screen opens only when field_1755 is null, so an open screen is never
            // replaced.
            if (client.field_1755 == null) {
                client.method_1507(new ClairvoyanceSearchScreen());
            }
            return;
        }
        if (payload.startsWith("RESULTS|")) {
            List<SearchResult> results = new ArrayList<>();
            String raw = payload.substring("RESULTS|".length());
            if (!raw.isBlank()) {
                // The expected form is "name,uuid;name,uuid". Each entry splits at its last comma,
                // so a name keeps its own commas. An entry with a bad UUID is
                // dropped silently. An empty list still replaces the previous results.
                for (String part : raw.split(";")) {
                    int comma = part.lastIndexOf(',');
                    if (comma >= 0) {
                        try { results.add(new SearchResult(part.substring(0, comma), UUID.fromString(part.substring(comma + 1)))); } catch (Throwable ignored) {}
                    }
                }
            }
            // Stored even when the search screen is closed, so a screen opened later can use these
            // results.
            pendingResults = List.copyOf(results);
            if (client.field_1755 instanceof ClairvoyanceSearchScreen screen) screen.setResults(pendingResults);
            return;
        }
        if (payload.startsWith("SELECTED|")) {
            // The limit of 4 keeps any further bars inside the last part; only the name field is
            // used.
            String[] parts = payload.split("\\|", 4);
            targetName = parts.length > 1 ? parts[1] : "Target";
            showMessage("Target selected: " + targetName, 2200L);
            if (client.field_1755 instanceof ClairvoyanceSearchScreen) client.method_1507(null);
            return;
        }
        if (payload.startsWith("LINKED|")) {
            String[] parts = payload.split("\\|", 4);
            targetName = parts.length > 1 ? parts[1] : "Linked target";
            showMessage("Psychic link established: " + targetName, 2600L);
            return;
        }
        if (payload.startsWith("FOCUS|")) {
            String[] parts = payload.split("\\|", 3);
            mode = "FOCUS";
            targetName = parts.length > 1 ? parts[1] : "Target";
            // Example: "FOCUS|Target|42" sets focusPercent to 42. A missing or non-numeric percent
            // gives 0, and out-of-range values are clamped only when drawn.
            try { focusPercent = parts.length > 2 ? Integer.parseInt(parts[2]) : 0; } catch (Throwable ignored) { focusPercent = 0; }
            // Resetting this lets the next key release send RELEASE again.
            releaseSent = false;
            return;
        }
        if (payload.startsWith("CONNECTED|")) {
            mode = "CONNECTED";
            // Everything after the tag, including any further bars, becomes the name.
            targetName = payload.substring("CONNECTED|".length());
            focusPercent = 100;
            releaseSent = false;
            return;
        }
        if (payload.startsWith("END|")) {
            String message = payload.substring("END|".length());
            mode = "";
            focusPercent = 0;
            releaseSent = false;
            // A "Released" reply (any case) shows no message; every other END text is shown for
            // 1.8 seconds.
            if (!message.equalsIgnoreCase("Released")) showMessage(message, 1800L);
            return;
        }
        if (payload.startsWith("ERROR|")) {
            showMessage(payload.substring("ERROR|".length()), 2200L);
        }
    }

    private static void tickClient(class_310 client) {
        try {
            Boolean[] pressed = abilityKeysPressed();
            boolean searchDown = pressed.length > 0 && Boolean.TRUE.equals(pressed[0]);
            boolean clairvoyanceDown = pressed.length > 1 && Boolean.TRUE.equals(pressed[1]);
            boolean clairvoyanceListSelected = isClairvoyanceAbilityListSelected();

            // Search is the first bar slot only in the Clairvoyance list.
            if (clairvoyanceListSelected && searchDown && !lastSearchDown && client.field_1755 == null) {
                pendingResults = List.of();
                client.method_1507(new ClairvoyanceSearchScreen());
            }

            // Clairvoyance is the second slot in the Clairvoyance list and is held.
            if (clairvoyanceListSelected && clairvoyanceDown) {
                // Sent on every tick while the key is held, not only on the press edge.
                sendRaw("HOLD");
                releaseSent = false;
            } else if (lastClairvoyanceDown && !clairvoyanceDown && !releaseSent) {
                releaseSent = true;
                sendRaw("RELEASE");
                mode = "";
                focusPercent = 0;
            }

            // While a Clairvoyance mode is active, any screen other than the search screen is
            // closed on each tick.
            if (!mode.isEmpty() && client.field_1755 != null && !(client.field_1755 instanceof ClairvoyanceSearchScreen)) {
                client.method_1507(null);
            }

            // Updated last, so an exception earlier in the tick leaves the old states in place for
            // the next edge check.
            lastSearchDown = searchDown;
            lastClairvoyanceDown = clairvoyanceDown;
        } catch (Throwable ignored) {
        }
    }

    private static Boolean[] abilityKeysPressed() {
        try {
            if (palladiumPressedField == null) {
                Class<?> keyMappings = Class.forName("net.threetag.palladium.client.PalladiumKeyMappings");
                palladiumPressedField = keyMappings.getDeclaredField("ABILITY_KEYS_PRESSED");
                palladiumPressedField.setAccessible(true);
            }
            Object value = palladiumPressedField.get(null);
            if (value instanceof Boolean[] pressed) return pressed;
        } catch (Throwable ignored) {
        }
        // The fallback of five false values makes every slot read as not pressed when the
        // Palladium field is unavailable.
        return new Boolean[] { false, false, false, false, false };
    }

    /**
     * Looked up reflectively on every tick. It is true only when the first two displayed abilities
     * are named "Target Search" and "Clairvoyance" (ignoring case).
     */
    private static boolean isClairvoyanceAbilityListSelected() {
        try {
            Class<?> barRendererClass = Class.forName("net.threetag.palladium.client.screen.AbilityBarRenderer");
            Object list = barRendererClass.getMethod("getSelectedList").invoke(null);
            if (list == null) return false;

            Object value = invoke(list, "getDisplayedAbilities");
            if (!(value instanceof Object[] abilities) || abilities.length < 2) return false;

            String first = abilityDisplayName(abilities[0]);
            String second = abilityDisplayName(abilities[1]);
            return "Target Search".equalsIgnoreCase(first) && "Clairvoyance".equalsIgnoreCase(second);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries getString on the display name and falls back to String.valueOf if that call throws.
     * Any earlier failure or null gives "".
     */
    private static String abilityDisplayName(Object ability) {
        if (ability == null) return "";
        try {
            Object config = invoke(ability, "getConfiguration");
            if (config == null) return "";
            Object display = invoke(config, "getDisplayName");
            if (display == null) return "";
            try {
                Object value = invoke(display, "getString");
                return value == null ? "" : String.valueOf(value);
            } catch (Throwable ignored) {
                return String.valueOf(display);
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    static void sendSearch(String query) {
        // A null query is sent as an empty "SEARCH|" request.
        sendRaw("SEARCH|" + (query == null ? "" : query.trim()));
    }

    static void select(UUID uuid) {
        if (uuid == null) return;
        sendRaw("SELECT|" + uuid);
    }

    /**
     * Creates a buffer with PacketByteBufs.create, writes the payload with method_10814 and sends
     * it on networkChannel. Any failure drops the message without notice.
     */
    private static void sendRaw(String payload) {
        try {
            Class<?> packetByteBufs = Class.forName("net.fabricmc.fabric.api.networking.v1.PacketByteBufs");
            Object buf = findStatic(packetByteBufs, "create", 0).invoke(null);
            invoke(buf, "method_10814", payload);
            Class<?> clientNetworking = Class.forName("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking");
            findStatic(clientNetworking, "send", 2).invoke(null, networkChannel, buf);
        } catch (Throwable ignored) {
        }
    }

    private static void renderHud(class_332 ctx) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        int width = ctx.method_51421();
        int height = ctx.method_51443();
        class_327 font = client.field_1772;

        if ("FOCUS".equals(mode)) {
            // Two bars grow from the top and bottom edges. Example: height 240 at 50% gives
            // focusHeight 60, so the bars cover 0 to 60 and 180 to 240, meeting in the middle at
            // 100%.
            double p = Math.max(0, Math.min(100, focusPercent)) / 100.0D;
            int focusHeight = (int)((height / 2.0D) * p);
            ctx.method_25294(0, 0, width, focusHeight, 0xE8000000);
            ctx.method_25294(0, height - focusHeight, width, height, 0xE8000000);
            int cx = width / 2;
            String title = "CLAIRVOYANCE";
            String subtitle = "Connecting to: " + targetName;
            // Below 34 shows one filled dot, below 67 two, and otherwise three.
            String dots = focusPercent < 34 ? "● ○ ○" : (focusPercent < 67 ? "● ● ○" : "● ● ●");
            drawCentered(ctx, font, title, cx, height / 2 - 24, 0xFF9EDCFF);
            drawCentered(ctx, font, subtitle, cx, height / 2 - 8, 0xFFFFFFFF);
            drawCentered(ctx, font, dots, cx, height / 2 + 8, 0xFF77CFFF);
        } else if ("CONNECTED".equals(mode)) {
            drawCentered(ctx, font, "CLAIRVOYANCE • " + targetName, width / 2, 8, 0xFFB8E8FF);
        }

        // The message stays on screen until the time set by showMessage passes.
        if (System.currentTimeMillis() < transientUntil && transientMessage != null && !transientMessage.isBlank()) {
            drawCentered(ctx, font, transientMessage, width / 2, height / 2 + 42, 0xFFB8E8FF);
        }
    }

    private static void drawCentered(class_332 ctx, class_327 font, String text, int cx, int y, int color) {
        // Width is estimated at 6 pixels per character rather than measured. Example:
        // "CLAIRVOYANCE" (12 characters) centred at 160 starts at x 124.
        ctx.method_25303(font, text, cx - ((text == null ? 0 : text.length()) * 6) / 2, y, color);
    }

    private static void showMessage(String message, long durationMs) {
        // Overwrites any message still showing and restarts its timer.
        transientMessage = message == null ? "" : message;
        transientUntil = System.currentTimeMillis() + durationMs;
    }

    private static Object newIdentifier(String namespace, String path) throws Exception {
        // Calls the public constructor of class_2960 that takes two String arguments.
        Class<?> identifier = Class.forName("net.minecraft.class_2960");
        Constructor<?> ctor = identifier.getConstructor(String.class, String.class);
        return ctor.newInstance(namespace, path);
    }

    /**
     * Calls the first public method named register that takes one parameter, and throws if the
     * event has none.
     */
    private static void register(Object event, Object callback) throws Exception {
        for (Method method : event.getClass().getMethods()) {
            if (method.getName().equals("register") && method.getParameterCount() == 1) {
                method.invoke(event, callback);
                return;
            }
        }
        throw new NoSuchMethodException("register");
    }

    /**
     * Matches on being static, on the name and on the parameter count only; parameter types are
     * not checked, so the first such method found is returned.
     */
    private static Method findStatic(Class<?> clazz, String name, int params) throws Exception {
        for (Method method : clazz.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(name) && method.getParameterCount() == params) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Tries each public method with this name and argument count, moving on when the arguments do
     * not fit (IllegalArgumentException). Any other exception, such as a failure inside the called
     * method, is thrown to the caller.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public record SearchResult(String name, UUID uuid) {}
}
