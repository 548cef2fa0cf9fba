/*
 * Each client tick, reads Palladium's ability-key pressed array by reflection and, when neither of
 * its first two entries is TRUE, resets ClairsentienceClientHud's shared fields so the sidebar
 * stops drawing. All fields are looked up by name once and cached, and the lookup is retried every
 * tick until it succeeds. The reset runs inside the HUD's own LOCK, so it cannot interleave with a
 * packet update or a frame snapshot. A packet that arrives while no key is held is cleared again
 * at the end of the next tick.
 */
package com.obretia.clairsentience;

import java.lang.reflect.Field;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Client guard that watches Palladium's ability-key pressed state
 * and hides the local Clairsentience HUD once neither of the first two ability keys is held.
 */
public final class ClairsentienceClientReleaseGuard implements ClientModInitializer {
    private static Field palladiumPressedField;
    private static Field hudLockField;
    private static Field hudModeField;
    private static Field hudReadingField;
    private static Field hudStatusField;
    private static Field hudProgressField;
    private static Field hudStatusAtField;
    /**
     * Set only after every field was found and made accessible; any failure leaves it false, so
     * the whole lookup repeats next tick.
     */
    private static boolean reflectionReady;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        System.out.println("[NMS Clairsentience] v353 local ability-key release guard registered.");
    }

    private static void tick() {
        try {
            if (!ensureReflection()) return;
            Object pressedObj = palladiumPressedField.get(null);
            // Anything other than a Boolean array of at least two entries leaves the HUD alone;
            // null entries count as not pressed.
            if (!(pressedObj instanceof Boolean[] pressed) || pressed.length < 2) return;
            boolean castKeysHeld = Boolean.TRUE.equals(pressed[0]) || Boolean.TRUE.equals(pressed[1]);
            // This runs every tick while the keys are up, so clearHud first checks whether
            // anything is left to clear.
            if (!castKeysHeld) clearHud();
        } catch (Throwable ignored) {
            // Fail softly if the reflected internals are unavailable.
        }
    }

    private static boolean ensureReflection() {
        if (reflectionReady) return true;
        try {
            Class<?> keyMappings = Class.forName("net.threetag.palladium.client.PalladiumKeyMappings");
            palladiumPressedField = keyMappings.getDeclaredField("ABILITY_KEYS_PRESSED");
            palladiumPressedField.setAccessible(true);

            Class<?> hud = Class.forName("com.obretia.clairsentience.ClairsentienceClientHud");
            hudLockField = hud.getDeclaredField("LOCK");
            hudModeField = hud.getDeclaredField("mode");
            hudReadingField = hud.getDeclaredField("reading");
            hudStatusField = hud.getDeclaredField("liveStatus");
            hudProgressField = hud.getDeclaredField("liveProgress");
            hudStatusAtField = hud.getDeclaredField("liveStatusAt");
            hudLockField.setAccessible(true);
            hudModeField.setAccessible(true);
            hudReadingField.setAccessible(true);
            hudStatusField.setAccessible(true);
            hudProgressField.setAccessible(true);
            hudStatusAtField.setAccessible(true);
            reflectionReady = true;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes a blank mode, empty reading, empty status, progress 0 and timestamp 0, which makes
     * render return early with neither a reading nor a fresh status. The timestamp is not part of
     * the already-clear check.
     */
    private static void clearHud() throws IllegalAccessException {
        Object lock = hudLockField.get(null);
        if (lock == null) return;
        synchronized (lock) {
            Object reading = hudReadingField.get(null);
            Object status = hudStatusField.get(null);
            Object mode = hudModeField.get(null);
            int progress = hudProgressField.getInt(null);
            // A blank mode counts as clear; render supplies its fallback label only when something
            // else is drawn.
            boolean alreadyClear = (reading == null || reading instanceof List<?> list && list.isEmpty())
                    && (status == null || status.toString().isBlank())
                    && (mode == null || mode.toString().isBlank())
                    && progress == 0;
            if (alreadyClear) return;

            hudModeField.set(null, "");
            hudReadingField.set(null, List.of());
            hudStatusField.set(null, "");
            hudProgressField.setInt(null, 0);
            hudStatusAtField.setLong(null, 0L);
        }
    }
}
