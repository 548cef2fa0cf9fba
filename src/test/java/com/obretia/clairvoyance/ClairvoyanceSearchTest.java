/*
 * Tests the target search from both sides. The client screen is opened by slot 0, by a rising
 * SearchSig or by an OPEN_REQUEST, and the server replies with RESULTS, SELECTED, ERROR or
 * OPEN_SEARCH lines. A RESULTS line holds name,uuid entries joined by semicolons; the client
 * parses them into pendingResults and draws them as rows. The tests share one game, so players who
 * joined in earlier tests are still online.
 */
package com.obretia.clairvoyance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1646;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Job 12: the target search screen, and the search rules it rests on. */
class ClairvoyanceSearchTest extends ClairvoyanceGame {
    @Test
    void slotZeroOrSearchSignalOpensTheScreenAndAClickedResultIsSelected() {
        class_3222 alex = game.server.join("Alex");
        class_1646 villager = villager(5, 5);
        game.client.method_1507(null);
        // Slot 0 is down for one tick and then released, and the screen must still be open
        // afterwards.
        key(0, true);
        game.tick(1);
        key(0, false);
        assertInstanceOf(ClairvoyanceSearchScreen.class, game.client.field_1755);
        // The query "LE" still finds Alex, so name matching does not depend on case.
        search("LE");
        assertEquals("RESULTS|Alex," + alex.method_5667(), last(steve));
        assertTrue(drawn().contains("Alex"));
        clickRow(0);
        assertNull(game.client.field_1755);
        assertEquals("SELECTED|Alex|" + alex.method_5667() + "|search", last(steve));
        assertTrue(drawn().contains("Target selected: Alex"));

        // A rising SearchSig opens it too; a living entity's UUID through the SEARCH button.
        set("Steve", "NMS.Clairvoyance.SearchSig", 1);
        game.tick(1);
        assertInstanceOf(ClairvoyanceSearchScreen.class, game.client.field_1755);
        game.client.type(villager.method_5845());
        // Clicks at x 315, y 107 in the window, the SEARCH button inside the panel, which must
        // send the typed UUID the same way Enter does.
        game.client.click(75 + 330 - 90, 17 + 90);
        game.tick(1);
        assertEquals("RESULTS|Villager," + villager.method_5667(), last(steve));
        clickRow(0);
        assertEquals("SELECTED|Villager|" + villager.method_5667() + "|search", last(steve));
        assertTrue(drawn().contains("Target selected: Villager"));

        // A name keeps its commas: the entry splits at its last comma.
        villager.setName("Old Tom, the Ferryman");
        search(villager.method_5845());
        assertEquals(List.of(new ClairvoyanceClientEntrypoint.SearchResult("Old Tom, the Ferryman", villager.method_5667())),
                ClairvoyanceClientEntrypoint.pendingResults);
    }

    @Test
    void blankUnmatchedAndInvalidRequestsAnswer() {
        game.client.method_1507(null);
        int before = sent(steve).size();
        // A whitespace-only query stays on the client and shows a prompt.
        search("   ");
        assertEquals(before, sent(steve).size(), "a blank query sends nothing");
        assertTrue(drawn().contains("Enter an IGN or UUID first"));
        search("nobody");
        // An unmatched search still gets a RESULTS line, with nothing after the bar.
        assertEquals("RESULTS|", last(steve));
        assertTrue(drawn().contains("No matching target found"));
        // Each pair is a raw client message and the last reply it must produce. Steve's own UUID
        // is refused like an unknown one, and OPEN_REQUEST is answered with OPEN_SEARCH.
        for (String[] exchange : new String[][] {{"SELECT|not-a-uuid", "ERROR|Invalid target identity."},
                {"SELECT|" + UUID.randomUUID(), "ERROR|That UUID is not a currently resolvable living target."},
                {"SELECT|" + steve.method_5667(), "ERROR|That UUID is not a currently resolvable living target."},
                {"OPEN_REQUEST", "OPEN_SEARCH"}}) {
            ClientPlayNetworking.send(CH, PacketByteBufs.create().method_10814(exchange[0]));
            game.tick(1);
            assertEquals(exchange[1], last(steve), exchange[0]);
        }
    }

    @Test
    void searchSignalFiresOncePerRise() {
        class_3222 bob = game.server.join("Bob");
        set("Bob", "NMS.Clairvoyance.SearchSig", 3);
        // SearchSig held at 3 for four ticks fires once; after it drops to 0 and rises to 1 it
        // fires again, for two OPEN_SEARCH in all.
        game.tick(4);
        set("Bob", "NMS.Clairvoyance.SearchSig", 0);
        game.tick(1);
        set("Bob", "NMS.Clairvoyance.SearchSig", 1);
        game.tick(2);
        assertEquals(List.of("OPEN_SEARCH", "OPEN_SEARCH"), sent(bob));
    }

    @Test
    void nameMatchesAreCappedAtEightAndTheScreenDrawsFive() {
        // All nine Zed players match the lower-case "zed", but RESULTS carries only eight entries
        // and the screen draws five rows.
        for (int i = 0; i < 9; i++) game.server.join("Zed" + i);
        game.client.method_1507(null);
        search("zed");
        String[] entries = last(steve).substring("RESULTS|".length()).split(";");
        assertEquals(8, entries.length);
        List<ClairvoyanceClientEntrypoint.SearchResult> parsed = ClairvoyanceClientEntrypoint.pendingResults;
        assertEquals(8, parsed.size());
        // The eighth raw entry equals the parsed name and UUID joined by a comma, so parsing keeps
        // the entries in order.
        assertEquals(entries[7], parsed.get(7).name() + "," + parsed.get(7).uuid());
        assertEquals(5, drawn().stream().filter(t -> t.startsWith("Zed")).count());
    }
}
