/*
 * Checks two ways the HUD gets cleared. On the server, once both the RSig and VSig signals of a
 * player who held the channel have run down, one blank reading and one blank status go out. On the
 * client, the drawn HUD is dropped once neither of the first two ability keys is pressed. Both
 * tests share one game and the static key array, so each sets the keys through hold before acting.
 */
package com.obretia.clairsentience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.StandInGame;
import net.minecraft.class_3222;
import net.threetag.palladium.client.PalladiumKeyMappings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: the server's release watcher and the client's release guard clear the HUD. */
class ClairsentienceHudClearTest {
    @TempDir
    static Path worldDir;
    static StandInGame game;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(worldDir, "Steve");
        game.tick(1);
    }

    static boolean hudDrawn() {
        return !game.client.renderFrame().texts().isEmpty();
    }

    /**
     * Releases every ability key, then presses only the given index; a negative index leaves them
     * all released, which is how the tests let go.
     */
    static void hold(int key) {
        Arrays.fill(PalladiumKeyMappings.ABILITY_KEYS_PRESSED, false);
        if (key >= 0) PalladiumKeyMappings.ABILITY_KEYS_PRESSED[key] = true;
    }

    @Test
    void bothSignalsFallingClearsTheHudAndReleasingTheKeysClearsItToo() {
        class_3222 alex = game.server.join("Alex");
        hold(0);
        Clair.set(game.server, "Steve", "NMS.Clair.RSig", 2);
        Clair.set(game.server, "Steve", "NMS.Clair.VSig", 4);
        // After three ticks RSig, set to 2, is at 0 while VSig, set to 4, still runs, so no
        // clearing reading may have gone out yet.
        game.tick(3);
        ClairsentienceHudNetwork.sendResult(game.player, "M", List.of("kept"));
        List<String> sent = game.player.texts(ClairsentienceHudNetwork.CHANNEL);
        assertFalse(sent.contains("R||0"), "RSig is 0 but VSig still holds");
        assertTrue(hudDrawn());
        // Three more ticks let VSig run out too. The last two packets must be the blank reading
        // then the blank status, and the blank reading is sent once, not once per signal.
        game.tick(3);
        sent = game.player.texts(ClairsentienceHudNetwork.CHANNEL);
        assertEquals(List.of("R||0", "S|||0"), sent.subList(sent.size() - 2, sent.size()));
        assertEquals(1, sent.stream().filter("R||0"::equals).count());
        assertFalse(hudDrawn());
        assertEquals(List.of(), alex.texts(ClairsentienceHudNetwork.CHANNEL), "a player who never held gets nothing");
        game.server.leave(alex);

        // Key 0 is still pressed, so a fresh result survives a tick; only releasing both keys lets
        // the client guard drop it.
        ClairsentienceHudNetwork.sendResult(game.player, "M", List.of("kept"));
        game.tick(1);
        assertTrue(hudDrawn(), "key 0 held");
        hold(-1);
        game.tick(1);
        assertFalse(hudDrawn(), "both keys released");
    }

    @Test
    void theGuardKeepsTheHudOnlyWhileOneOfTheFirstTwoKeysIsHeld() {
        hold(1);
        ClairsentienceHudNetwork.sendResult(game.player, "M", List.of("kept"));
        game.tick(2);
        assertTrue(hudDrawn(), "key 1 held");
        // Index 2 is not one of the first two keys, so the guard treats this as nothing held.
        hold(2);
        game.tick(1);
        assertFalse(hudDrawn(), "only a later key held");
        // Not already clear: a reading left with blank mode, status and progress, then a status alone.
        for (String[] payloads : List.of(new String[] {"R||1|cmVhZGluZw==", "S|||0"}, new String[] {"S||c3RhdHVz|0"})) {
            // Sent raw over the channel, not through sendResult, so the HUD holds exactly these
            // payloads when the keys are released.
            for (String payload : payloads) {
                ServerPlayNetworking.send(game.player, ClairsentienceHudNetwork.CHANNEL, PacketByteBufs.create().method_10814(payload));
            }
            assertTrue(hudDrawn(), payloads[0]);
            hold(-1);
            game.tick(1);
            assertFalse(hudDrawn(), payloads[0]);
        }
    }
}
