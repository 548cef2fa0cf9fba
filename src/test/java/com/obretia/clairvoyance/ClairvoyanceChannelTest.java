/*
 * Exercises the clairvoyance channel through the nms:clairvoyance messages each player receives,
 * read with last and sent from ClairvoyanceGame. A channel moves from FOCUS with a rising number,
 * to CONNECTED with the camera on the target, to END with a reason, and stamina is read from the
 * scoreboard at each stage. The tests share one static game, so each test releases slot 1 before
 * it finishes, and players who join stay online.
 */
package com.obretia.clairvoyance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1646;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** Job 13: the remote-view channel, its ends, its signal countdown and its throttled errors. */
class ClairvoyanceChannelTest extends ClairvoyanceGame {
    /**
     * Selects the target through the search screen and its first row while slot 1 is up. Only then
     * does it grant the power and stamina and press slot 1, so the focus starts on this target;
     * two ticks later the channel reports FOCUS at 2.
     */
    static void holdOn(class_1646 target, int stamina) {
        key(1, false);
        game.tick(2);
        search(target.method_5845());
        clickRow(0);
        set("Steve", "Powers.Clairvoyance", 1);
        set("Steve", "Heroes.Stamina", stamina);
        key(1, true);
        game.tick(2);
    }

    @Test
    void holdingSlotOneFocusesConnectsDrainsAndReleases() {
        class_1646 villager = villager(20, 20);
        holdOn(villager, 30);
        assertEquals("FOCUS|Villager|2", last(steve));
        // Calling method_5814 with (3, 64, 3) during focus must not change x, which is checked
        // below after focus rises from 2 to 50 over 19 ticks.
        steve.method_5814(3, 64, 3);
        game.tick(19);
        assertEquals("FOCUS|Villager|50", last(steve));
        assertEquals(0.0D, steve.method_23317(), "the body is held at its start");
        class_332 frame = game.client.renderFrame();
        List<String> texts = frame.texts().stream().map(class_332.DrawnText::text).toList();
        assertTrue(texts.containsAll(List.of("CLAIRVOYANCE", "Connecting to: Villager", "● ● ○")), texts.toString());
        // The alpha byte of a pixel is taken with >>> 24; non-zero means the focus bars are
        // painted at y 60 and y 210.
        assertNotEquals(0, frame.image().getRGB(5, 60) >>> 24, "top focus bar");
        assertNotEquals(0, frame.image().getRGB(5, 210) >>> 24, "bottom focus bar");
        // Stamina is still the 30 set by holdOn, so focusing costs nothing.
        assertEquals(30, score("Steve", "Heroes.Stamina"));

        game.tick(20);
        assertEquals("CONNECTED|Villager", last(steve));
        assertSame(villager, steve.cameraEntity());
        // Connecting costs 10 (30 to 20), and 20 more connected ticks cost 2 (20 to 18).
        assertEquals(20, score("Steve", "Heroes.Stamina"));
        assertTrue(drawn().contains("CLAIRVOYANCE • Villager"));
        game.tick(20);
        assertEquals(18, score("Steve", "Heroes.Stamina"));

        key(1, false);
        game.tick(2);
        assertEquals("END|Released", last(steve));
        assertSame(steve, steve.cameraEntity());
        assertFalse(drawn().contains("CLAIRVOYANCE • Villager"));
    }

    @Test
    void eachCauseEndsTheChannelWithItsReason() throws Exception {
        class_1646 target = villager(-20, 20);
        holdOn(target, 10);
        // With 10 stamina the connection still happens and takes it to 0. Within 10 ticks the
        // drain ends the channel, and while slot 1 stays held a later attempt ends with "Not
        // enough stamina".
        game.tick(39);
        assertEquals("CONNECTED|Villager", last(steve));
        game.tick(10);
        assertEquals("END|Stamina exhausted", last(steve));
        game.tick(40);
        assertEquals("END|Not enough stamina", last(steve));
        assertTrue(drawn().contains("Not enough stamina"));

        set("Steve", "Heroes.Stamina", 100);
        // Each cause is paired by index with the END reason it must produce. After each one, power
        // comes back through Powers.Empathic.Clairvoyance and suppression is cleared, so the
        // still-held key starts a new FOCUS on the next pass.
        Runnable[] causes = {
            () -> set("Steve", "Powers.Clairvoyance", 0),
            () -> set("Steve", "Powers.Suppresed", 1),
            () -> steve.damage(new class_1282("generic", null, null), 1),
            () -> target.moveToWorld(game.server.nether()),
            () -> target.damage(new class_1282("generic", null, null), 100)};
        String[] reasons = {"Clairvoyance unavailable", "Clairvoyance suppressed", "Connection broken by damage",
            "Target crossed dimensions", "Target died"};
        for (int i = 0; i < causes.length; i++) {
            game.tick(2);
            assertTrue(last(steve).startsWith("FOCUS|Villager|"), reasons[i]);
            // The count taken before the cause marks the first message after it, so the END line
            // is found even if more messages follow.
            int before = sent(steve).size();
            causes[i].run();
            game.tick(1);
            assertEquals("END|" + reasons[i], sent(steve).get(before));
            set("Steve", "Powers.Empathic.Clairvoyance", 1);
            set("Steve", "Powers.Suppresed", 0);
            // The target stays in the nether after cause 3. Waiting 1.3 seconds lets the next
            // error through the throttle, and it must be the cross-dimension error before the
            // target is moved back.
            if (i == 3) {
                Thread.sleep(1300);
                game.tick(1);
                assertEquals("ERROR|Cross-dimensional Clairvoyance is not yet stable.", last(steve));
                target.moveToWorld(game.server.overworld());
            }
        }
        assertTrue(drawn().contains("Target died"));
        key(1, false);
        game.tick(2);
    }

    @Test
    void signalCountsDownAfterTheLastHoldAndErrorsAreThrottled() throws Exception {
        class_3222 alex = game.server.join("Alex");
        class_1646 target = villager(40, 20);
        fromClient(alex, "HOLD");
        game.tick(3);
        // Alex has no clairvoyance score yet, so his HOLD gets no reply at all.
        assertEquals(List.of(), sent(alex), "no power: HOLD does nothing");
        set("Alex", "Powers.Intuitive.Clairvoyance", 1);
        fromClient(alex, "HOLD");
        game.tick(1);
        fromClient(alex, "HOLD");
        game.tick(1);
        // Two HOLDs one tick apart with no target produce one ERROR, because the second falls
        // inside the throttle.
        assertEquals(List.of("ERROR|Use Target Search to choose a target, or hold a psychically linked item."), sent(alex));
        // After 1.3 seconds of real time the same error goes out again, giving a second message.
        Thread.sleep(1300);
        fromClient(alex, "HOLD");
        game.tick(1);
        assertEquals(2, sent(alex).size());

        fromClient(alex, "SELECT|" + target.method_5667());
        fromClient(alex, "HOLD");
        game.tick(2);
        // A single HOLD keeps the focus alive for two ticks, and one more tick without a HOLD ends
        // it.
        assertEquals("FOCUS|Villager|5", last(alex), "the signal lasts two ticks after a HOLD");
        game.tick(1);
        assertEquals("END|Released", last(alex));
    }
}
