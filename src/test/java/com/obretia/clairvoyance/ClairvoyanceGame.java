package com.obretia.clairvoyance;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.StandInGame;
import net.minecraft.class_1646;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** One game per test class (each class runs in its own JVM), with Steve on the client. */
abstract class ClairvoyanceGame {
    /**
     * Channel id used by server sends, client sends and fromClient; sent filters a player's
     * messages by it.
     */
    static final class_2960 CH = new class_2960("nms", "clairvoyance");
    static StandInGame game;
    static class_3222 steve;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        game = StandInGame.start(dir, "Steve");
        steve = game.player;
        game.tick(1);
        // This list puts Target Search on slot 0 and Clairvoyance on slot 1, the indexes that key
        // takes.
        AbilityBarRenderer.select(new AbilityBarRenderer.AbilityList("Target Search", "Clairvoyance"));
    }

    static void set(String holder, String objective, int value) {
        // Builds a "scoreboard players set" command string and runs it, so holder and objective
        // must be single tokens without spaces.
        game.server.method_3734().method_44252(game.server.method_3739(), "scoreboard players set " + holder + " " + objective + " " + value);
    }

    static int score(String holder, String objective) {
        return game.server.method_3845().method_1180(holder, game.server.method_3845().method_1170(objective)).method_1126();
    }

    static List<String> sent(class_3222 player) {
        return player.texts(CH);
    }

    static String last(class_3222 player) {
        List<String> texts = sent(player);
        // Gives an empty string instead of failing when nothing was sent, so equality or
        // startsWith checks on it fail with a clear message.
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1);
    }

    static List<String> drawn() {
        return game.client.renderFrame().texts().stream().map(class_332.DrawnText::text).toList();
    }

    static class_1646 villager(double x, double z) {
        return game.server.overworld().spawn(new class_1646(game.server.overworld()), x, 64, z);
    }

    static void key(int slot, boolean down) {
        PalladiumKeyMappings.ABILITY_KEYS_PRESSED[slot] = down;
    }

    /** Types a query into the open search screen (opened first if needed) and presses Enter. */
    static void search(String query) {
        if (!(game.client.field_1755 instanceof ClairvoyanceSearchScreen)) game.client.method_1507(new ClairvoyanceSearchScreen());
        game.client.type(query);
        game.client.pressKey(257);
        game.tick(1);
    }

    /** Clicks result row n (panel at 75,17 in the 480x270 window; rows from y 120 on a 20 stride). */
    static void clickRow(int n) {
        // x 105 lies inside the panel that starts at x 75; y is 5 pixels below the top of row n,
        // which sits at 17 + 120 + 20n.
        game.client.click(105, 17 + 125 + 20 * n);
        game.tick(1);
    }

    /** A message from another player's client. */
    static void fromClient(class_3222 player, String message) {
        // Writes the text into a new buffer and hands it to the server receiver as if that
        // player's client had sent it, without going through the test client.
        ServerPlayNetworking.deliver(player, CH, PacketByteBufs.create().method_10814(message));
    }
}
