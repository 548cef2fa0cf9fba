/*
 * Records world history and lets a player read it back by focusing on a target: who placed, used
 * or broke blocks, who touched, hurt or killed entities, and where hurts and deaths happened.
 * register() attaches Fabric hooks that write into shared static maps, and onServerTick drives the
 * rest in a fixed order: load the current server's history file, make sure the scoreboard
 * objectives exist, settle delayed placement snapshots, stamp held items, then advance each
 * player's channel. A channel stays open while the player's RSig or VSig score is positive.
 * Holding focus on one target long enough spends stamina and sends result lines to the HUD.
 * History is saved to a binary file once it has changed and at least 200 ticks have passed since
 * the last save, and right after every death.
 */
package com.obretia.clairsentience;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_2680;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * All state is static and shared by the hooks and the tick handler; the private constructor means
 * the class is only used through register() and the callbacks it installs.
 */
public final class ClairsentienceNative {
    /**
     * Prefix for every console line this class prints, whether from register, load or logSoft.
     */
    private static final String LOG = "[NMS Clairsentience Native] ";

    /**
     * Scoreboard objectives keyed by player name. Active and Mode are rewritten every tick from
     * the channel state, Reads counts finished readings, and Mastery is only created in this
     * class, never read or written here.
     */
    private static final String ACTIVE_OBJECTIVE = "NMS.Clair.Active";
    private static final String MODE_OBJECTIVE = "NMS.Clair.Mode";
    private static final String MASTERY_OBJECTIVE = "NMS.Clair.Mastery";
    private static final String READS_OBJECTIVE = "NMS.Clair.Reads";
    /**
     * Signal countdowns: maintainPlayerChannel lowers each positive value by one per tick, so a
     * value of N keeps the matching mode open for N ticks unless something raises it again.
     */
    private static final String READ_SIGNAL_OBJECTIVE = "NMS.Clair.RSig";
    private static final String RESIDUAL_SIGNAL_OBJECTIVE = "NMS.Clair.VSig";

    /**
     * Values stored both in the Mode objective and in ChannelState.mode; when both signals are
     * positive, RESIDUAL takes priority over READING.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_READING = 1;
    private static final int MODE_RESIDUAL = 2;

    /**
     * Reach in blocks for both ray casts and for the entity distance check, so entity and block
     * targeting share one limit.
     */
    private static final double READING_RANGE = 4.25D;
    /**
     * A reading finishes after 20 consecutive ticks on the same target key, residual vision after
     * 30; switching targets starts the count again.
     */
    private static final int READING_FOCUS_TICKS = 20;
    private static final int RESIDUAL_FOCUS_TICKS = 30;
    /**
     * Deducted from Heroes.Stamina only when focus completes, not while focusing.
     */
    private static final int READING_COST = 8;
    private static final int RESIDUAL_COST = 12;
    /**
     * Residual vision gathers echoes within 8 blocks (compared as squared distance, 64) and at
     * most 600000 ms (ten minutes) old.
     */
    private static final double RESIDUAL_RADIUS = 8.0D;
    private static final long RESIDUAL_MAX_AGE_MS = 10L * 60L * 1000L;
    /**
     * A particle trail is drawn on every fourth focus tick instead of every tick.
     */
    private static final int PARTICLE_INTERVAL = 4;
    /**
     * Size caps. BLOCKS and ENTITIES evict the least recently touched key, RESIDUALS drops its
     * oldest echo, and the pending queue drops its oldest entry. load() also rejects any file
     * whose counts exceed these caps.
     */
    private static final int MAX_BLOCKS = 4096;
    private static final int MAX_ENTITIES = 4096;
    private static final int MAX_RESIDUALS = 256;
    private static final int MAX_PENDING_PLACEMENTS = 256;
    /**
     * Two hundred ticks between periodic saves; deaths save immediately regardless.
     */
    private static final int SAVE_INTERVAL_TICKS = 20 * 10;

    /**
     * Written as the first two ints of the history file; load accepts versions from 1 up to
     * FILE_VERSION and rejects any other magic value.
     */
    private static final int FILE_MAGIC = 0x4E4D5343; // NMSC
    private static final int FILE_VERSION = 2;

    private static final String[] SIGNIFICANT_BLOCK_MARKERS = new String[] {
            "chest", "barrel", "shulker_box", "furnace", "smoker", "blast_furnace", "hopper",
            "dispenser", "dropper", "brewing_stand", "lectern", "jukebox", "beacon", "anvil",
            "enchanting_table", "crafting_table", "stonecutter", "smithing_table", "grindstone",
            "loom", "cartography_table", "fletching_table", "door", "trapdoor", "button", "lever"
    };

    /**
     * registered stops register() from attaching hooks twice. activeServer and loaded record which
     * server the maps currently belong to. Any change to history sets dirty, and only a successful
     * save clears it. ticksSinceSave counts ticks since the last save or load.
     */
    private static boolean registered = false;
    private static MinecraftServer activeServer = null;
    private static boolean loaded = false;
    private static boolean dirty = false;
    private static int ticksSinceSave = 0;

    /**
     * Keyed by blockKey ("dimension|x,y,z"); insertion order doubles as recency order because
     * touchBlock re-inserts on every update.
     */
    private static final LinkedHashMap<String, BlockRecord> BLOCKS = new LinkedHashMap<>();
    /**
     * Keyed by entityKey; recency-ordered the same way through touchEntity.
     */
    private static final LinkedHashMap<String, EntityRecord> ENTITIES = new LinkedHashMap<>();
    /**
     * Newest echo at the front, oldest at the back.
     */
    private static final Deque<ResidualRecord> RESIDUALS = new ArrayDeque<>();
    /**
     * Open channels keyed by the player's entityKey. They are neither saved nor loaded, and
     * ensureLoaded clears them.
     */
    private static final Map<String, ChannelState> CHANNELS = new HashMap<>();
    /**
     * FIFO queue of click snapshots waiting two ticks before comparison; it is not persisted.
     */
    private static final List<PendingPlacement> PENDING_PLACEMENTS = new ArrayList<>();

    private ClairsentienceNative() {
    }

    /**
     * Synchronized with the registered flag so concurrent or repeated calls attach each hook only
     * once. Each hook wraps its handler in a catch-all that logs through logSoft, so a failure
     * while recording history does not escape into the game event.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        // Runs after every server tick; this is the only driver of channels, pending placements
        // and periodic saves.
        ServerTickEvents.END_SERVER_TICK.register(ClairsentienceNative::onServerTick);
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            try {
                onUseBlock(player, world, hitResult);
            } catch (Throwable throwable) {
                logSoft("block interaction hook", throwable);
            }
            // Returns the fixed class_1269.field_5811 value whatever the handler did, so recording
            // has no say in how the interaction resolves.
            return class_1269.field_5811;
        });
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            try {
                onUseEntity(player, entity);
            } catch (Throwable throwable) {
                logSoft("entity interaction hook", throwable);
            }
            return class_1269.field_5811;
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            try {
                onBlockBroken(player, world, pos, state, blockEntity);
            } catch (Throwable throwable) {
                logSoft("block break hook", throwable);
            }
        });
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            try {
                onLivingDamage(entity, source, amount);
            } catch (Throwable throwable) {
                logSoft("damage hook", throwable);
            }
            // Returning true from ALLOW_DAMAGE lets the damage go ahead. This hook only records
            // the event and never cancels it, so a record can exist for damage that another
            // listener later cancels.
            return true;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            try {
                onLivingDeath(entity, source);
            } catch (Throwable throwable) {
                logSoft("death hook", throwable);
            }
        });

        System.out.println(LOG + "v346 registered: Java psychometry, retained client sidebar HUD, history capture, residual vision, and persistence. KubeJS is not used by Clairsentience.");
    }

    /**
     * Order matters. ensureLoaded must run before anything reads or writes the maps, so the data
     * belongs to this server. Objectives are created before any score is read. Due placements are
     * resolved before the player pass. Any exception ends this tick's work and is logged.
     */
    private static void onServerTick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        try {
            ensureLoaded(server);
            ensureObjectives(server);
            processPendingPlacements(server);

            // The player list comes from server.method_3760().method_14571(). A null at either
            // step skips the per-player pass, but the save counter still advances.
            List<class_3222> players = server.method_3760() == null ? null : server.method_3760().method_14571();
            if (players != null) {
                for (class_3222 player : players) {
                    if (player == null) {
                        continue;
                    }
                    observeHeldItem(player);
                    maintainPlayerChannel(server, player);
                }
            }

            // The counter keeps rising even while nothing has changed. After a quiet stretch, say
            // 500 ticks, the first change that sets dirty is saved on the very next tick.
            ticksSinceSave++;
            if (dirty && ticksSinceSave >= SAVE_INTERVAL_TICKS) {
                save(server);
            }
        } catch (Throwable throwable) {
            logSoft("server tick", throwable);
        }
    }

    /**
     * Reloads only when the server instance changes. If the previous server has unsaved changes,
     * they are flushed to that server's own file first, and a failure there is ignored. Every map,
     * the channels and the pending queue are then cleared so nothing crosses worlds, and load
     * fills the empty maps. The hooks call this too, so an event that arrives before the first
     * tick still lands in the right world's data.
     */
    private static void ensureLoaded(MinecraftServer server) {
        if (loaded && activeServer == server) {
            return;
        }
        if (loaded && activeServer != null && activeServer != server && dirty) {
            try {
                save(activeServer);
            } catch (Throwable ignored) {
            }
        }

        activeServer = server;
        loaded = true;
        dirty = false;
        ticksSinceSave = 0;
        BLOCKS.clear();
        ENTITIES.clear();
        RESIDUALS.clear();
        CHANNELS.clear();
        PENDING_PLACEMENTS.clear();
        load(server);
    }

    /**
     * Runs every tick. ensureObjective only issues a command when the lookup fails, so in practice
     * each objective is created once.
     */
    private static void ensureObjectives(MinecraftServer server) {
        ensureObjective(server, ACTIVE_OBJECTIVE);
        ensureObjective(server, MODE_OBJECTIVE);
        ensureObjective(server, MASTERY_OBJECTIVE);
        ensureObjective(server, READS_OBJECTIVE);
        ensureObjective(server, READ_SIGNAL_OBJECTIVE);
        ensureObjective(server, RESIDUAL_SIGNAL_OBJECTIVE);

        // Stamina objectives used by spendStamina.
        ensureObjective(server, "Heroes.Stamina");
        ensureObjective(server, "Heroes.Stamina.LastCost");
        ensureObjective(server, "Heroes.Stamina.Hold");
    }

    /**
     * Looks the objective up with method_1170 and returns if it exists. Otherwise, including when
     * the scoreboard itself is null, it runs "scoreboard objectives add <name> dummy" through
     * runCommand. All errors are swallowed.
     */
    private static void ensureObjective(MinecraftServer server, String objectiveName) {
        try {
            class_2995 scoreboard = server.method_3845();
            if (scoreboard != null) {
                class_266 objective = scoreboard.method_1170(objectiveName);
                if (objective != null) {
                    return;
                }
            }
            runCommand(server, "scoreboard objectives add " + objectiveName + " dummy");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 on every failure path: no scoreboard, no objective, no score for this holder
     * (method_1183 false), or an exception. Callers therefore cannot tell an unset score from a
     * real 0; spendStamina, for example, treats a player with no stamina score as having none.
     */
    private static int getScore(MinecraftServer server, String holder, String objectiveName) {
        try {
            class_2995 scoreboard = server.method_3845();
            if (scoreboard == null) {
                return 0;
            }
            class_266 objective = scoreboard.method_1170(objectiveName);
            if (objective == null) {
                return 0;
            }
            if (!scoreboard.method_1183(holder, objective)) {
                return 0;
            }
            class_267 score = scoreboard.method_1180(holder, objective);
            return score == null ? 0 : score.method_1126();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Creates a missing objective on demand and looks it up again before writing. The value goes
     * through method_1128 on whatever method_1180 returns, and nothing is written if that is null
     * or if anything throws.
     */
    private static void setScore(MinecraftServer server, String holder, String objectiveName, int value) {
        try {
            class_2995 scoreboard = server.method_3845();
            if (scoreboard == null) {
                return;
            }
            class_266 objective = scoreboard.method_1170(objectiveName);
            if (objective == null) {
                ensureObjective(server, objectiveName);
                objective = scoreboard.method_1170(objectiveName);
            }
            if (objective == null) {
                return;
            }
            class_267 score = scoreboard.method_1180(holder, objective);
            if (score != null) {
                score.method_1128(value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Read-modify-write on top of getScore, so an unset score counts as 0. The first addScore of 1
     * therefore leaves the score at 1.
     */
    private static void addScore(MinecraftServer server, String holder, String objectiveName, int delta) {
        setScore(server, holder, objectiveName, getScore(server, holder, objectiveName) + delta);
    }

    /**
     * Succeeds only when the player's stamina is at least the cost. With stamina 10 and cost 12,
     * nothing is written and the result is false. With stamina 20 and cost 12, stamina becomes 8,
     * LastCost becomes 12 and Hold rises by 12. A player whose name resolves to empty can never
     * pay.
     */
    private static boolean spendStamina(MinecraftServer server, class_3222 player, int cost) {
        String name = safePlayerName(player);
        if (name.isEmpty()) {
            return false;
        }
        int current = getScore(server, name, "Heroes.Stamina");
        if (current < cost) {
            return false;
        }
        setScore(server, name, "Heroes.Stamina", current - cost);
        setScore(server, name, "Heroes.Stamina.LastCost", cost);
        addScore(server, name, "Heroes.Stamina.Hold", cost);
        return true;
    }

    /**
     * Per-tick state machine for one player. It reads both signals, lowers them, picks a mode,
     * writes Active and Mode, then tracks focus on the current target until the required tick
     * count triggers completeReading.
     */
    private static void maintainPlayerChannel(MinecraftServer server, class_3222 player) {
        String name = safePlayerName(player);
        String playerKey = entityKey(player);
        if (name.isEmpty() || playerKey.isEmpty()) {
            return;
        }

        int readSignal = getScore(server, name, READ_SIGNAL_OBJECTIVE);
        int residualSignal = getScore(server, name, RESIDUAL_SIGNAL_OBJECTIVE);
        // Uses the signal values from before this tick's decrement. With RSig 1 and VSig 0, this
        // tick is READING and RSig drops to 0. On the next tick the mode is NONE and the channel
        // closes.
        int desiredMode = residualSignal > 0 ? MODE_RESIDUAL : (readSignal > 0 ? MODE_READING : MODE_NONE);

        if (readSignal > 0) {
            setScore(server, name, READ_SIGNAL_OBJECTIVE, Math.max(0, readSignal - 1));
        }
        if (residualSignal > 0) {
            setScore(server, name, RESIDUAL_SIGNAL_OBJECTIVE, Math.max(0, residualSignal - 1));
        }

        ChannelState state = CHANNELS.get(playerKey);
        // With no signal, any channel is discarded and Active and Mode are reset to 0. Idle
        // players get these writes on every tick.
        if (desiredMode == MODE_NONE) {
            if (state != null) {
                CHANNELS.remove(playerKey);
            }
            setScore(server, name, ACTIVE_OBJECTIVE, 0);
            setScore(server, name, MODE_OBJECTIVE, MODE_NONE);
            return;
        }

        setScore(server, name, ACTIVE_OBJECTIVE, 1);
        setScore(server, name, MODE_OBJECTIVE, desiredMode);
        // A new ChannelState, with zero focus and completed false, is created only when no channel
        // exists or the mode has changed. That is also the only time the opening status is sent.
        if (state == null || state.mode != desiredMode) {
            state = new ChannelState(desiredMode);
            CHANNELS.put(playerKey, state);
            ClairsentienceHudNetwork.sendStatus(player, desiredMode == MODE_READING ? "PSYCHOMETRIC READING" : "RESIDUAL VISION",
                    desiredMode == MODE_READING ? "Establish contact" : "Focus on a location", 0);
        }

        // Once a reading completes, the channel stays idle for as long as the same mode stays
        // active. Another reading needs the signals to drop to zero, or the mode to change, so
        // that a fresh ChannelState is created.
        if (state.completed) {
            return;
        }

        TargetDescriptor target = findTarget(player, desiredMode);
        if (target == null) {
            // Losing the target clears all focus progress. particleTicks is reused here as a
            // throttle, so the hint status is sent once every 10 target-less ticks.
            state.targetKey = "";
            state.focusTicks = 0;
            state.particleTicks++;
            if (state.particleTicks >= 10) {
                state.particleTicks = 0;
                ClairsentienceHudNetwork.sendStatus(player, desiredMode == MODE_READING ? "PSYCHOMETRIC READING" : "RESIDUAL VISION",
                        desiredMode == MODE_READING ? "Touch an entity, object, or held item" : "Look at the ground / a block", 0);
            }
            return;
        }

        // Progress counts only continuous focus on one key. Looking from one entity to another, or
        // switching to a different held stack object, resets focus and the trail timer.
        if (!target.key.equals(state.targetKey)) {
            state.targetKey = target.key;
            state.focusTicks = 0;
            state.particleTicks = 0;
        }

        state.focusTicks++;
        state.particleTicks++;
        if (state.particleTicks >= PARTICLE_INTERVAL) {
            state.particleTicks = 0;
            spawnPsychicTrail(server, name, player, target);
        }

        // The percentage is sent on focus ticks divisible by 4. For reading (20 required), ticks
        // 4, 8, 12, 16 and 20 give 20%, 40%, 60%, 80% and 100%. For residual vision (30 required),
        // tick 4 gives floor(13.33) = 13% and tick 28 gives 93%. Tick 30 is not a multiple of 4,
        // so completion fires without a 100% status.
        int required = desiredMode == MODE_READING ? READING_FOCUS_TICKS : RESIDUAL_FOCUS_TICKS;
        if (state.focusTicks % 4 == 0) {
            int percent = Math.min(100, (int) Math.floor((state.focusTicks * 100.0D) / required));
            ClairsentienceHudNetwork.sendStatus(player, desiredMode == MODE_READING ? "PSYCHOMETRIC READING" : "RESIDUAL VISION",
                    "Focus " + percent + "%", percent);
        }
        if (state.focusTicks >= required) {
            // Set before completeReading runs, so a reading that fails for lack of stamina still
            // closes out this channel's attempt.
            state.completed = true;
            completeReading(server, player, target, desiredMode);
        }
    }

    /**
     * Reading mode prefers, in order, a class_1309 along the look ray, then the block being looked
     * at, then the non-empty stack from method_6047, placed 1.10 above the player's method_23318
     * height for the trail. Residual mode looks only at a block and wraps it as a LOCATION.
     */
    private static TargetDescriptor findTarget(class_3222 player, int mode) {
        if (mode == MODE_READING) {
            class_1309 living = rayLivingEntity(player);
            if (living != null) {
                return TargetDescriptor.entity(living, living.method_23317(), living.method_23320(), living.method_23321());
            }
            BlockTarget blockTarget = rayBlock(player);
            if (blockTarget != null) {
                return TargetDescriptor.block(blockTarget.world, blockTarget.pos);
            }
            class_1799 held = player.method_6047();
            if (held != null && !held.method_7960()) {
                return TargetDescriptor.item(held, player.method_23317(), player.method_23318() + 1.10D, player.method_23321());
            }
            return null;
        }

        BlockTarget blockTarget = rayBlock(player);
        return blockTarget == null ? null : TargetDescriptor.location(blockTarget.world, blockTarget.pos);
    }

    /**
     * Finds the class_1309 nearest along the view ray. It queries entities (other than the player)
     * inside a box around the eye-to-reach segment, padded by 1.25 on every side, then filters
     * candidates by distance, by position along the ray, by occlusion and by sideways offset.
     */
    private static class_1309 rayLivingEntity(class_3222 player) {
        try {
            class_243 eye = player.method_33571();
            class_243 look = player.method_5828(1.0F);
            if (eye == null || look == null) {
                return null;
            }
            double x = eye.method_10216();
            double y = eye.method_10214();
            double z = eye.method_10215();
            double lx = look.method_10216();
            double ly = look.method_10214();
            double lz = look.method_10215();

            double endX = x + lx * READING_RANGE;
            double endY = y + ly * READING_RANGE;
            double endZ = z + lz * READING_RANGE;
            class_238 box = new class_238(Math.min(x, endX) - 1.25D, Math.min(y, endY) - 1.25D, Math.min(z, endZ) - 1.25D,
                    Math.max(x, endX) + 1.25D, Math.max(y, endY) + 1.25D, Math.max(z, endZ) + 1.25D);
            class_1937 world = player.method_37908();
            if (world == null) {
                return null;
            }
            List<class_1297> entities = world.method_8333(player, box, entity -> true);
            if (entities == null) {
                return null;
            }

            // Occlusion limit. With no block hit, it is just past the reach. With a hit, it is the
            // eye-to-hit-point distance, and candidates more than 0.20 beyond it are dropped. If
            // the block is hit at 2.0, a candidate at forward 2.15 passes and one at 2.3 is
            // rejected.
            double blockLimit = READING_RANGE + 0.01D;
            BlockTarget blockTarget = rayBlock(player);
            if (blockTarget != null && blockTarget.hitPos != null) {
                double bx = blockTarget.hitPos.method_10216() - x;
                double by = blockTarget.hitPos.method_10214() - y;
                double bz = blockTarget.hitPos.method_10215() - z;
                blockLimit = Math.sqrt(bx * bx + by * by + bz * bz);
            }

            class_1309 best = null;
            double bestDistance = Double.MAX_VALUE;
            double bestLateral = Double.MAX_VALUE;
            for (class_1297 entity : entities) {
                if (!(entity instanceof class_1309 candidate) || entity == player || !entity.method_5805()) {
                    continue;
                }
                double ex = entity.method_23317() - x;
                double ey = entity.method_23320() - y;
                double ez = entity.method_23321() - z;
                double distanceSq = ex * ex + ey * ey + ez * ez;
                if (distanceSq > READING_RANGE * READING_RANGE) {
                    continue;
                }
                // forward is the dot product of the eye offset with the look vector, which is the
                // distance along the ray when that vector has unit length. Negative values are
                // behind the eye.
                double forward = ex * lx + ey * ly + ez * lz;
                if (forward < 0.0D || forward > READING_RANGE || forward > blockLimit + 0.20D) {
                    continue;
                }
                // lateral is the squared sideways distance from the ray (distanceSq minus forward
                // squared, floored at 0), compared against 1.35 squared = 1.8225.
                double lateral = Math.max(0.0D, distanceSq - forward * forward);
                if (lateral > 1.35D * 1.35D) {
                    continue;
                }
                // The nearest forward distance wins, but within 0.15 of the current best, the one
                // closer to the ray's centre wins. With best forward 2.0 and lateral 1.0, a
                // candidate at forward 2.1 and lateral 0.3 replaces it, and the best distance
                // becomes 2.1.
                if (forward < bestDistance || (Math.abs(forward - bestDistance) < 0.15D && lateral < bestLateral)) {
                    best = candidate;
                    bestDistance = forward;
                    bestLateral = lateral;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Ray casts through method_5745 with the reading range. Only a class_3965 result whose
     * method_17783 equals field_1332 counts as a block hit, and the exact hit point is kept for
     * the occlusion check in rayLivingEntity.
     */
    private static BlockTarget rayBlock(class_3222 player) {
        try {
            class_239 hit = player.method_5745(READING_RANGE, 1.0F, false);
            if (!(hit instanceof class_3965 blockHit)) {
                return null;
            }
            if (hit.method_17783() != class_239.class_240.field_1332) {
                return null;
            }
            class_2338 pos = blockHit.method_17777();
            class_1937 world = player.method_37908();
            if (pos == null || world == null) {
                return null;
            }
            return new BlockTarget(world, pos, hit.method_17784());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Pays the stamina cost, builds the result lines for the target and sends them. If stamina
     * falls short, a status with progress -1 is sent and Active is set to 0. maintainPlayerChannel
     * writes Active again on the next tick while a signal is still positive.
     */
    private static void completeReading(MinecraftServer server, class_3222 player, TargetDescriptor target, int mode) {
        String name = safePlayerName(player);
        int cost = mode == MODE_READING ? READING_COST : RESIDUAL_COST;
        if (!spendStamina(server, player, cost)) {
            ClairsentienceHudNetwork.sendStatus(player, mode == MODE_READING ? "PSYCHOMETRIC READING" : "RESIDUAL VISION", "Reading collapsed — insufficient stamina", -1);
            setScore(server, name, ACTIVE_OBJECTIVE, 0);
            return;
        }

        List<String> lines;
        // Residual mode always reads the location, whatever the descriptor kind. Reading mode
        // dispatches on kind, and the final branch covers a kind that none of the readers handle.
        if (mode == MODE_RESIDUAL) {
            lines = readResidual(target.world, target.pos);
        } else if (target.kind == TargetKind.ENTITY) {
            lines = readEntity(target.entity);
        } else if (target.kind == TargetKind.BLOCK) {
            lines = readBlock(target.world, target.pos);
        } else if (target.kind == TargetKind.ITEM) {
            lines = readItem(target.item);
        } else {
            lines = List.of("No readable impression.");
        }

        // Reads is counted only after stamina was paid, and before the result and the chime are
        // sent.
        addScore(server, name, READS_OBJECTIVE, 1);
        ClairsentienceHudNetwork.sendResult(player, mode == MODE_RESIDUAL ? "RESIDUAL VISION" : "PSYCHOMETRIC READING", lines);
        psychicPulse(server, name);
    }

    /**
     * Builds the entity's base lines: a name header, current and maximum health from method_6032
     * and method_6063 clamped at 0, then whatever ENTITIES holds. The header shows "name • type"
     * unless the type is empty or equals the name ignoring case, so a name "Zombie" with type
     * "zombie" shows only "Zombie".
     */
    private static List<String> readEntityBase(class_1309 entity) {
        List<String> lines = new ArrayList<>();
        String name = entityName(entity);
        String type = cleanEntityType(entity);
        lines.add(!type.isEmpty() && !type.equalsIgnoreCase(name) ? name + " • " + type : name);
        lines.add(String.format(Locale.ROOT, "Vital state: %.1f/%.1f HP",
                Math.max(0.0F, entity.method_6032()), Math.max(0.0F, entity.method_6063())));
        EntityRecord record = ENTITIES.get(entityKey(entity));
        if (record == null) {
            lines.add("No recorded injury impression.");
            return lines;
        }
        // A timestamp of 0 means the event was never recorded. That is why a record created only
        // by an interaction still reports no injury.
        if (record.lastDamageAt > 0L) {
            StringBuilder builder = new StringBuilder("Last injury: ").append(formatAge(record.lastDamageAt));
            if (!record.lastDamageBy.isEmpty()) {
                builder.append(" • source ").append(record.lastDamageBy);
            }
            if (record.lastDamageAmount > 0.0F) {
                builder.append(String.format(Locale.ROOT, " • %.1f dmg", record.lastDamageAmount));
            }
            lines.add(builder.toString());
            if (!record.lastDamageType.isEmpty()) {
                lines.add("Damage impression: " + cleanId(record.lastDamageType));
            }
        } else {
            lines.add("No recorded injury impression.");
        }
        if (record.lastInteractionAt > 0L) {
            lines.add("Last physical interaction: " + emptyFallback(record.lastInteractionBy, "unknown") + " • "
                    + formatAge(record.lastInteractionAt));
        }
        if (record.lastKillAt > 0L) {
            lines.add("Violent echo: killed " + emptyFallback(record.lastKillTarget, "a living target") + " • "
                    + formatAge(record.lastKillAt));
        }
        return lines;
    }

    /**
     * For stacks with a positive method_7936 maximum, integrity is the remaining share, rounded.
     * With maximum 250 and method_7919 at 100, remaining is 150 and the line reads "60% •
     * 150/250". Other stacks show their count. Provenance then comes from the stack's NBT, read
     * through method_7969.
     */
    private static List<String> readItemBase(class_1799 stack) {
        List<String> lines = new ArrayList<>();
        lines.add("Object: " + itemDisplayName(stack));
        try {
            int max = stack.method_7936();
            if (max > 0) {
                int remaining = Math.max(0, max - stack.method_7919());
                int percent = max <= 0 ? 100 : (int) Math.round((remaining * 100.0D) / max);
                lines.add("Integrity: " + percent + "% • " + remaining + "/" + max);
            } else {
                lines.add("Count: " + stack.method_7947());
            }
        } catch (Throwable ignored) {
        }

        class_2487 nbt = null;
        try {
            nbt = stack.method_7969();
        } catch (Throwable ignored) {
        }
        if (nbt == null) {
            lines.add("No recorded provenance.");
            return lines;
        }

        // This class writes only ObservedAt, LastHolder, LastHeldAt and PreviousOwners (in
        // observeHeldItem). CreatedBy and CreatedAt are only read here, and a non-empty CreatedBy
        // takes precedence over ObservedAt.
        String creator = nbtString(nbt, "NMSPsychCreatedBy");
        long createdAt = nbtLong(nbt, "NMSPsychCreatedAt");
        long observedAt = nbtLong(nbt, "NMSPsychObservedAt");
        String lastHolder = nbtString(nbt, "NMSPsychLastHolder");
        long lastHeldAt = nbtLong(nbt, "NMSPsychLastHeldAt");
        String previousOwners = nbtString(nbt, "NMSPsychPreviousOwners");

        if (!creator.isEmpty()) {
            lines.add("Created by: " + creator + (createdAt > 0 ? " • " + formatAge(createdAt) : ""));
        } else if (observedAt > 0) {
            lines.add("First recorded by NMS: " + formatAge(observedAt));
        } else {
            lines.add("No recorded provenance.");
        }
        if (!lastHolder.isEmpty()) {
            lines.add("Last holder: " + lastHolder + (lastHeldAt > 0 ? " • " + formatAge(lastHeldAt) : ""));
        }
        if (!previousOwners.isEmpty()) {
            lines.add("Previous owners: " + previousOwners);
        }
        return lines;
    }

    /**
     * Header line with the cleaned block id and coordinates, then stored placement, interaction,
     * older-block and break lines, then a contents line for inventories. previousBlock is shown
     * only when it differs from the current raw id, so re-placing the same block type adds no
     * residue line.
     */
    private static List<String> readBlockBase(class_1937 world, class_2338 pos) {
        List<String> lines = new ArrayList<>();
        String id = blockId(safeBlockState(world, pos));
        lines.add("Object: " + cleanId(id) + " • " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260());
        BlockRecord record = BLOCKS.get(blockKey(world, pos));
        if (record != null) {
            if (!record.placedBy.isEmpty()) {
                lines.add("Placed by: " + record.placedBy + " • " + formatAge(record.placedAt));
            }
            if (!record.lastInteractionBy.isEmpty()) {
                lines.add("Last interaction: " + record.lastInteractionBy + " • " + formatAge(record.lastInteractionAt));
            }
            if (!record.previousBlock.isEmpty() && !record.previousBlock.equals(id)) {
                lines.add("Older residue: " + cleanId(record.previousBlock));
            }
            if (record.lastBrokenAt > 0L) {
                lines.add("Break residue: " + emptyFallback(record.lastBrokenBy, "unknown") + " • " + formatAge(record.lastBrokenAt));
            }
        } else {
            lines.add("No recorded placement/interaction history.");
        }
        String containerLine = containerSummary(world, pos);
        if (!containerLine.isEmpty()) {
            lines.add(containerLine);
        }
        return lines;
    }

    /**
     * Gathers echoes in the same dimension, no older than the age limit and within the radius of
     * the block's centre. An echo whose timestamp lies ahead of the current clock gives a negative
     * age and is skipped too. A death counts toward both the violent and the death totals, a hurt
     * only toward violent.
     */
    private static List<String> readResidualBase(class_1937 world, class_2338 pos) {
        List<String> lines = new ArrayList<>();
        double cx = pos.method_10263() + 0.5D;
        double cy = pos.method_10264() + 0.5D;
        double cz = pos.method_10260() + 0.5D;
        String dimension = dimensionId(world);
        long now = System.currentTimeMillis();
        double radiusSq = RESIDUAL_RADIUS * RESIDUAL_RADIUS;

        List<ResidualMatch> matches = new ArrayList<>();
        int violentEvents = 0;
        int deathEvents = 0;
        for (ResidualRecord record : RESIDUALS) {
            if (!dimension.equals(record.dimension)) {
                continue;
            }
            long age = now - record.time;
            if (age < 0L || age > RESIDUAL_MAX_AGE_MS) {
                continue;
            }
            double dx = record.x - cx;
            double dy = record.y - cy;
            double dz = record.z - cz;
            double distanceSq = dx * dx + dy * dy + dz * dz;
            if (distanceSq > radiusSq) {
                continue;
            }
            matches.add(new ResidualMatch(record, Math.sqrt(distanceSq)));
            if ("death".equals(record.kind)) {
                deathEvents++;
            }
            if ("death".equals(record.kind) || "hurt".equals(record.kind)) {
                violentEvents++;
            }
        }

        // Orders by kind weight (death, then hurt, then anything else), newest first within a
        // weight. A two-minute-old death therefore outranks a ten-second-old hurt.
        matches.sort((a, b) -> {
            int weight = Integer.compare(residualWeight(b.record.kind), residualWeight(a.record.kind));
            if (weight != 0) {
                return weight;
            }
            return Long.compare(b.record.time, a.record.time);
        });

        if (matches.isEmpty()) {
            // The 8 in this text is written out separately from RESIDUAL_RADIUS and has to be
            // changed by hand along with it.
            lines.add("No strong residual impression within 8 blocks.");
            lines.add("The location carries no recent recorded violent echo.");
            return lines;
        }

        lines.add("Residual signatures: " + matches.size() + " • violent " + violentEvents + " • deaths " + deathEvents);
        ResidualMatch strongest = matches.get(0);
        ResidualRecord s = strongest.record;
        if ("death".equals(s.kind)) {
            lines.add("Strongest echo: DEATH • " + emptyFallback(s.subject, "unknown") + " • " + formatAge(s.time));
        } else if ("hurt".equals(s.kind)) {
            lines.add("Strongest echo: VIOLENCE • " + emptyFallback(s.subject, "unknown") + " • " + formatAge(s.time));
        } else {
            // Kinds other than death and hurt, which this class never adds itself, are shown by
            // their upper-cased kind text.
            lines.add("Strongest echo: " + s.kind.toUpperCase(Locale.ROOT) + " • " + formatAge(s.time));
        }
        if (!s.source.isEmpty()) {
            // The distance is from the focused block's centre to where the echo was recorded, not
            // to the source entity's current position.
            lines.add(String.format(Locale.ROOT, "Associated presence: %s • ~%.1f blocks away", s.source, strongest.distance));
        }
        if (!s.damageType.isEmpty()) {
            lines.add("Impression type: " + cleanId(s.damageType));
        }
        return lines;
    }

    private static int residualWeight(String kind) {
        if ("death".equals(kind)) {
            return 3;
        }
        if ("hurt".equals(kind)) {
            return 2;
        }
        return 1;
    }

    /**
     * Only class_1309 targets are tracked. It stores the interacting player's name and time, moves
     * the record to the most recent end and marks history for saving.
     */
    private static void onUseEntity(class_1657 player, class_1297 entity) {
        if (player == null || entity == null || !(entity instanceof class_1309)) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        ensureLoaded(server);
        EntityRecord record = entityRecord(entity);
        record.lastInteractionAt = System.currentTimeMillis();
        record.lastInteractionBy = entityName(player);
        touchEntity(entityKey(entity), record);
        dirty = true;
    }

    /**
     * Forensics is told about every call, even one with null arguments, before the null checks.
     * After updating the clicked block's interaction record, every click also queues a placement
     * snapshot, because a placement cannot be told apart from a plain use at this point. The
     * comparison two ticks later decides.
     */
    private static void onUseBlock(class_1657 player, class_1937 world, class_3965 hit) {
        ClairsentienceForensics.recordUseBlock(player, world, hit);
        if (player == null || world == null || hit == null) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        ensureLoaded(server);
        class_2338 pos = hit.method_17777();
        if (pos == null) {
            return;
        }
        class_2680 state = safeBlockState(world, pos);
        if (isSignificantBlock(state, safeBlockEntity(world, pos))) {
            BlockRecord record = blockRecord(world, pos, state);
            record.lastInteractionBy = entityName(player);
            record.lastInteractionAt = System.currentTimeMillis();
            record.updatedAt = record.lastInteractionAt;
            touchBlock(blockKey(world, pos), record);
            dirty = true;
        }
        schedulePlacementSnapshot(server, player, world, pos);
    }

    /**
     * Runs after the break. The state and block entity describe the block that was removed, so
     * blockRecord stores that block's id. The record stays in BLOCKS afterwards, so the break
     * residue shows up on whatever later occupies the position.
     */
    private static void onBlockBroken(class_1657 player, class_1937 world, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (player == null || world == null || pos == null) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        ensureLoaded(server);
        String key = blockKey(world, pos);
        BlockRecord existing = BLOCKS.get(key);
        if (existing == null && !isSignificantBlock(state, blockEntity)) {
            return;
        }
        BlockRecord record = existing == null ? blockRecord(world, pos, state) : existing;
        record.lastBrokenBy = entityName(player);
        record.lastBrokenAt = System.currentTimeMillis();
        record.updatedAt = record.lastBrokenAt;
        touchBlock(key, record);
        dirty = true;
    }

    /**
     * Runs before damage is applied, with the raw amount passed by the event. The victim gets the
     * attacker's name, the damage type and the amount, and the attacker gets a violence mark. A
     * residual echo is added only for notable hits: 4.0 or more, or a class_1657 on either side. A
     * mob striking a mob for 3.0 leaves none, while the same strike for 4.0 does.
     */
    private static void onLivingDamage(class_1309 entity, class_1282 source, float amount) {
        ClairsentienceForensics.recordDamage(entity, source, amount);
        if (entity == null) {
            return;
        }
        MinecraftServer server = entity.method_5682();
        if (server == null) {
            return;
        }
        ensureLoaded(server);

        long now = System.currentTimeMillis();
        class_1297 attacker = damageAttacker(source);
        EntityRecord victim = entityRecord(entity);
        victim.lastDamageAt = now;
        victim.lastDamageBy = entityName(attacker);
        victim.lastDamageType = damageType(source);
        victim.lastDamageAmount = amount;
        touchEntity(entityKey(entity), victim);

        if (attacker != null) {
            EntityRecord attackerRecord = entityRecord(attacker);
            attackerRecord.lastViolenceAt = now;
            attackerRecord.lastViolenceTarget = entityName(entity);
            touchEntity(entityKey(attacker), attackerRecord);
        }

        boolean notable = amount >= 4.0F || entity instanceof class_1657 || attacker instanceof class_1657;
        if (notable) {
            addResidual(new ResidualRecord("hurt", now, dimensionId(entity.method_37908()), entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    entityName(entity), cleanEntityType(entity), entityName(attacker), cleanEntityType(attacker), damageType(source), amount));
        }
        dirty = true;
    }

    /**
     * Stores a kill on the attacker (if any) and always adds a death echo with amount 0, then
     * saves at once. Every death costs a synchronous file write on the calling thread.
     */
    private static void onLivingDeath(class_1309 entity, class_1282 source) {
        ClairsentienceForensics.recordDeath(entity, source);
        if (entity == null) {
            return;
        }
        MinecraftServer server = entity.method_5682();
        if (server == null) {
            return;
        }
        ensureLoaded(server);
        long now = System.currentTimeMillis();
        class_1297 attacker = damageAttacker(source);
        if (attacker != null) {
            EntityRecord attackerRecord = entityRecord(attacker);
            attackerRecord.lastKillAt = now;
            attackerRecord.lastKillTarget = entityName(entity);
            touchEntity(entityKey(attacker), attackerRecord);
        }
        addResidual(new ResidualRecord("death", now, dimensionId(entity.method_37908()), entity.method_23317(), entity.method_23318(), entity.method_23321(),
                entityName(entity), cleanEntityType(entity), entityName(attacker), cleanEntityType(attacker), damageType(source), 0.0F));
        dirty = true;
        save(server);
    }

    /**
     * Tries method_5529 first and falls back to method_5526 when that returns null or throws;
     * returns null when both give nothing.
     */
    private static class_1297 damageAttacker(class_1282 source) {
        if (source == null) {
            return null;
        }
        try {
            class_1297 attacker = source.method_5529();
            if (attacker != null) {
                return attacker;
            }
        } catch (Throwable ignored) {
        }
        try {
            return source.method_5526();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the source's method_5525 text, or, if that throws, the cleaned text of its toString.
     */
    private static String damageType(class_1282 source) {
        if (source == null) {
            return "";
        }
        try {
            return safe(source.method_5525());
        } catch (Throwable ignored) {
            return cleanId(source.toString());
        }
    }

    /**
     * Records the block ids at the clicked block and its six face neighbours, since a placed block
     * lands next to the clicked face or replaces the clicked block. Comparison is due two ticks
     * after the current method_3780 value, the same counter processPendingPlacements checks. A
     * full queue drops its oldest entry first.
     */
    private static void schedulePlacementSnapshot(MinecraftServer server, class_1657 player, class_1937 world, class_2338 hitPos) {
        if (PENDING_PLACEMENTS.size() >= MAX_PENDING_PLACEMENTS) {
            PENDING_PLACEMENTS.remove(0);
        }
        int x = hitPos.method_10263();
        int y = hitPos.method_10264();
        int z = hitPos.method_10260();
        int[][] positions = new int[][] {
                {0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
        };
        PendingPlacement pending = new PendingPlacement(server.method_3780() + 2, entityName(player), world);
        for (int[] offset : positions) {
            class_2338 pos = new class_2338(x + offset[0], y + offset[1], z + offset[2]);
            pending.snapshots.add(new PlacementSnapshot(pos, blockId(safeBlockState(world, pos))));
        }
        PENDING_PLACEMENTS.add(pending);
    }

    /**
     * Each due entry is removed whether or not anything changed. A position counts as placed when
     * its id changed and is not air. Clicking the top of a block at y 64 while holding stone turns
     * y 65 from "minecraft:air" into "minecraft:stone", so that record gets placedBy,
     * previousBlock "minecraft:air" and a fresh time. Any other change at those positions within
     * the delay is credited to the same player.
     */
    private static void processPendingPlacements(MinecraftServer server) {
        if (PENDING_PLACEMENTS.isEmpty()) {
            return;
        }
        int tick = server.method_3780();
        Iterator<PendingPlacement> iterator = PENDING_PLACEMENTS.iterator();
        while (iterator.hasNext()) {
            PendingPlacement pending = iterator.next();
            if (tick < pending.dueTick) {
                continue;
            }
            iterator.remove();
            for (PlacementSnapshot snapshot : pending.snapshots) {
                class_2680 after = safeBlockState(pending.world, snapshot.pos);
                String afterId = blockId(after);
                if (afterId.equals(snapshot.beforeId) || "minecraft:air".equals(afterId) || "air".equals(afterId)) {
                    continue;
                }
                BlockRecord record = blockRecord(pending.world, snapshot.pos, after);
                record.previousBlock = snapshot.beforeId;
                record.placedBy = pending.playerName;
                record.placedAt = System.currentTimeMillis();
                // A new placement wipes earlier interaction data, so "Last interaction" describes
                // only use after this placement.
                record.lastInteractionBy = "";
                record.lastInteractionAt = 0L;
                record.updatedAt = record.placedAt;
                touchBlock(blockKey(pending.world, snapshot.pos), record);
                dirty = true;
            }
        }
    }

    /**
     * Runs every tick for every player, on main-hand stacks whose method_7914 is at most 1,
     * writing into the tag from method_7948. ObservedAt is stamped once unless CreatedAt exists.
     * While the same player keeps holding the stack, nothing else changes, so LastHeldAt marks
     * when that player first took it.
     */
    private static void observeHeldItem(class_3222 player) {
        try {
            class_1799 held = player.method_6047();
            if (held == null || held.method_7960() || held.method_7914() > 1) {
                return;
            }
            class_2487 nbt = held.method_7948();
            long now = System.currentTimeMillis();
            String name = safePlayerName(player);
            String previousHolder = nbtString(nbt, "NMSPsychLastHolder");
            if (!nbt.method_10545("NMSPsychCreatedAt") && !nbt.method_10545("NMSPsychObservedAt")) {
                nbt.method_10544("NMSPsychObservedAt", now);
            }
            // On a change of holder, the previous holder joins the comma-separated owner list,
            // without duplicates, and only the last four are kept. "A, B, C, D" with previous
            // holder E becomes "B, C, D, E".
            if (!previousHolder.isEmpty()) {
                if (previousHolder.equals(name)) {
                    return;
                }
                String history = nbtString(nbt, "NMSPsychPreviousOwners");
                List<String> owners = new ArrayList<>();
                if (!history.isEmpty()) {
                    for (String part : history.split(",")) {
                        String trimmed = part.trim();
                        if (!trimmed.isEmpty() && !owners.contains(trimmed)) {
                            owners.add(trimmed);
                        }
                    }
                }
                if (!owners.contains(previousHolder)) {
                    owners.add(previousHolder);
                }
                while (owners.size() > 4) {
                    owners.remove(0);
                }
                nbt.method_10582("NMSPsychPreviousOwners", String.join(", ", owners));
            }
            nbt.method_10582("NMSPsychLastHolder", name);
            nbt.method_10544("NMSPsychLastHeldAt", now);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports only for block entities that are class_1263 inventories. It counts non-empty slots
     * and names the first three, for example "Contents: 5 stacks • Torch x3, Apple x1, Stone x64".
     * It returns "Container appears empty." when none are filled and an empty string when there is
     * no inventory or an error occurs.
     */
    private static String containerSummary(class_1937 world, class_2338 pos) {
        try {
            class_2586 blockEntity = safeBlockEntity(world, pos);
            if (!(blockEntity instanceof class_1263 inventory)) {
                return "";
            }
            int size = Math.max(0, inventory.method_5439());
            int occupied = 0;
            List<String> samples = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                class_1799 stack = inventory.method_5438(i);
                if (stack != null && !stack.method_7960()) {
                    occupied++;
                    if (samples.size() < 3) {
                        samples.add(itemDisplayName(stack) + " x" + stack.method_7947());
                    }
                }
            }
            if (occupied == 0) {
                return "Container appears empty.";
            }
            StringBuilder builder = new StringBuilder("Contents: ");
            builder.append(occupied);
            builder.append(" stack").append(occupied == 1 ? "" : "s");
            if (!samples.isEmpty()) {
                builder.append(" • ").append(String.join(", ", samples));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns an empty string for a null tag, a null value or any exception, so callers can test
     * with isEmpty().
     */
    private static String nbtString(class_2487 nbt, String key) {
        if (nbt == null) {
            return "";
        }
        try {
            return safe(nbt.method_10558(key));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns 0 for a null tag or any exception, which callers read as "no time recorded".
     */
    private static long nbtLong(class_2487 nbt, String key) {
        if (nbt == null) {
            return 0L;
        }
        try {
            return nbt.method_10537(key);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Returns the stored record or a new one with its position filled in, but does not insert it;
     * the caller must pass it to touchBlock. The block id and updatedAt are overwritten on every
     * call, existing record or not.
     */
    private static BlockRecord blockRecord(class_1937 world, class_2338 pos, class_2680 state) {
        String key = blockKey(world, pos);
        BlockRecord record = BLOCKS.get(key);
        if (record == null) {
            record = new BlockRecord();
            record.dimension = dimensionId(world);
            record.x = pos.method_10263();
            record.y = pos.method_10264();
            record.z = pos.method_10260();
        }
        record.blockId = blockId(state);
        record.updatedAt = System.currentTimeMillis();
        return record;
    }

    /**
     * Same get-or-create rule as blockRecord: name, type and key are refreshed on every call, and
     * the record reaches ENTITIES only through touchEntity.
     */
    private static EntityRecord entityRecord(class_1297 entity) {
        String key = entityKey(entity);
        EntityRecord record = ENTITIES.get(key);
        if (record == null) {
            record = new EntityRecord();
        }
        record.uuid = key;
        record.name = entityName(entity);
        record.type = cleanEntityType(entity);
        record.updatedAt = System.currentTimeMillis();
        return record;
    }

    /**
     * Removing and re-putting moves the key to the end of the insertion order, so the head is
     * always the least recently touched. At 4096 entries, a new key briefly makes 4097 and the
     * oldest is evicted.
     */
    private static void touchBlock(String key, BlockRecord record) {
        BLOCKS.remove(key);
        BLOCKS.put(key, record);
        while (BLOCKS.size() > MAX_BLOCKS) {
            Iterator<String> iterator = BLOCKS.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * An empty key, from a null entity, is never stored, so records for missing attackers are
     * dropped here.
     */
    private static void touchEntity(String key, EntityRecord record) {
        if (key.isEmpty()) {
            return;
        }
        ENTITIES.remove(key);
        ENTITIES.put(key, record);
        while (ENTITIES.size() > MAX_ENTITIES) {
            Iterator<String> iterator = ENTITIES.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Adds the new echo at the front and trims from the back, so the 257th echo pushes out the
     * oldest one.
     */
    private static void addResidual(ResidualRecord record) {
        RESIDUALS.addFirst(record);
        while (RESIDUALS.size() > MAX_RESIDUALS) {
            RESIDUALS.removeLast();
        }
    }

    private static boolean isSignificantBlock(class_2680 state, class_2586 blockEntity) {
        return true;
    }

    /**
     * Yields null for null arguments or a failed lookup; blockId then turns null into "unknown".
     */
    private static class_2680 safeBlockState(class_1937 world, class_2338 pos) {
        try {
            return world == null || pos == null ? null : world.method_8320(pos);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static class_2586 safeBlockEntity(class_1937 world, class_2338 pos) {
        try {
            return world == null || pos == null ? null : world.method_8321(pos);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Makes an id from the state's text: if it has a {…} section, only its contents are kept;
     * otherwise anything from the first [ on is dropped. For a text like
     * "Block{minecraft:chest}[facing=north]", the result is "minecraft:chest". Changes that affect
     * only the bracketed part keep the same id.
     */
    private static String blockId(class_2680 state) {
        if (state == null) {
            return "unknown";
        }
        String raw = safe(state.toString());
        int start = raw.indexOf('{');
        int end = raw.indexOf('}', start + 1);
        if (start >= 0 && end > start) {
            return raw.substring(start + 1, end);
        }
        int bracket = raw.indexOf('[');
        if (bracket > 0) {
            raw = raw.substring(0, bracket);
        }
        return raw.isEmpty() ? "unknown" : raw;
    }

    /**
     * For example "minecraft:overworld|10,64,-3". The same format serves as the BLOCKS key and
     * inside target keys.
     */
    private static String blockKey(class_1937 world, class_2338 pos) {
        return dimensionId(world) + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    /**
     * Falls back to "minecraft:overworld" for a null world, a missing key or an exception, so such
     * lookups share keys with the overworld.
     */
    private static String dimensionId(class_1937 world) {
        if (world == null) {
            return "minecraft:overworld";
        }
        try {
            if (world.method_27983() == null || world.method_27983().method_29177() == null) {
                return "minecraft:overworld";
            }
            return world.method_27983().method_29177().toString();
        } catch (Throwable ignored) {
            return "minecraft:overworld";
        }
    }

    /**
     * Uses method_5845 and falls back to method_5820 if it throws; null entities give an empty
     * key.
     */
    private static String entityKey(class_1297 entity) {
        if (entity == null) {
            return "";
        }
        try {
            return safe(entity.method_5845());
        } catch (Throwable ignored) {
            return safe(entity.method_5820());
        }
    }

    /**
     * Empty for null, which also makes an absent attacker read as an empty source; "Unknown
     * entity" if the lookup throws.
     */
    private static String entityName(class_1297 entity) {
        if (entity == null) {
            return "";
        }
        try {
            return safe(entity.method_5820());
        } catch (Throwable ignored) {
            return "Unknown entity";
        }
    }

    private static String safePlayerName(class_3222 player) {
        return player == null ? "" : entityName(player);
    }

    /**
     * Takes the method_5864 text, keeps the first {…} section if there is one, drops a leading
     * "entity.", then cleans it with cleanId. Any exception gives an empty type.
     */
    private static String cleanEntityType(class_1297 entity) {
        if (entity == null) {
            return "";
        }
        try {
            String raw = safe(entity.method_5864().toString());
            int start = raw.indexOf('{');
            int end = raw.indexOf('}', start + 1);
            if (start >= 0 && end > start) {
                raw = raw.substring(start + 1, end);
            }
            if (raw.startsWith("entity.")) {
                raw = raw.substring("entity.".length());
            }
            return cleanId(raw);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Prefers the text from method_7964().method_10858(100), then the stack's toString, then
     * "Unknown object".
     */
    private static String itemDisplayName(class_1799 stack) {
        if (stack == null) {
            return "Unknown object";
        }
        try {
            if (stack.method_7964() != null) {
                String name = safe(stack.method_7964().method_10858(100));
                if (!name.isEmpty()) {
                    return name;
                }
            }
        } catch (Throwable ignored) {
        }
        String value = safe(stack.toString());
        return value.isEmpty() ? "Unknown object" : value;
    }

    private static void spawnPsychicTrail(MinecraftServer server, String playerName, class_3222 player, TargetDescriptor target) {
        try {
            double fx = player.method_23317();
            double fy = player.method_23318() + 1.45D;
            double fz = player.method_23321();
            for (int i = 0; i < 4; i++) {
                double t = (i + 1) / 5.0D;
                double x = target.x + (fx - target.x) * t;
                double y = target.y + (fy - target.y) * t;
                double z = target.z + (fz - target.z) * t;
                runCommand(server, String.format(Locale.ROOT,
                        "execute as %s at @s run particle minecraft:dust 0.55 0.85 1.0 0.75 %.3f %.3f %.3f 0.01 0.01 0.01 0 1 force @s",
                        playerName, x, y, z));
            }
        } catch (Throwable ignored) {
            runCommand(server, "execute as " + playerName + " at @s run particle minecraft:enchant ~ ~1.2 ~ 0.25 0.25 0.25 0.02 3 force @s");
        }
    }

    /**
     * Plays a quiet chime (volume 0.35, pitch 0.72) heard only by that player, via a command run
     * as the player.
     */
    private static void psychicPulse(MinecraftServer server, String playerName) {
        runCommand(server, "execute as " + playerName + " at @s run playsound minecraft:block.amethyst_block.chime master @s ~ ~ ~ 0.35 0.72");
    }

    /**
     * Runs text through method_44252 with the source from method_3739().method_9217(), returning
     * that call's int, or 0 when the manager or source is missing or anything throws.
     */
    private static int runCommand(MinecraftServer server, String command) {
        try {
            class_2170 manager = server.method_3734();
            class_2168 source = server.method_3739().method_9217();
            if (manager == null || source == null) {
                return 0;
            }
            return manager.method_44252(source, command);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Whole units, truncated. 4 s gives "moments ago", 59 s gives "59s ago", and 3700 s is 61
     * minutes, giving "1h ago". Times ahead of the clock clamp to 0 s, and 0 or negative
     * timestamps give "unknown time".
     */
    private static String formatAge(long timestamp) {
        if (timestamp <= 0L) {
            return "unknown time";
        }
        long now = System.currentTimeMillis();
        long seconds = Math.max(0L, (now - timestamp) / 1000L);
        if (seconds < 5L) {
            return "moments ago";
        }
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m ago";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + "h ago";
        }
        long days = hours / 24L;
        return days + "d ago";
    }

    /**
     * Cuts through the first colon and turns underscores into spaces: "minecraft:oak_log" becomes
     * "oak log". A colon at the very end is kept, so "abc:" stays "abc:".
     */
    private static String cleanId(String id) {
        String value = safe(id);
        int colon = value.indexOf(':');
        if (colon >= 0 && colon + 1 < value.length()) {
            value = value.substring(colon + 1);
        }
        return value.replace('_', ' ');
    }

    private static String emptyFallback(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String jsonEscape(String value) {
        return safe(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Under the directory from method_27050(class_5218.field_24188) when available; otherwise a
     * path relative to the process's working directory.
     */
    private static Path historyPath(MinecraftServer server) {
        try {
            Path root = server.method_27050(class_5218.field_24188);
            if (root != null) {
                return root.resolve("nms").resolve("native_clairsentience").resolve("history-v345.dat");
            }
        } catch (Throwable ignored) {
        }
        return Path.of("nms", "native_clairsentience", "history-v345.dat");
    }

    /**
     * Writes to a sibling .tmp file, then moves it over the real file, atomically where supported,
     * so a crash mid-write leaves the old file intact. Layout: magic, version, block count and
     * (key, record) pairs, entity count and pairs, residual count and records front to back. On
     * failure, the temp file is removed and dirty and ticksSinceSave stay as they were, so
     * onServerTick tries again on the next tick.
     */
    private static synchronized void save(MinecraftServer server) {
        if (server == null || !loaded) {
            return;
        }
        Path path = historyPath(server);
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
                out.writeInt(FILE_MAGIC);
                out.writeInt(FILE_VERSION);

                out.writeInt(BLOCKS.size());
                for (Map.Entry<String, BlockRecord> entry : BLOCKS.entrySet()) {
                    out.writeUTF(entry.getKey());
                    entry.getValue().write(out);
                }
                out.writeInt(ENTITIES.size());
                for (Map.Entry<String, EntityRecord> entry : ENTITIES.entrySet()) {
                    out.writeUTF(entry.getKey());
                    entry.getValue().write(out);
                }
                out.writeInt(RESIDUALS.size());
                for (ResidualRecord residual : RESIDUALS) {
                    residual.write(out);
                }
            }
            try {
                // An IOException here, such as when the file system cannot move atomically, falls
                // back to a plain replacing move.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
            ticksSinceSave = 0;
        } catch (Throwable throwable) {
            logSoft("history save", throwable);
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Fills maps that ensureLoaded has just cleared. A missing file means a fresh history. A bad
     * header or an out-of-range count throws, and both truncation and any other error clear all
     * three maps, so a partly read file is never kept. Residuals are appended at the back, which
     * rebuilds the newest-first order that save wrote.
     */
    private static synchronized void load(MinecraftServer server) {
        Path path = historyPath(server);
        if (!Files.isRegularFile(path)) {
            System.out.println(LOG + "No native history file yet; starting a fresh psychometric record for this world.");
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            int magic = in.readInt();
            int version = in.readInt();
            if (magic != FILE_MAGIC || version < 1 || version > FILE_VERSION) {
                throw new IOException("Unsupported native history format");
            }

            int blockCount = boundedCount(in.readInt(), MAX_BLOCKS);
            for (int i = 0; i < blockCount; i++) {
                String key = in.readUTF();
                BlockRecord record = BlockRecord.read(in);
                BLOCKS.put(key, record);
            }
            int entityCount = boundedCount(in.readInt(), MAX_ENTITIES);
            for (int i = 0; i < entityCount; i++) {
                String key = in.readUTF();
                EntityRecord record = EntityRecord.read(in);
                ENTITIES.put(key, record);
            }
            int residualCount = boundedCount(in.readInt(), MAX_RESIDUALS);
            for (int i = 0; i < residualCount; i++) {
                RESIDUALS.addLast(ResidualRecord.read(in));
            }
            System.out.println(LOG + "Loaded native history: " + BLOCKS.size() + " blocks, " + ENTITIES.size() + " entities, " + RESIDUALS.size() + " residual echoes.");
        } catch (EOFException ignored) {
            System.out.println(LOG + "History file was truncated; ignoring incomplete data rather than crashing the server.");
            BLOCKS.clear();
            ENTITIES.clear();
            RESIDUALS.clear();
        } catch (Throwable throwable) {
            logSoft("history load", throwable);
            BLOCKS.clear();
            ENTITIES.clear();
            RESIDUALS.clear();
        }
    }

    /**
     * Rejects negative counts and counts above the cap before any records are read; a block count
     * of 5000 against 4096 aborts the load.
     */
    private static int boundedCount(int count, int max) throws IOException {
        if (count < 0 || count > max) {
            throw new IOException("Invalid history record count: " + count);
        }
        return count;
    }

    /**
     * Prints the exception's simple class name and message on one console line instead of a stack
     * trace.
     */
    private static void logSoft(String context, Throwable error) {
        String detail = error == null ? "unknown error" : error.getClass().getSimpleName() + ": " + safe(error.getMessage());
        System.out.println(LOG + context + " warning — " + detail);
    }

    /**
     * Result of rayBlock: the world, the block position and the exact hit point that
     * rayLivingEntity measures occlusion against.
     */
    private static final class BlockTarget {
        final class_1937 world;
        final class_2338 pos;
        final class_243 hitPos;

        BlockTarget(class_1937 world, class_2338 pos, class_243 hitPos) {
            this.world = world;
            this.pos = pos;
            this.hitPos = hitPos;
        }
    }

    private enum TargetKind { ENTITY, BLOCK, ITEM, LOCATION }

    /**
     * What a channel is focused on. key identifies the target for focus continuity, and x, y and z
     * are where the particle trail starts. Only the fields matching the kind are set, and the rest
     * are null.
     */
    private static final class TargetDescriptor {
        final TargetKind kind;
        final String key;
        final class_1309 entity;
        final class_1799 item;
        final class_1937 world;
        final class_2338 pos;
        final double x;
        final double y;
        final double z;

        private TargetDescriptor(TargetKind kind, String key, class_1309 entity, class_1799 item, class_1937 world,
                                 class_2338 pos, double x, double y, double z) {
            this.kind = kind;
            this.key = key;
            this.entity = entity;
            this.item = item;
            this.world = world;
            this.pos = pos;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Keyed by entity key, so the same entity stays one target as it moves; the trail starts
         * at the coordinates passed in.
         */
        static TargetDescriptor entity(class_1309 entity, double x, double y, double z) {
            return new TargetDescriptor(TargetKind.ENTITY, "entity|" + entityKey(entity), entity, null, null, null, x, y, z);
        }

        /**
         * Keyed by display name plus the stack object's identity hash, so a different stack object
         * counts as a new target even when its name matches.
         */
        static TargetDescriptor item(class_1799 item, double x, double y, double z) {
            String key = itemDisplayName(item) + "|" + System.identityHashCode(item);
            return new TargetDescriptor(TargetKind.ITEM, "item|" + key, null, item, null, null, x, y, z);
        }

        static TargetDescriptor block(class_1937 world, class_2338 pos) {
            // The block and location kinds use the same blockKey but different prefixes and trail
            // heights (0.6 versus 0.5 above the block's base).
            return new TargetDescriptor(TargetKind.BLOCK, "block|" + blockKey(world, pos), null, null, world, pos,
                    pos.method_10263() + 0.5D, pos.method_10264() + 0.6D, pos.method_10260() + 0.5D);
        }

        static TargetDescriptor location(class_1937 world, class_2338 pos) {
            return new TargetDescriptor(TargetKind.LOCATION, "location|" + blockKey(world, pos), null, null, world, pos,
                    pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D);
        }
    }

    /**
     * One player's open channel. particleTicks serves as the trail timer while a target is held
     * and as the hint timer while none is. completed blocks further focus until the channel is
     * replaced.
     */
    private static final class ChannelState {
        final int mode;
        String targetKey = "";
        int focusTicks = 0;
        int particleTicks = 0;
        boolean completed = false;

        ChannelState(int mode) {
            this.mode = mode;
        }
    }

    /**
     * One click awaiting comparison. It holds the world reference and the clicking player's name
     * until dueTick passes.
     */
    private static final class PendingPlacement {
        final int dueTick;
        final String playerName;
        final class_1937 world;
        final List<PlacementSnapshot> snapshots = new ArrayList<>();

        PendingPlacement(int dueTick, String playerName, class_1937 world) {
            this.dueTick = dueTick;
            this.playerName = playerName;
            this.world = world;
        }
    }

    /**
     * Block id at one position when the click happened, before the game applied the use.
     */
    private static final class PlacementSnapshot {
        final class_2338 pos;
        final String beforeId;

        PlacementSnapshot(class_2338 pos, String beforeId) {
            this.pos = pos;
            this.beforeId = beforeId;
        }
    }

    /**
     * An echo paired with its distance from the focused block's centre, used for sorting and for
     * display.
     */
    private static final class ResidualMatch {
        final ResidualRecord record;
        final double distance;

        ResidualMatch(ResidualRecord record, double distance) {
            this.record = record;
            this.distance = distance;
        }
    }

    /**
     * Saved history for one block position. write and read must list the same fields in the same
     * order and types, because the stream carries no field tags.
     */
    private static final class BlockRecord {
        String blockId = "";
        String previousBlock = "";
        String placedBy = "";
        long placedAt = 0L;
        String lastInteractionBy = "";
        long lastInteractionAt = 0L;
        String lastBrokenBy = "";
        long lastBrokenAt = 0L;
        String dimension = "";
        int x;
        int y;
        int z;
        long updatedAt = 0L;

        void write(DataOutputStream out) throws IOException {
            writeString(out, blockId);
            writeString(out, previousBlock);
            writeString(out, placedBy);
            out.writeLong(placedAt);
            writeString(out, lastInteractionBy);
            out.writeLong(lastInteractionAt);
            writeString(out, lastBrokenBy);
            out.writeLong(lastBrokenAt);
            writeString(out, dimension);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);
            out.writeLong(updatedAt);
        }

        static BlockRecord read(DataInputStream in) throws IOException {
            BlockRecord record = new BlockRecord();
            record.blockId = readString(in);
            record.previousBlock = readString(in);
            record.placedBy = readString(in);
            record.placedAt = in.readLong();
            record.lastInteractionBy = readString(in);
            record.lastInteractionAt = in.readLong();
            record.lastBrokenBy = readString(in);
            record.lastBrokenAt = in.readLong();
            record.dimension = readString(in);
            record.x = in.readInt();
            record.y = in.readInt();
            record.z = in.readInt();
            record.updatedAt = in.readLong();
            return record;
        }
    }

    /**
     * Saved history for one entity. lastViolenceAt and lastViolenceTarget are saved and loaded,
     * but readEntityBase does not display them.
     */
    private static final class EntityRecord {
        String uuid = "";
        String name = "";
        String type = "";
        long updatedAt = 0L;
        long lastDamageAt = 0L;
        String lastDamageBy = "";
        String lastDamageType = "";
        float lastDamageAmount = 0.0F;
        long lastInteractionAt = 0L;
        String lastInteractionBy = "";
        long lastViolenceAt = 0L;
        String lastViolenceTarget = "";
        long lastKillAt = 0L;
        String lastKillTarget = "";

        void write(DataOutputStream out) throws IOException {
            writeString(out, uuid);
            writeString(out, name);
            writeString(out, type);
            out.writeLong(updatedAt);
            out.writeLong(lastDamageAt);
            writeString(out, lastDamageBy);
            writeString(out, lastDamageType);
            out.writeFloat(lastDamageAmount);
            out.writeLong(lastInteractionAt);
            writeString(out, lastInteractionBy);
            out.writeLong(lastViolenceAt);
            writeString(out, lastViolenceTarget);
            out.writeLong(lastKillAt);
            writeString(out, lastKillTarget);
        }

        static EntityRecord read(DataInputStream in) throws IOException {
            EntityRecord record = new EntityRecord();
            record.uuid = readString(in);
            record.name = readString(in);
            record.type = readString(in);
            record.updatedAt = in.readLong();
            record.lastDamageAt = in.readLong();
            record.lastDamageBy = readString(in);
            record.lastDamageType = readString(in);
            record.lastDamageAmount = in.readFloat();
            record.lastInteractionAt = in.readLong();
            record.lastInteractionBy = readString(in);
            record.lastViolenceAt = in.readLong();
            record.lastViolenceTarget = readString(in);
            record.lastKillAt = in.readLong();
            record.lastKillTarget = readString(in);
            return record;
        }
    }

    /**
     * One hurt or death event at a point in space. The constructor turns null strings into empty
     * ones, so write never receives a null and checks elsewhere can use isEmpty().
     */
    private static final class ResidualRecord {
        final String kind;
        final long time;
        final String dimension;
        final double x;
        final double y;
        final double z;
        final String subject;
        final String subjectType;
        final String source;
        final String sourceType;
        final String damageType;
        final float amount;

        ResidualRecord(String kind, long time, String dimension, double x, double y, double z,
                       String subject, String subjectType, String source, String sourceType,
                       String damageType, float amount) {
            this.kind = safe(kind);
            this.time = time;
            this.dimension = safe(dimension);
            this.x = x;
            this.y = y;
            this.z = z;
            this.subject = safe(subject);
            this.subjectType = safe(subjectType);
            this.source = safe(source);
            this.sourceType = safe(sourceType);
            this.damageType = safe(damageType);
            this.amount = amount;
        }

        void write(DataOutputStream out) throws IOException {
            writeString(out, kind);
            out.writeLong(time);
            writeString(out, dimension);
            out.writeDouble(x);
            out.writeDouble(y);
            out.writeDouble(z);
            writeString(out, subject);
            writeString(out, subjectType);
            writeString(out, source);
            writeString(out, sourceType);
            writeString(out, damageType);
            out.writeFloat(amount);
        }

        /**
         * Java evaluates constructor arguments left to right, so the fields are read in exactly
         * the order write emitted them.
         */
        static ResidualRecord read(DataInputStream in) throws IOException {
            return new ResidualRecord(readString(in), in.readLong(), readString(in), in.readDouble(), in.readDouble(), in.readDouble(),
                    readString(in), readString(in), readString(in), readString(in), readString(in), in.readFloat());
        }
    }

    /**
     * A null value is written as an empty string and reads back as empty, not null.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeUTF(safe(value));
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    private static List<String> readEnhancedEntity(class_1309 entity) {
        return ClairsentienceEnhancements.enhanceEntity(entity, readEntityBase(entity));
    }

    /**
     * Computes the residual lines and also a full block reading of the same position, then passes
     * both to ClairsentienceEnhancements.enhanceResidual, whose returned list becomes the residual
     * result.
     */
    private static List<String> readResidual(class_1937 world, class_2338 pos) {
        return ClairsentienceEnhancements.enhanceResidual(world, pos, readResidualBase(world, pos),
                readBlock(world, pos));
    }

    /**
     * Base entity lines go through ClairsentienceForensics.enhanceEntity, and its return value is
     * what completeReading sends.
     */
    private static List<String> readEntity(class_1309 entity) {
        return ClairsentienceForensics.enhanceEntity(entity, readEntityBase(entity));
    }

    /**
     * Base item lines go through ClairsentienceForensics.enhanceItem before they are sent.
     */
    private static List<String> readItem(class_1799 stack) {
        return ClairsentienceForensics.enhanceItem(stack, readItemBase(stack));
    }

    /**
     * Base block lines go through ClairsentienceForensics.enhanceBlock; readResidual reuses this
     * method too.
     */
    private static List<String> readBlock(class_1937 world, class_2338 pos) {
        return ClairsentienceForensics.enhanceBlock(world, pos, readBlockBase(world, pos));
    }
}
