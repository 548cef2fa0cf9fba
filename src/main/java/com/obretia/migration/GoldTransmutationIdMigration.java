/*
 * A server-side, one-time migration of owners from the legacy objective Powers.Alchemy to the
 * power id nms:gold_transmutation. A tick listener, added once by register, runs a check every 20
 * ticks starting at tick 100. Each check makes sure the marker objective NMSGoldTxMig exists,
 * creating it by command at most once per server. Then, for each online player whose legacy score
 * is at least 1 and whose marker score is not, it runs the superpower add command and sets the
 * marker score to 1. That marker score is what skips the player on every later check.
 */
package com.obretia.migration;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class GoldTransmutationIdMigration {
    private static final String LEGACY_OBJECTIVE = "Powers.Alchemy";
    private static final String MARKER_OBJECTIVE = "NMSGoldTxMig";
    private static final String NEW_POWER_ID = "nms:gold_transmutation";
    /**
     * registered blocks a second tick listener. markerObjectiveServer records the server for which
     * the marker add command was already tried, so a different server instance gets its own
     * attempt.
     */
    private static boolean registered;
    private static MinecraftServer markerObjectiveServer;
    private static boolean loggedReady;

    private GoldTransmutationIdMigration() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(GoldTransmutationIdMigration::onServerTick);
        System.out.println("[NMS Gold Transmutation] v339 native legacy-id migration registered.");
    }

    private static void onServerTick(MinecraftServer server) {
        if (server == null) return;
        int ticks = server.method_3780();
        // Check once per second after the first five seconds.
        if (ticks < 100 || ticks % 20 != 0) return;
        try {
            class_2995 board = server.method_3845();
            if (board == null) return;
            class_266 marker = board.method_1170(MARKER_OBJECTIVE);
            // The add command is tried only once per server. If the objective still does not exist,
            // every later check on that server stops at the null test below rather than retrying.
            if (marker == null && markerObjectiveServer != server) {
                server.method_3734().method_44252(
                        server.method_3739(),
                        "scoreboard objectives add " + MARKER_OBJECTIVE + " dummy"
                );
                markerObjectiveServer = server;
                marker = board.method_1170(MARKER_OBJECTIVE);
            }
            if (marker == null) return;
            // This is also set when the marker already existed, so no add command is ever issued
            // for this server afterwards.
            markerObjectiveServer = server;
            class_266 legacy = board.method_1170(LEGACY_OBJECTIVE);
            if (legacy == null) return;
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[NMS Gold Transmutation] v339 native migration ready; legacy objective detected.");
            }
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player == null) continue;
                String owner = player.method_5820();
                // A player is skipped unless they have a non-empty name and an entry in the legacy
                // objective. This test runs before method_1180 is called for that objective.
                if (owner == null || owner.isEmpty() || !board.method_1183(owner, legacy)) continue;
                class_267 legacyScore = board.method_1180(owner, legacy);
                // Only a legacy score of at least 1 qualifies. A score of 0 or a negative score is
                // skipped.
                if (legacyScore == null || legacyScore.method_1126() < 1) continue;
                boolean alreadyMigrated = false;
                // The marker entry is checked for presence first. A present marker score below 1
                // still counts as not migrated.
                if (board.method_1183(owner, marker)) {
                    class_267 markerScore = board.method_1180(owner, marker);
                    alreadyMigrated = markerScore != null && markerScore.method_1126() >= 1;
                }
                if (alreadyMigrated) continue;
                // commandResult is only logged. The marker below is set whatever the command
                // returned, so an unsuccessful add is not repeated.
                int commandResult = server.method_3734().method_44252(
                        server.method_3739(),
                        "superpower add " + NEW_POWER_ID + " " + owner
                );
                // No method_1183 check comes before this call. If it returns null, the marker
                // stays unset and the player qualifies again on the next check.
                class_267 markerScore = board.method_1180(owner, marker);
                if (markerScore != null) markerScore.method_1128(1);
                System.out.println("[NMS Gold Transmutation] v339 migrated legacy owner "
                        + owner + " -> " + NEW_POWER_ID + " (commandResult=" + commandResult + ").");
            }
        } catch (Throwable throwable) {
            // An exception ends the whole check, including any players not yet reached. Every
            // failed check logs, and the next check starts over.
            System.out.println("[NMS Gold Transmutation] v339 migration check failed: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }
}
