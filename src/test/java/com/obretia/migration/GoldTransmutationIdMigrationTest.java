/*
 * Runs the migration inside one StandInGame that is started once and shared by three tests, which
 * must run in their declared order. The first test creates the Powers.Alchemy objective that the
 * second relies on, and it leaves the game past tick 100. The third test points the static server
 * field at a fresh world. Each check reads back two things from the active server: how many exact
 * superpower add commands it ran for a name, and the name's NMSGoldTxMig marker score.
 */
package com.obretia.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.loader.StandInGame;
import net.minecraft.class_266;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.threetag.palladium.command.SuperpowerCommand;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the legacy Powers.Alchemy score becomes nms:gold_transmutation once per player, from tick 100. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GoldTransmutationIdMigrationTest {
    @TempDir
    static Path worldDir;
    /**
     * Kept apart from game.server because the third test repoints it; run, grants and score all
     * read this field.
     */
    static StandInGame game;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(worldDir, "Steve");
        server = game.server;
    }

    static void run(String command) {
        server.method_3734().method_44252(server.method_3739(), command);
    }

    static long grants(String name) {
        return server.method_3734().executed().stream()
                .filter(("superpower add nms:gold_transmutation " + name)::equals).count();
    }

    static int score(String holder, String objective) {
        class_2995 board = server.method_3845();
        class_266 obj = board.method_1170(objective);
        // Gives -1 when the objective is absent or the holder has no score on it, which tells an
        // unset marker apart from one holding 0.
        return obj != null && board.method_1183(holder, obj) ? board.method_1180(holder, obj).method_1126() : -1;
    }

    @Test
    @Order(1)
    void legacyOwnerIsGrantedOnceFromTickOneHundredAndOthersAreLeftAlone() {
        run("scoreboard objectives add Powers.Alchemy dummy");
        run("scoreboard players set Steve Powers.Alchemy 1");
        // 99 ticks is one short of the threshold, so neither a grant nor a marker score may exist
        // yet.
        game.tick(99);
        assertEquals(0, grants("Steve"));
        assertEquals(-1, score("Steve", "NMSGoldTxMig"));

        game.tick(1);
        assertEquals(1, grants("Steve"));
        assertEquals(Set.of("nms:gold_transmutation"), SuperpowerCommand.powers(game.player));
        assertEquals(1, score("Steve", "NMSGoldTxMig"));

        class_3222 alex = server.join("Alex");
        class_3222 bob = server.join("Bob");
        run("scoreboard players set Alex Powers.Alchemy 2");
        // Works only because Steve's migration already created NMSGoldTxMig; a marker of 1 must
        // stop Alex despite his legacy score of 2.
        run("scoreboard players set Alex NMSGoldTxMig 1");
        game.tick(60);
        assertEquals(1, grants("Steve"));
        assertEquals(0, grants("Alex") + grants("Bob"));
        assertTrue(SuperpowerCommand.powers(alex).isEmpty());
        assertTrue(SuperpowerCommand.powers(bob).isEmpty());
        assertEquals(-1, score("Bob", "NMSGoldTxMig"));
    }

    /** Only a marker of 1 or more counts as migrated; a legacy score below 1 does not qualify. */
    @Test
    @Order(2)
    void zeroMarkerIsNotMigratedAndZeroLegacyScoreIsSkipped() {
        class_3222 cara = server.join("Cara");
        server.join("Dan");
        run("scoreboard players set Cara Powers.Alchemy 1");
        run("scoreboard players set Cara NMSGoldTxMig 0");
        // Cara's marker of 0 still counts as unmigrated, so she is granted and her marker becomes
        // 1; Dan's legacy score of 0 is below 1, so he gets neither.
        run("scoreboard players set Dan Powers.Alchemy 0");
        game.tick(40);
        assertEquals(1, grants("Cara"));
        assertTrue(SuperpowerCommand.powers(cara).contains("nms:gold_transmutation"));
        assertEquals(1, score("Cara", "NMSGoldTxMig"));
        assertEquals(0, grants("Dan"));
        assertEquals(-1, score("Dan", "NMSGoldTxMig"));
    }

    /** A second world opened in the same run gets its own marker objective and migrates too. */
    @Test
    @Order(3)
    void secondServerInTheSameRunMigratesItsLegacyPlayer() {
        server = StandInGame.newServer(worldDir.resolve("second"));
        class_3222 eve = server.join("Eve");
        run("scoreboard objectives add Powers.Alchemy dummy");
        run("scoreboard players set Eve Powers.Alchemy 5");
        // The new server is ticked directly, without the client, for exactly 100 ticks.
        for (int i = 0; i < 100; i++) server.tick();
        assertEquals(1, grants("Eve"));
        assertTrue(SuperpowerCommand.powers(eve).contains("nms:gold_transmutation"));
        assertEquals(1, score("Eve", "NMSGoldTxMig"));
    }
}
