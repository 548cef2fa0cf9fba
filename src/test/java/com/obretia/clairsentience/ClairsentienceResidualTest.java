package com.obretia.clairsentience;

import static com.obretia.clairsentience.Clair.hold;
import static com.obretia.clairsentience.Clair.reading;
import static com.obretia.clairsentience.Clair.scores;
import static com.obretia.clairsentience.Clair.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.StandInGame;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: residual vision reads the strongest recent echo around the block looked at. */
class ClairsentienceResidualTest {
    @TempDir
    Path worldDir;

    @Test
    void residualVisionReadsTheDeathEchoNearTheFocusedBlock() throws Exception {
        StandInGame game = StandInGame.start(worldDir, "Steve");
        MinecraftServer server = game.server;
        class_3218 world = server.overworld();
        class_3222 steve = game.player;
        game.tick(1);
        steve.method_5814(0.5, 64, 0.5);
        steve.setRotation(0, 30);
        world.setBlock(new class_2338(0, 63, 3), new class_2680("minecraft:grass_block"), null);
        class_1309 zombie = world.spawn(class_1299.ZOMBIE.create(world), 3, 64, 4);
        // The hits of 5 and 20 must leave a DEATH echo for the zombie that names Steve as the
        // associated presence, as the reading below expects.
        steve.attackEntity(zombie, 5);
        steve.attackEntity(zombie, 20);
        set(server, "Steve", "Heroes.Stamina", 24);

        List<String> hud = hold(server, steve, "NMS.Clair.VSig", 30);
        // The line at index 7 carries the focus value twice: once as "Focus 93%" and once as the
        // last pipe-separated field.
        assertEquals("S|RESIDUAL VISION|Focus 93%|93", hud.get(7));
        assertTrue(hud.get(8).startsWith("R|RESIDUAL VISION\n"), hud.get(8));
        assertEquals(List.of("FOCUSED BLOCK", "Grass Block", "No significant block history recorded.", "AREA ECHO",
                "Strongest echo: DEATH • Zombie • moments ago", "Associated presence: Steve • ~2.6 blocks away", "Impression type: player"),
                reading(hud));
        // This 30-tick hold takes stamina from the 24 set above down to 12.
        assertEquals(List.of(12), scores(server, "Steve", "Heroes.Stamina"));

        // Far from any event.
        steve.method_5814(40.5, 64, 0.5);
        // A new stone block 3 blocks ahead of the new position becomes the focused block, 40
        // blocks from where the zombie died.
        world.setBlock(new class_2338(40, 63, 3), new class_2680("minecraft:stone"), null);
        assertEquals(List.of("FOCUSED BLOCK", "Stone", "No significant block history recorded.", "AREA ECHO", "No strong recent residual echo."),
                reading(hold(server, steve, "NMS.Clair.VSig", 30)));
        // The second hold takes the remaining 12 stamina down to 0.
        assertEquals(List.of(0), scores(server, "Steve", "Heroes.Stamina"));
    }
}
