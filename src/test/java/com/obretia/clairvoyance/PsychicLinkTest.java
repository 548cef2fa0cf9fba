/*
 * Checks the psychic link kept in an item's NBT. A finished reading writes the target's UUID under
 * NMSPsychicLinkUUID, and holding that item makes a selection come from the link instead of the
 * search screen. The second test passes one stick between six players and reads the previous-owner
 * lists kept in its NBT. A reading by the current holder then links to the newest previous owner,
 * even after that player has left.
 */
package com.obretia.clairvoyance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Job 15: an item held through a reading is linked to its target, and the link picks the target. */
class PsychicLinkTest extends ClairvoyanceGame {
    @Test
    void aReadingLinksTheHeldItemAndTheLinkSelectsAndConnects() {
        class_1646 villager = villager(0, 2);
        String id = villager.method_5845();
        class_1799 sword = new class_1799("minecraft:diamond_sword", 1, 1, 250, null);
        steve.setMainHand(sword);
        set("Steve", "Heroes.Stamina", 30);
        set("Steve", "Powers.Clairvoyance", 1);
        // RSig is set to 2 again on each of 22 ticks, and exactly one reading must be counted in
        // NMS.Clair.Reads.
        for (int i = 0; i < 22; i++) {
            set("Steve", "NMS.Clair.RSig", 2);
            game.tick(1);
        }
        assertEquals(1, score("Steve", "NMS.Clair.Reads"));
        // The link reply carries the name, the UUID and the entity type key.
        assertEquals("LINKED|Villager|" + id + "|entity.minecraft.villager", last(steve));
        assertEquals(id, sword.method_7969().method_10558("NMSPsychicLinkUUID"));
        assertTrue(drawn().contains("Psychic link established: Villager"));

        set("Steve", "NMS.Clairvoyance.SearchSig", 1);
        game.tick(1);
        assertEquals("SELECTED|Villager|" + id + "|linked_item", last(steve));
        assertNull(game.client.field_1755);
        ClientPlayNetworking.send(CH, PacketByteBufs.create().method_10814("OPEN_REQUEST"));
        game.tick(1);
        assertEquals("SELECTED|Villager|" + id + "|linked_item", last(steve));

        key(1, true);
        // After 41 ticks of holding slot 1, the linked target is CONNECTED the same way a searched
        // target is.
        game.tick(41);
        assertEquals("CONNECTED|Villager", last(steve));
        assertSame(villager, steve.cameraEntity());
        key(1, false);
        game.tick(2);
    }

    @Test
    void holderListsKeepTheLastFourOthersAndALinkFallsBackToTheNewest() {
        List<class_3222> players = new ArrayList<>();
        for (String name : List.of("Ann", "Ben", "Cal", "Dee", "Eve", "Fay")) {
            class_3222 p = game.server.join(name);
            p.method_5814(50 + 10 * players.size(), 64, 50);
            players.add(p);
        }
        class_1799 staff = new class_1799("minecraft:stick", 1, 1, 0, null);
        class_2487 nbt = staff.method_7948();
        class_3222 holder = null;
        // The stick passes to Ann, Ben, Ann, Cal, Dee, Eve and Fay in turn. The previous holder's
        // hand is emptied first, and one tick follows each hand-over so every hold is seen.
        for (int i : new int[] {0, 1, 0, 2, 3, 4, 5}) {
            if (holder != null) holder.setMainHand(class_1799.empty());
            holder = players.get(i);
            holder.setMainHand(staff);
            game.tick(1);
        }
        // Ann, held again, moves to the newest end; Ben falls past the cap of four; Fay holds it.
        List<String> expected = new ArrayList<>();
        // Indexes 0, 2, 3 and 4 are Ann, Cal, Dee and Eve, oldest to newest.
        for (int i : new int[] {0, 2, 3, 4}) expected.add(players.get(i).method_5845());
        assertEquals(String.join(",", expected), nbt.method_10558("NMSPsychPreviousOwnerUUIDs"));
        assertFalse(nbt.method_10558("NMSPsychPreviousOwners").contains("Fay"), nbt.toString());

        // Eve, the newest other holder, is gone: the link keeps her UUID and her recorded name.
        game.server.leave(players.get(4));
        set("Fay", "NMS.Clair.Reads", 1);
        game.tick(1);
        // The type field is "unknown" because Eve has left, while expected.get(3), her UUID, is
        // still linked.
        assertEquals("LINKED|Eve|" + expected.get(3) + "|unknown", last(players.get(5)));
        assertEquals(expected.get(3), nbt.method_10558("NMSPsychicLinkUUID"));
    }
}
