/*
 * Runs psychometric readings on one shared server, with each test moving Steve to its own x (0,
 * 100 or 200) so their entities and blocks stay apart. Setting NMS.Clair.RSig opens a channel. The
 * decoded HUD shows a contact status, focus steps up to 100%, then an R reading of whatever Steve
 * faces: an entity, a block, or, when looking straight up, the held item. Each completed reading
 * costs 8 stamina and bumps the reads count; with less than 8 the channel collapses. The last test
 * also calls the post-processor directly on hand-made section lists.
 */
package com.obretia.clairsentience;

import static com.obretia.clairsentience.Clair.hold;
import static com.obretia.clairsentience.Clair.reading;
import static com.obretia.clairsentience.Clair.scores;
import static com.obretia.clairsentience.Clair.set;
import static com.obretia.clairsentience.Clair.since;
import static com.obretia.clairsentience.Clair.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.StandInGame;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6 (psychometric reading) and the channel rules it rests on; each test works in its own area. */
class ClairsentienceReadingTest {
    @TempDir
    static Path worldDir;
    static StandInGame game;
    static MinecraftServer server;
    static class_3218 world;
    static class_3222 steve;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(worldDir, "Steve");
        server = game.server;
        world = server.overworld();
        steve = game.player;
        game.tick(1);
    }

    @Test
    void readingFocusesSpendsStaminaAndSendsTheForensicReadingOfEntityBlockOrHeldItem() {
        steve.method_5814(0.5, 64, 0.5);
        class_1309 zombie = world.spawn(class_1299.ZOMBIE.create(world), 8, 64, 8);
        class_1646 villager = world.spawn(new class_1646(world), 0.5, 64, 2.5);
        // A 5-point hit on a 20 HP villager gives the 15.0/20.0 shown, with the zombie as attacker
        // and the source id shown as Mob Attack.
        villager.damage(new class_1282("minecraft:mob_attack", zombie, zombie), 5);
        set(server, "Steve", "Heroes.Stamina", 30);
        int reads = scores(server, "Steve", "NMS.Clair.Reads").get(0);
        steve.setMainHand(class_1799.empty());
        steve.setRotation(0, 0);
        List<String> hud = hold(server, steve, "NMS.Clair.RSig", 20);
        assertEquals("S|PSYCHOMETRIC READING|Establish contact|0", hud.get(0));
        // The focus goes up in five steps of 20%, each status carrying the same number as its
        // progress field.
        for (int k = 1; k <= 5; k++) assertEquals("S|PSYCHOMETRIC READING|Focus " + 20 * k + "%|" + 20 * k, hud.get(k));
        assertEquals(List.of("SUBJECT", "Villager", "Condition: Stable - 15.0/20.0 HP", "LAST INJURY",
                "moments ago - attacker: Zombie - Mob Attack"), reading(hud));
        // A reading costs 8: stamina goes from 30 to 22 and the reads count goes up by one.
        assertEquals(List.of(22, reads + 1), scores(server, "Steve", "Heroes.Stamina", "NMS.Clair.Reads"));
        List<String> commands = server.method_3734().executed();
        // The executed commands include a dust particle run at Steve, and the chime sound is the
        // last command of the reading.
        assertTrue(commands.stream().anyMatch(c -> c.startsWith("execute as Steve at @s run particle minecraft:dust")));
        assertTrue(commands.get(commands.size() - 1).contains("playsound minecraft:block.amethyst_block.chime"));

        // Behind him: a chest he placed from his hand and opened, whose contents then changed.
        class_2338 floor = new class_2338(0, 64, -2);
        class_2338 chestPos = new class_2338(0, 65, -2);
        world.setBlock(floor, new class_2680("minecraft:stone"), null);
        steve.setMainHand(new class_1799("minecraft:chest", 64, 64, 0, "minecraft:chest"));
        // Placing from the hand onto the stone puts the chest at 0, 65, −2 and records Steve as
        // its placer; the two ticks let that placement be seen.
        steve.useBlock(floor, class_2350.UP);
        game.tick(2);
        class_2586.Container chest = new class_2586.Container(27);
        chest.setStack(0, new class_1799("minecraft:bread", 5));
        world.setBlock(chestPos, new class_2680("minecraft:chest"), chest);
        steve.setMainHand(class_1799.empty());
        steve.useBlock(chestPos, class_2350.SOUTH);
        // Added after Steve opened the chest, so the trace lists the apple but not the bread that
        // was already inside.
        chest.setStack(1, new class_1799("minecraft:apple", 2));
        // Yaw 180 turns Steve to face −z, where the chest stands.
        steve.setRotation(180, 0);
        assertEquals(List.of("BLOCK", "Chest", "ORIGIN", "Placed by: Steve - moments ago", "CONTACT TRACE", "Steve - moments ago",
                "CONTAINER TRACE", "Added Apple x2 - moments ago"), reading(hold(server, steve, "NMS.Clair.RSig", 20)));

        // Nothing in view (looking up): the held sword (its owners and uses: ClairsentienceHistoryTest).
        class_1799 sword = new class_1799("minecraft:diamond_sword", 1, 1, 250, null);
        // With 250 as the fourth constructor value, a damage of 50 reads as (250 − 50) / 250 = 80%
        // durability.
        sword.setDamage(50);
        steve.setMainHand(sword);
        steve.setRotation(0, -90);
        assertEquals(List.of("OBJECT", "Diamond Sword", "Condition: 80% durability", "ORIGIN", "First trace: moments ago"),
                reading(hold(server, steve, "NMS.Clair.RSig", 20)));
        // Two more readings at 8 each: 22 − 16 = 6, and three readings so far in this test.
        assertEquals(List.of(6, reads + 3), scores(server, "Steve", "Heroes.Stamina", "NMS.Clair.Reads"));

        // Stamina 6 is short of 8: the reading collapses and nothing is spent.
        int commandCount = commands.size();
        // Stamina 6 is below the cost of 8, so a status with progress −1 arrives instead of a
        // reading.
        hud = hold(server, steve, "NMS.Clair.RSig", 20);
        assertTrue(hud.contains("S|PSYCHOMETRIC READING|Reading collapsed — insufficient stamina|-1"), hud.toString());
        assertEquals(List.of(), reading(hud));
        assertEquals(List.of(6, reads + 3), scores(server, "Steve", "Heroes.Stamina", "NMS.Clair.Reads"));
        assertTrue(commands.subList(commandCount, commands.size()).stream().noneMatch(c -> c.contains("playsound")));
    }

    @Test
    void signalsCountDownAndFocusRestartsOnANewTargetAndCompletesOncePerActivation() {
        steve.method_5814(100.5, 64, 0.5);
        steve.setMainHand(class_1799.empty());
        steve.setRotation(0, 0);
        world.spawn(new class_1646(world), 100.5, 64, 2.5);
        world.setBlock(new class_2338(100, 65, -2), new class_2680("minecraft:stone"), null);
        set(server, "Steve", "Heroes.Stamina", 8);
        // The Hold score before this test's readings, so the added cost can be checked later.
        int hold = scores(server, "Steve", "Heroes.Stamina.Hold").get(0);

        // A signal of 3 holds the channel for exactly 3 ticks and never goes below 0.
        set(server, "Steve", "NMS.Clair.RSig", 3);
        String[] channel = {"NMS.Clair.RSig", "NMS.Clair.Active", "NMS.Clair.Mode"};
        ticks(server, 1);
        assertEquals(List.of(2, 1, 1), scores(server, "Steve", channel));
        ticks(server, 2);
        // RSig has reached 0 and stays there, yet the channel is still open for this tick; it
        // closes on the next.
        assertEquals(List.of(0, 1, 1), scores(server, "Steve", channel));
        ticks(server, 1);
        assertEquals(List.of(0, 0, 0), scores(server, "Steve", channel));

        // 12 ticks on the villager, then a turn to the block: focus starts again from 0.
        set(server, "Steve", "NMS.Clair.RSig", 60);
        ticks(server, 12);
        // Twelve ticks are short of the 20 a reading needs, so turning to the block behind
        // restarts the focus.
        steve.setRotation(180, 0);
        int from = steve.texts(ClairsentienceHudNetwork.CHANNEL).size();
        // Nineteen ticks on the block give the first 20% step but no reading; the twentieth tick
        // completes it.
        ticks(server, 19);
        assertEquals("S|PSYCHOMETRIC READING|Focus 20%|20", since(steve, from).get(0));
        assertEquals(List.of(), reading(since(steve, from)));
        ticks(server, 1);
        assertEquals(List.of("BLOCK", "Stone", "No significant block history recorded."), reading(since(steve, from)));
        // An exact balance pays: 8 - 8 = 0; LastCost and Hold take the cost.
        assertEquals(List.of(0, 8, hold + 8), scores(server, "Steve", "Heroes.Stamina", "Heroes.Stamina.LastCost", "Heroes.Stamina.Hold"));
        // The completed channel stays silent while the signal lasts.
        int sent = steve.texts(ClairsentienceHudNetwork.CHANNEL).size();
        // RSig still has 60 − 32 = 28 ticks left, and 20 of them pass without a packet, since each
        // activation completes only once.
        ticks(server, 20);
        assertEquals(sent, steve.texts(ClairsentienceHudNetwork.CHANNEL).size());
        set(server, "Steve", "NMS.Clair.RSig", 0);
        // Closing the channel keeps it from running into the next test.
        ticks(server, 1);
    }

    @Test
    void powerResidueIsSplitIntoPowerUsedByAndWhenAndImpressionIsDropped() {
        steve.method_5814(200.5, 64, 0.5);
        steve.setMainHand(class_1799.empty());
        steve.setRotation(0, 0);
        set(server, "Steve", "Heroes.Stamina", 40);
        class_1309 zombie = world.spawn(class_1299.ZOMBIE.create(world), 208, 64, 8);
        class_1646 villager = world.spawn(new class_1646(world), 200.5, 64, 2.5);
        // A hit with the source nms:fire_cast gives both the LAST INJURY line and a POWER RESIDUE
        // section naming Fire Cast, the zombie and the time.
        villager.damage(new class_1282("nms:fire_cast", zombie, zombie), 5);
        assertEquals(List.of("SUBJECT", "Villager", "Condition: Stable - 15.0/20.0 HP", "LAST INJURY", "moments ago - attacker: Zombie - Fire Cast",
                "POWER RESIDUE", "Power: Fire Cast", "Used by: Zombie", "When: moments ago"), reading(hold(server, steve, "NMS.Clair.RSig", 20)));
        // The ground where the villager was hit keeps the residue of the cast.
        villager.method_5814(230, 64, 30);
        world.setBlock(new class_2338(200, 63, 3), new class_2680("minecraft:grass_block"), null);
        steve.setRotation(0, 30);
        assertEquals(List.of("BLOCK", "Grass Block", "POWER RESIDUE", "Power: Fire Cast", "Used by: Zombie", "When: moments ago"),
                reading(hold(server, steve, "NMS.Clair.RSig", 20)));

        // Sections: IMPRESSION goes up to the next header; a residue with nothing to show goes whole.
        assertEquals(List.of("OBJECT", "Orb", "POWER RESIDUE", "Power: Telekinesis", "Used by: Mira", "When: 1m ago"),
                ClairsentienceV354PostProcessor.processItem(List.of("OBJECT", "Orb", "IMPRESSION", "Strong - 80%", "POWER RESIDUE",
                        "Telekinesis - source Mira - 1m ago")));
        // The residue line here is removed together with its header, while the VIOLENT ECHO
        // section after it is kept unchanged.
        assertEquals(List.of("SUBJECT", "Mira", "VIOLENT ECHO", "Death association: Bob - 1m ago"),
                ClairsentienceV354PostProcessor.processEntity(List.of("SUBJECT", "Mira", "POWER RESIDUE", "Used: Telekinesis on Bob - 1m ago",
                        "VIOLENT ECHO", "Death association: Bob - 1m ago")));
        // A residue header with no line after it is dropped, leaving the block's name.
        assertEquals(List.of("BLOCK", "Stone"), ClairsentienceV354PostProcessor.processBlock(List.of("BLOCK", "Stone", "POWER RESIDUE")));
    }
}
