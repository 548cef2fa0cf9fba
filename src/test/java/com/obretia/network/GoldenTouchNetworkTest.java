/*
 * Checks the Golden Touch channel end to end in one StandInGame. Here ServerPlayNetworking records
 * each packet sent to a player and hands the local player's copy straight to the client receiver,
 * so client progress has changed by the time sync returns. Tests read the recorded payloads back
 * (an int entity id, then an int frame) and sample progress around Thread.sleep, so the fade
 * bounds are wall-clock times.
 */
package com.obretia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import com.obretia.client.GoldenTouchClientState;

import net.fabricmc.loader.StandInGame;
import net.minecraft.class_1646;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: a script's sync(entity, frame) on the server reaches every player and eases the client's progress. */
class GoldenTouchNetworkTest {
    @TempDir
    static Path worldDir;
    static StandInGame game;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(worldDir, "Steve");
    }

    /** The frames of the Golden Touch packets sent to the player for an entity id. */
    static List<Integer> frames(class_3222 player, int id) {
        // Reads from a copy so the recorded buffer is not consumed; the filter's readInt takes the
        // id, leaving the next readInt to yield the frame.
        return player.packets().stream().filter(p -> p.channel().equals(GoldenTouchNetworkBridge.CHANNEL))
                .map(p -> p.buf().copy()).filter(buf -> buf.readInt() == id).map(class_2540::readInt).toList();
    }

    @Test
    void syncReachesEveryPlayerAndTheClientEasesTowardTheClampedFrame() throws Exception {
        class_3222 alex = game.server.join("Alex");
        class_1646 villager = game.server.overworld().spawn(new class_1646(game.server.overworld()), 3, 64, 0);
        int id = villager.method_5628();

        // Frame 40 arrives as 25, so sync clamps to a top of 25, which the client shows as full
        // progress 1.0 within 360 ms.
        GoldenTouchNetworkBridge.sync(villager, 40);
        assertEquals(List.of(25), frames(game.player, id));
        assertEquals(List.of(25), frames(alex, id));
        assertTrue(GoldenTouchClientState.getVisualProgress(villager) < 0.2F);
        Thread.sleep(360);
        assertEquals(1.0F, GoldenTouchClientState.getVisualProgress(villager));

        // A negative frame is clamped up to 0, and the fade back down takes under 460 ms.
        GoldenTouchNetworkBridge.sync(villager, -3);
        assertEquals(List.of(25, 0), frames(alex, id));
        assertTrue(GoldenTouchClientState.getVisualProgress(villager) > 0.8F);
        Thread.sleep(460);
        assertEquals(0.0F, GoldenTouchClientState.getVisualProgress(villager));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Restoring stdout in finally keeps a failed call from leaving the console redirected for
        // later tests.
        try {
            GoldenTouchNetworkBridge.sync("minecraft:villager", 10);
            GoldenTouchNetworkBridge.sync(null, 10);
        } finally {
            System.setOut(out);
        }
        // Neither call sends a packet: Alex still holds only the two from above, and only the
        // String target prints a line, while the null one prints nothing.
        assertEquals(2, alex.packets().stream().filter(p -> p.channel().equals(GoldenTouchNetworkBridge.CHANNEL)).count());
        assertEquals(List.of("[NMS Golden Touch] v331 native sync received a non-Entity target: java.lang.String"),
                printed.toString().lines().toList());
    }

    /** A new frame mid-fade starts from the shown progress, not from 0 nor from the old target, and settles on it. */
    @Test
    void aNewFrameEasesOnFromTheShownProgressWithoutAJump() throws Exception {
        class_1646 villager = game.server.overworld().spawn(new class_1646(game.server.overworld()), 6, 64, 0);
        GoldenTouchNetworkBridge.sync(villager, 25);
        Thread.sleep(150);
        float shown = GoldenTouchClientState.getVisualProgress(villager);
        assertTrue(shown > 0.05F && shown < 0.8F, "mid-fade " + shown);
        GoldenTouchNetworkBridge.sync(villager, 0);
        float after = GoldenTouchClientState.getVisualProgress(villager);
        // Right after the new frame, the shown value must not drop below the sample (0.01 slack)
        // nor reach the old target of 1.0, so the fade restarts from where it was.
        assertTrue(after >= shown - 0.01F && after < 0.99F, shown + " -> " + after);
        Thread.sleep(460);
        assertEquals(0.0F, GoldenTouchClientState.getVisualProgress(villager));
    }
}
