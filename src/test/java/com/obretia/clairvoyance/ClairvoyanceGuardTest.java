/*
 * Opens a clairvoyance focus for Steve on a villager, then runs the same block and entity actions
 * for Steve and for Alex, who joined without a channel. Each action's result and its effect on the
 * world is compared against per-player expectations. After Steve releases slot 1, his use of the
 * villager is checked to give the result Alex got.
 */
package com.obretia.clairvoyance;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Job 14: while a channel is open its viewer cannot use or attack anything; others can. */
class ClairvoyanceGuardTest extends ClairvoyanceGame {
    @Test
    void anOpenChannelBlocksItsViewersInteractionsOnly() {
        class_3222 alex = game.server.join("Alex");
        class_1646 villager = villager(10, 10);
        class_1309 zombie = game.server.overworld().spawn(class_1299.ZOMBIE.create(game.server.overworld()), 2, 64, 2);
        class_2338 pos = new class_2338(1, 63, 1);
        game.server.overworld().setBlock(pos, new class_2680("minecraft:stone"), null);
        search(villager.method_5845());
        clickRow(0);
        set("Steve", "Powers.Clairvoyance", 1);
        set("Steve", "Heroes.Stamina", 20);
        key(1, true);
        game.tick(2);
        assertTrue(last(steve).startsWith("FOCUS|"));

        for (class_3222 player : new class_3222[] {steve, alex}) {
            // Every use and attack must return field_5814 for Steve and field_5811 for Alex.
            class_1269 expected = player == steve ? class_1269.field_5814 : class_1269.field_5811;
            assertEquals(expected, player.useBlock(pos, class_2350.UP));
            assertEquals(expected, player.useEntity(villager));
            assertEquals(expected, player.attackBlock(pos, class_2350.UP));
            assertEquals(expected, player.attackEntity(zombie, 2));
            // Zombie health stays 20 after Steve's blocked hit of 2 and drops to 18 after Alex's;
            // Steve goes first, so this order matters.
            assertEquals(player == steve ? 20.0F : 18.0F, zombie.method_6032());
            // Steve's break fails and the stone stays; Alex's break succeeds and leaves air, which
            // is why Alex must come second.
            assertEquals(player == alex, player.breakBlock(pos));
            assertEquals(player == steve, !game.server.overworld().method_8320(pos).isAir());
        }
        key(1, false);
        game.tick(2);
        assertEquals("END|Released", last(steve));
        assertEquals(class_1269.field_5811, steve.useEntity(villager));
    }
}
