package com.obretia.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import com.obretia.clairvoyance.ClairvoyanceSearchScreen;
import com.obretia.client.render.NmsVillagerRenderer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.StandInGame;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the loader reads fabric.mod.json, every entrypoint registers, and both ticks run through the mod. */
class StartTest {
    @TempDir
    Path worldDir;

    @Test
    void allEightEntrypointsRegisterAndTheTicksRunThroughThem() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream flushes automatically, so every line printed during start is in the buffer
        // before it is searched.
        System.setOut(new PrintStream(printed, true));
        StandInGame game;
        try {
            game = StandInGame.start(worldDir, "Steve");
        } finally {
            // Output is restored in finally, so a failing start does not leave later output
            // captured.
            System.setOut(out);
        }
        for (String line : List.of("[NMS Native] Fabric Java core initialized.",
                "[NMS Clairsentience Native] v346 registered",
                "[NMS Clairsentience] v352 authoritative key-release HUD watcher registered.",
                "[NMS Clairvoyance] v370 latched Target Search toggle",
                "[NMS Golden Touch] v331 client visual packet receiver registered=true.",
                "[NMS Clairsentience HUD] v346 native retained sidebar registered. Receiver=true",
                "[NMS Clairsentience] v353 local ability-key release guard registered.",
                "[NMS Clairvoyance] v370 direct Palladium ability-list overlay bridge registered.")) {
            // Each expected line is a substring search, so the lines may appear in any order among
            // other output.
            assertTrue(printed.toString().contains(line), line);
        }
        // Each channel already has its receiver.
        assertFalse(ServerPlayNetworking.registerGlobalReceiver(new class_2960("nms", "clairvoyance"), (s, p, h, b, r) -> { }));
        for (String path : List.of("golden_touch_frame", "clairsentience_hud", "clairvoyance")) {
            assertFalse(ClientPlayNetworking.registerGlobalReceiver(new class_2960("nms", path), (c, h, b, r) -> { }), path);
        }
        assertInstanceOf(NmsVillagerRenderer.class, game.client.renderer(class_1299.field_6077));

        // Putting Target Search on slot 0 means the key 0 press below goes through the Target
        // Search toggle.
        AbilityBarRenderer.select(new AbilityBarRenderer.AbilityList("Target Search", "Clairvoyance"));
        PalladiumKeyMappings.ABILITY_KEYS_PRESSED[0] = true;
        game.tick(1);
        // Server tick listeners made their objectives; the client tick opened the search screen.
        assertNotNull(game.server.method_3845().method_1170("NMS.Clair.RSig"));
        assertNotNull(game.server.method_3845().method_1170("NMS.Clairvoyance.Sig"));
        assertInstanceOf(ClairvoyanceSearchScreen.class, game.client.field_1755);
    }
}
