/*
 * Checks that clairsentience history written by one server is read back by a fresh server on the
 * same world directory. It also feeds hand-built history files to check how the strongest residual
 * echo is chosen and that bad files are refused. reader joins Steve at a fixed spot above two
 * grass blocks, one ahead and one behind along z. areaEcho turns him to look down at one of them,
 * runs a VSig channel and keeps only the AREA ECHO lines. residualFile writes the binary layout
 * the loader reads: a five-int header, then one record per echo.
 */
package com.obretia.clairsentience;

import static com.obretia.clairsentience.Clair.hold;
import static com.obretia.clairsentience.Clair.reading;
import static com.obretia.clairsentience.Clair.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.StandInGame;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9 (history saved under the world dir, read back by a new server) and the history file rules. */
class ClairsentiencePersistenceTest {
    /**
     * One block below Steve's feet, 3 blocks to either side of him along z; the echoes
     * residualFile writes lie on the same x and z line.
     */
    static final class_2338 AHEAD = new class_2338(0, 63, 3);
    static final class_2338 BEHIND = new class_2338(0, 63, -3);

    @TempDir
    Path dir;

    @Test
    void historyIsSavedUnderTheWorldDirAndANewServerAnswersWithIt() throws Exception {
        StandInGame game = StandInGame.start(dir, "Steve");
        MinecraftServer old = game.server;
        game.player.method_5814(0.5, 64, 0.5);
        old.overworld().setBlock(new class_2338(0, 64, 3), new class_2680("minecraft:stone"), null);
        game.player.setMainHand(new class_1799("minecraft:oak_planks", 64, 64, 0, "minecraft:oak_planks"));
        game.player.useBlock(new class_2338(0, 64, 3), class_2350.UP);
        game.tick(2);
        game.player.setMainHand(class_1799.empty());
        game.player.useBlock(new class_2338(0, 65, 3), class_2350.NORTH);
        // The 25-damage hit gives the death echo checked later. Its distance, about 2.6, fits the
        // gap from the zombie at 3, 64, 4 to the centre 0.5, 63.5, 3.5 of the ground block ahead:
        // the square root of 2.5² + 0.5² + 0.5².
        class_1309 zombie = old.overworld().spawn(class_1299.ZOMBIE.create(old.overworld()), 3, 64, 4);
        game.player.attackEntity(zombie, 25);
        game.tick(1);
        // Both files must exist under the world dir with more than 8 bytes each after one more
        // tick.
        Path history = dir.resolve("nms/native_clairsentience");
        assertTrue(Files.size(history.resolve("history-v345.dat")) > 8);
        assertTrue(Files.size(history.resolve("clairsentience_forensics_v348.dat")) > 8);

        // A new server on the same world dir; its world holds the blocks the game itself would have saved.
        MinecraftServer server = StandInGame.newServer(dir);
        class_3222 steve = reader(server);
        // The new server's world starts without the planks, so they are placed by hand; only the
        // history comes from the files on disk.
        server.overworld().setBlock(new class_2338(0, 65, 3), new class_2680("minecraft:oak_planks"), null);
        steve.setRotation(0, 0);
        assertEquals(List.of("BLOCK", "Oak Planks", "ORIGIN", "Placed by: Steve - moments ago", "CONTACT TRACE", "Steve - moments ago"),
                reading(hold(server, steve, "NMS.Clair.RSig", 20)));
        assertEquals(List.of("Strongest echo: DEATH • Zombie • moments ago", "Associated presence: Steve • ~2.6 blocks away",
                "Impression type: player"), areaEcho(server, steve, 0));
    }

    @Test
    void residualsCountWithin8BlocksAnd10MinutesHeaviestFirstAndBadFilesAreRejectedWhole() throws Exception {
        StandInGame.start(dir.resolve("game"), "Steve");
        // Version 2 is the version this test accepts; the loop below changes it to 3 to get a
        // rejected file.
        byte[] file = residualFile(2);
        Path good = write(dir.resolve("good"), file);
        MinecraftServer server = StandInGame.newServer(good);
        class_3222 steve = reader(server);
        // Ahead: an older death outweighs a newer hurt; farther, other-dimension and future echoes do not count.
        assertEquals(List.of("Strongest echo: DEATH • Elder • 5m ago", "Associated presence: Brute • ~4.0 blocks away",
                "Impression type: mob attack"), areaEcho(server, steve, 0));
        // Behind: the death is past 10 minutes, so the hurt is the strongest.
        assertEquals(List.of("Strongest echo: VIOLENCE • Recent • moments ago", "Associated presence: Brute • ~5.0 blocks away",
                "Impression type: mob attack"), areaEcho(server, steve, 180));

        // Each bad file is refused as a whole. The copy cut by 4 bytes loses only the final float
        // of the last record, yet the six whole records before it give no echo either.
        for (byte[] bad : List.of(residualFile(3), Arrays.copyOf(file, file.length - 4))) {
            server = StandInGame.newServer(write(Files.createTempDirectory(dir, "bad"), bad));
            assertEquals(List.of("No strong recent residual echo."), areaEcho(server, reader(server), 0));
        }
    }

    /** Steve joined at 0.5, 64, 0.5 over two grass blocks, with stamina for readings. */
    private static class_3222 reader(MinecraftServer server) {
        class_3222 steve = server.join("Steve");
        steve.method_5814(0.5, 64, 0.5);
        server.overworld().setBlock(AHEAD, new class_2680("minecraft:grass_block"), null);
        server.overworld().setBlock(BEHIND, new class_2680("minecraft:grass_block"), null);
        // One tick after joining and placing the ground blocks, before stamina is set for the
        // reading.
        server.tick();
        set(server, "Steve", "Heroes.Stamina", 40);
        return steve;
    }

    /** The AREA ECHO lines of a residual reading of the ground block ahead (yaw 0) or behind (yaw 180). */
    private static List<String> areaEcho(MinecraftServer server, class_3222 steve, float yaw) {
        // A pitch of 30 tilts the view down onto the ground block 3 away; yaw 0 faces +z to AHEAD
        // and yaw 180 faces −z to BEHIND.
        steve.setRotation(yaw, 30);
        // The vision signal held for 30 ticks, so hold runs 31 server ticks before the last
        // reading is taken.
        List<String> lines = reading(hold(server, steve, "NMS.Clair.VSig", 30));
        // If no AREA ECHO header is present, indexOf gives −1 and the whole reading is returned.
        return lines.subList(lines.indexOf("AREA ECHO") + 1, lines.size());
    }

    private static Path write(Path world, byte[] history) throws Exception {
        // The same file name the first test finds after a real save, so the loader picks up the
        // hand-built bytes.
        Path file = world.resolve("nms/native_clairsentience/history-v345.dat");
        Files.createDirectories(file.getParent());
        Files.write(file, history);
        return world;
    }

    /** A history file (magic NMSC, the version, no blocks or entities) holding residual echoes at x 0.5, y 64. */
    private static byte[] residualFile(int version) throws Exception {
        // Each row holds the kind, the age in ms, the dimension, the z position and the echo's
        // name; x 0.5 and y 64 are written the same for every row.
        Object[][] rows = {
            {"death", 300_000L, "overworld", 7.5, "Elder"}, {"hurt", 1_000L, "overworld", 8.5, "Fresh"},
            {"death", 1_000L, "overworld", 11.5, "Far"}, {"death", 1_000L, "the_nether", 3.5, "Nether"},
            {"death", -60_000L, "overworld", 3.5, "Future"}, {"death", 601_000L, "overworld", -6.5, "Stale"},
            {"hurt", 1_000L, "overworld", -7.5, "Recent"}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : new int[] {0x4E4D5343, version, 0, 0, rows.length}) out.writeInt(value);
        for (Object[] row : rows) {
            out.writeUTF((String) row[0]);
            // The stored time is now minus the age, so Future's age of −60000 dates it 60 s after
            // the clock.
            out.writeLong(System.currentTimeMillis() - (Long) row[1]);
            out.writeUTF("minecraft:" + row[2]);
            for (double xyz : new double[] {0.5, 64, (Double) row[3]}) out.writeDouble(xyz);
            // Each record ends with the echo name, four fixed strings and a float of 5; the third
            // fixed string, Brute, is the name the reading gives as the associated presence.
            for (String text : new String[] {(String) row[4], "zombie", "Brute", "zombie", "minecraft:mob_attack"}) out.writeUTF(text);
            out.writeFloat(5);
        }
        return bytes.toByteArray();
    }
}
