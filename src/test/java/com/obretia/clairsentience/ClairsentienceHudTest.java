/*
 * Drives the client HUD by sending S (status) and R (reading) payloads to Steve, either through
 * the network helper or as raw strings, then checks the text, colour and pixels of rendered
 * frames. One game is started for all tests. Three of them call clear first, so a reading or
 * status left by another test is not drawn. Between them the tests pin the header rows, the focus
 * bar, the status timeout, how malformed packets are dropped or defaulted, the 32-line and 24-row
 * caps, and wrapping to a fixed pixel width.
 */
package com.obretia.clairsentience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.StandInGame;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.threetag.palladium.client.PalladiumKeyMappings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: the client HUD draws the S and R packets the server sends; its parsing, wrapping and status rules. */
class ClairsentienceHudTest {
    @TempDir
    static Path worldDir;
    static StandInGame game;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(worldDir, "Steve");
    }

    /**
     * Writes the string into a fresh buffer and sends it unchanged, so payloads the server would
     * never build, such as ones with missing fields or bad Base64, can be tried.
     */
    static void send(String payload) {
        ServerPlayNetworking.send(game.player, ClairsentienceHudNetwork.CHANNEL, PacketByteBufs.create().method_10814(payload));
    }

    /**
     * Keeps only the strings of the drawn texts; position and colour are read from the frame
     * directly where a test needs them.
     */
    static List<String> texts(class_332 frame) {
        List<String> out = new ArrayList<>();
        for (class_332.DrawnText t : frame.texts()) out.add(t.text());
        return out;
    }

    /** A frame of a taller window, so that more rows than the 270 px panel holds can be seen. */
    static List<String> tall() {
        return texts(new class_310(game.player, 480, 1000).renderFrame());
    }

    /**
     * The same blank reading with count 0 and blank status that ClairsentienceHudClearTest expects
     * the server to send when it clears the HUD.
     */
    static void clear() {
        send("R||0");
        send("S|||0");
    }

    @Test
    void aRealReadingIsDrawnAsASidebar() throws Exception {
        var cmd = game.server.method_3734();
        game.tick(1);
        game.server.overworld().setBlock(new class_2338(0, 65, 2), new class_2680("minecraft:stone"), null);
        cmd.method_44252(game.server.method_3739(), "scoreboard objectives add Heroes.Stamina dummy");
        Clair.set(game.server, "Steve", "Heroes.Stamina", 20);
        Clair.set(game.server, "Steve", "NMS.Clair.RSig", 25);
        PalladiumKeyMappings.ABILITY_KEYS_PRESSED[0] = true;
        class_332 midway = null;
        class_332 frame = null;
        // Ticks at most 30 times and stops once the last packet sent is a reading. The frame at
        // the tenth tick is kept to check the focus status shown mid-channel.
        for (int i = 0; i < 30 && frame == null; i++) {
            game.tick(1);
            List<String> sent = game.player.texts(ClairsentienceHudNetwork.CHANNEL);
            if (i == 10) midway = game.client.renderFrame();
            if (sent.get(sent.size() - 1).startsWith("R|")) frame = game.client.renderFrame();
        }
        // Releasing the key hands the HUD to the client guard, and the empty frame five ticks
        // later shows it was cleared.
        PalladiumKeyMappings.ABILITY_KEYS_PRESSED[0] = false;
        // A focus status with its bar, then the retained reading with every wrapped row.
        assertTrue(texts(midway).get(2).startsWith("Focus "), texts(midway).toString());
        assertEquals(List.of("CLAIRSENTIENCE", "PSYCHOMETRIC READING", "Reading retained", "• BLOCK", "• Stone",
                "• No significant block", "  history recorded."), texts(frame));
        class_332.DrawnText last = frame.texts().get(6);
        // Compares the pixel 10 px below the last row's text position with the pixel at 100, 0; as
        // the message says, a difference means the panel still reaches that row.
        assertNotEquals(frame.image().getRGB(100, 0), frame.image().getRGB(last.x(), last.y() + 10), "last row inside the panel");
        game.tick(5);
        assertEquals(List.of(), texts(game.client.renderFrame()));
    }

    @Test
    void statusBarNegativeProgressAndTheStatusTimeout() throws Exception {
        clear();
        ClairsentienceHudNetwork.sendStatus(game.player, "MODE", "Focus 50%", 50);
        class_332 frame = game.client.renderFrame();
        class_332.DrawnText status = frame.texts().get(2);
        assertEquals(0xBFDCEBFF, status.color());
        // The bar row sits 11 px below the status text. At 50%, the pixel 5 px in must differ both
        // from the pixel 3 px lower and from x 200 on the same row.
        int barY = status.y() + 11;
        int filled = frame.image().getRGB(status.x() + 5, barY);
        assertNotEquals(frame.image().getRGB(status.x() + 5, barY + 3), filled);
        assertNotEquals(frame.image().getRGB(200, barY), filled);

        // A negative progress is drawn in another colour and with no bar, so the bar row now
        // matches the row 3 px below it.
        ClairsentienceHudNetwork.sendStatus(game.player, "MODE", "Reading collapsed", -1);
        frame = game.client.renderFrame();
        assertEquals(0xFFFF8E8E, frame.texts().get(2).color());
        assertEquals(frame.image().getRGB(status.x() + 5, barY + 3), frame.image().getRGB(status.x() + 5, barY), "no bar");

        // No ticks and no packets for 1.5 s of wall-clock time: the status expires on the client's
        // own clock, leaving an empty frame.
        Thread.sleep(1500);
        assertEquals(List.of(), texts(game.client.renderFrame()));
    }

    @Test
    void packetsWithMissingOrBadFields() {
        clear();
        // An S with three fields, an R with no mode or no count, an unknown kind Q and an empty
        // string are each dropped without drawing anything.
        for (String bad : List.of("S|bW9kZQ==|eA==", "R", "R|bW9kZQ==", "Q|bW9kZQ==|eA==|5", "")) send(bad);
        assertEquals(List.of(), texts(game.client.renderFrame()));
        // Bad Base64 decodes to blank (default mode), bad progress to 0.
        send("S|!!!|c3RhdHVz|abc");
        assertEquals(List.of("CLAIRSENTIENCE", "PSYCHOMETRIC MEMORY", "status", "Awaiting impression..."), texts(game.client.renderFrame()));
        // The bad count abc is taken as 0, so the line field after it is ignored and the
        // placeholder row shows instead.
        send("R|bQ==|abc|bGluZQ==");
        assertEquals(List.of("CLAIRSENTIENCE", "m", "Reading retained", "Awaiting impression..."), texts(game.client.renderFrame()));
        // The count runs past the fields; a blank line is dropped.
        send("R|bQ==|5|bGluZQ==||IA==");
        assertEquals(List.of("CLAIRSENTIENCE", "m", "Reading retained", "• line"), texts(game.client.renderFrame()));
        // At most 32 lines are kept.
        List<String> forty = new ArrayList<>();
        for (int i = 1; i <= 40; i++) forty.add("L" + i);
        // Forty lines go through sendResult. The tall frame shows the three header rows plus 32
        // bullets ending at L32, so the first 32 lines are the ones kept.
        ClairsentienceHudNetwork.sendResult(game.player, "m", forty);
        List<String> drawn = tall();
        assertEquals(3 + 32, drawn.size());
        assertEquals("• L32", drawn.get(drawn.size() - 1));
    }

    @Test
    void longLinesWrapAndLongTextIsCut() {
        clear();
        String a20 = "a".repeat(20);
        String b20 = "b".repeat(20);
        ClairsentienceHudNetwork.sendResult(game.player, "M".repeat(40), List.of("A".repeat(60),
                a20 + " " + b20, "aaaa " + "b".repeat(35), "x".repeat(700)));
        List<String> drawn = tall();
        // 176 px of text: 27 characters after the bullet, 29 for a cut line with its "...".
        assertEquals("M".repeat(26) + "...", drawn.get(1));
        // Worked: 60 A's wrap as 27 + 27 + 6. The two 20-letter words break at their space. "aaaa
        // " plus 35 b's fills 5 + 22 = 27 columns, leaving 13 b's for the next row. The 700 x's
        // open with a full 27-column row.
        assertEquals(List.of("• " + "A".repeat(27), "  " + "A".repeat(27), "  AAAAAA",
                "• " + a20, "  " + b20,
                "• aaaa " + "b".repeat(22), "  " + "b".repeat(13),
                "• " + "x".repeat(27)), drawn.subList(3, 11));
        // Three header rows, 3 + 2 + 2 = 7 rows for the first three entries, and 24 for the x's,
        // where about 26 would be needed unwrapped at 27 per row.
        assertEquals(3 + 7 + 24, drawn.size(), "one entry keeps at most 24 rows");
    }
}
