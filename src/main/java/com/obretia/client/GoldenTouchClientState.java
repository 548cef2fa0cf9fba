/*
 * Tracks, per entity id, a coverage progress that eases from its last shown value toward the
 * latest frame received, so renderers see smooth change between sparse updates. setNetworkFrame
 * maps a frame from 0 to 25 onto a target from 0 to 1 and starts a new eased transition whose
 * length follows the spacing of packets. The read methods sample that transition at the current
 * System.nanoTime. Entries live in one shared static ConcurrentHashMap and are removed lazily by
 * getVisualProgress once they have faded back to zero.
 */
package com.obretia.client;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;

public final class GoldenTouchClientState {
    /**
     * Used for the first transition of a new entry, and when the measured gap between packets is
     * not positive.
     */
    private static final long DEFAULT_TRANSITION_NS = 350_000_000L;
    /**
     * Transitions last as long as the gap between packets, clamped to this range: a 60 ms gap
     * still eases over 120 ms, and a 2 s gap eases over 450 ms.
     */
    private static final long MIN_TRANSITION_NS = 120_000_000L;
    private static final long MAX_TRANSITION_NS = 450_000_000L;

    /**
     * Keyed by the int from method_5628; compute makes each update atomic for its key.
     */
    private static final ConcurrentHashMap<Integer, Entry> STATES = new ConcurrentHashMap<>();
    /**
     * These flags are set once and never reset, so each console message is printed only once.
     */
    private static boolean loggedFirstPacket;
    private static boolean loggedStageFivePacket;
    private static boolean loggedStageFiveRead;
    private static boolean loggedInterpolation;

    private GoldenTouchClientState() {}

    /**
     * Fields are volatile because the read methods sample them outside compute, while
     * setNetworkFrame changes them in place inside it.
     */
    private static final class Entry {
        volatile float startProgress;
        volatile float targetProgress;
        volatile long transitionStartNs;
        volatile long transitionDurationNs;
        /**
         * Time of the last packet for this entity, including one that repeated the target; it sets
         * the length of the next transition.
         */
        volatile long lastPacketNs;

        Entry(float startProgress, float targetProgress, long transitionStartNs, long transitionDurationNs) {
            this.startProgress = startProgress;
            this.targetProgress = targetProgress;
            this.transitionStartNs = transitionStartNs;
            this.transitionDurationNs = transitionDurationNs;
            this.lastPacketNs = transitionStartNs;
        }

        /**
         * Smoothstep from startProgress to targetProgress: at t = 0.5 the factor is 0.25 * (3 - 1)
         * = 0.5, so easing from 0.2 to 0.6 returns 0.4. Duration is floored at 1 ns so the
         * division never divides by zero.
         */
        float sample(long now) {
            long duration = Math.max(1L, transitionDurationNs);
            float t = (float) (now - transitionStartNs) / (float) duration;
            if (t <= 0.0f) return startProgress;
            if (t >= 1.0f) return targetProgress;
            float smooth = t * t * (3.0f - 2.0f * t);
            return startProgress + (targetProgress - startProgress) * smooth;
        }
    }

    public static void setNetworkFrame(int entityId, int rawFrame) {
        // Out-of-range frames are clamped, so 30 becomes 25 (target 1.0) and -3 becomes 0.
        int frame = Math.max(0, Math.min(25, rawFrame));
        float target = frame / 25.0f;
        long now = System.nanoTime();
        STATES.compute(entityId, (id, entry) -> {
            if (entry == null) {
                // A new entry eases up from 0 over the default 350 ms.
                return new Entry(0.0f, target, now, DEFAULT_TRANSITION_NS);
            }
            // Sampled before any field changes, so the new transition starts where the old one
            // visibly is, with no jump.
            float current = entry.sample(now);
            // A repeated target only refreshes lastPacketNs and leaves the running transition
            // untouched.
            if (Math.abs(entry.targetProgress - target) < 0.0001f) {
                entry.lastPacketNs = now;
                return entry;
            }
            // Packets 200 ms apart give a 200 ms transition.
            long elapsed = now - entry.lastPacketNs;
            long transition = elapsed <= 0L
                ? DEFAULT_TRANSITION_NS
                : Math.max(MIN_TRANSITION_NS, Math.min(MAX_TRANSITION_NS, elapsed));
            entry.startProgress = current;
            entry.targetProgress = target;
            entry.transitionStartNs = now;
            entry.transitionDurationNs = transition;
            entry.lastPacketNs = now;
            return entry;
        });
        if (!loggedFirstPacket) {
            loggedFirstPacket = true;
            System.out.println("[NMS Golden Touch] v337 client received native visual packet; entity=" + entityId + ", frame=" + frame + ".");
        }
        if (!loggedInterpolation) {
            loggedInterpolation = true;
            System.out.println("[NMS Golden Touch] v337 continuous client interpolation is active between visual frames.");
        }
        if (frame >= 25 && !loggedStageFivePacket) {
            loggedStageFivePacket = true;
            System.out.println("[NMS Golden Touch] v337 client received Stage-5 frame 25 for entity=" + entityId + ".");
        }
    }

    /**
     * Returns 0 for null or untracked entities. An entry is dropped only when its target is 0, its
     * sampled value is near 0 and its full duration has passed. remove(key, value) leaves alone
     * any replacement entry inserted in the meantime.
     */
    public static float getVisualProgress(class_1309 entity) {
        if (entity == null) return 0.0f;
        int entityId = entity.method_5628();
        Entry entry = STATES.get(entityId);
        if (entry == null) return 0.0f;
        long now = System.nanoTime();
        float progress = clamp01(entry.sample(now));
        if (entry.targetProgress <= 0.0f && progress <= 0.001f && now - entry.transitionStartNs >= entry.transitionDurationNs) {
            STATES.remove(entityId, entry);
            return 0.0f;
        }
        return progress;
    }

    /**
     * Rounds the eased progress to a whole frame: 0.5 gives Math.round(12.5f) = 13.
     */
    public static int getVisualFrame(class_1309 entity) {
        float progress = getVisualProgress(entity);
        return Math.max(0, Math.min(25, Math.round(progress * 25.0f)));
    }

    /**
     * Reads the target, not the eased value, so it changes as soon as a packet arrives.
     */
    public static int getTargetFrame(class_1309 entity) {
        if (entity == null) return 0;
        Entry entry = STATES.get(entity.method_5628());
        if (entry == null) return 0;
        return Math.max(0, Math.min(25, Math.round(entry.targetProgress * 25.0f)));
    }

    /**
     * True only when the target is full coverage and the eased value has reached 0.985, so it
     * turns on slightly before the transition ends.
     */
    public static boolean isStageFive(class_1309 entity) {
        if (entity == null) return false;
        Entry entry = STATES.get(entity.method_5628());
        if (entry == null || entry.targetProgress < 0.999f) return false;
        if (getVisualProgress(entity) >= 0.985f) {
            if (!loggedStageFiveRead) {
                loggedStageFiveRead = true;
                System.out.println("[NMS Golden Touch] v337 renderer reached authoritative interpolated Stage-5 coverage.");
            }
            return true;
        }
        return false;
    }

    private static float clamp01(float value) {
        return value < 0.0f ? 0.0f : value > 1.0f ? 1.0f : value;
    }
}
