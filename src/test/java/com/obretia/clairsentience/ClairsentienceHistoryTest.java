package com.obretia.clairsentience;

import static com.obretia.clairsentience.Clair.hold;
import static com.obretia.clairsentience.Clair.reading;
import static com.obretia.clairsentience.Clair.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.StandInGame;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: what Alex does through the host's actions shows up when Steve reads blocks, entities and items later. */
class ClairsentienceHistoryTest {
    @TempDir
    Path worldDir;

    @Test
    void hostActionsReachTheHooksAndShowInLaterReadings() throws Exception {
        StandInGame game = StandInGame.start(worldDir, "Steve");
        MinecraftServer server = game.server;
        class_3218 world = server.overworld();
        class_3222 steve = game.player;
        class_3222 alex = server.join("Alex");
        alex.method_5814(10.5, 64, 10.5);
        steve.method_5814(0.5, 64, 0.5);
        game.tick(1);
        set(server, "Steve", "Heroes.Stamina", 48);

        // Alex places planks from his hand; two ticks later the placement is seen. Alex, then Steve, use the block.
        world.setBlock(new class_2338(0, 64, 3), new class_2680("minecraft:stone"), null);
        class_1799 planks = new class_1799("minecraft:oak_planks", 64, 64, 0, "minecraft:oak_planks");
        alex.setMainHand(planks);
        alex.useBlock(new class_2338(0, 64, 3), class_2350.UP);
        game.tick(2);
        alex.setMainHand(class_1799.empty());
        alex.useBlock(new class_2338(0, 65, 3), class_2350.NORTH);
        steve.useBlock(new class_2338(0, 65, 3), class_2350.NORTH);
        steve.setRotation(0, 0);
        assertEquals(List.of("BLOCK", "Oak Planks", "ORIGIN", "Placed by: Alex - moments ago", "CONTACT TRACE",
                "Steve - moments ago | Alex - moments ago"), reading(hold(server, steve, "NMS.Clair.RSig", 20)));
        // Alex breaks the planks and places new ones there: the reading carries the break.
        alex.breakBlock(new class_2338(0, 65, 3));
        alex.setMainHand(planks);
        alex.useBlock(new class_2338(0, 64, 3), class_2350.UP);
        game.tick(2);
        assertEquals(List.of("ORIGIN", "Placed by: Alex - moments ago", "Break residue: Alex - moments ago"),
                reading(hold(server, steve, "NMS.Clair.RSig", 20)).subList(2, 5));

        // Alex, holding a sword, uses a villager, hits it, and kills a pig.
        class_1799 sword = new class_1799("minecraft:diamond_sword", 1, 1, 250, null);
        alex.setMainHand(sword);
        game.tick(1);
        class_1646 villager = world.spawn(new class_1646(world), 0.5, 64, -2.5);
        alex.useEntity(villager);
        alex.attackEntity(villager, 3);
        alex.attackEntity(world.spawn(class_1299.PIG.create(world), 10, 64, 20), 20);
        steve.setRotation(180, 0);
        assertEquals(List.of("SUBJECT", "Villager", "Condition: Stable - 17.0/20.0 HP", "LAST INJURY", "moments ago - attacker: Alex - Player",
                "RECENT ECHO", "Contact: Alex - moments ago"), reading(hold(server, steve, "NMS.Clair.RSig", 20)));
        alex.method_5814(-1.5, 64, 0.5);
        steve.setRotation(90, 0);
        assertEquals(List.of("SUBJECT", "Alex", "Condition: Healthy - 20.0/20.0 HP", "RECENT ECHO", "Killed: Pig - moments ago",
                "Attacked: Pig - moments ago", "VIOLENT ECHO", "Death association: Pig - moments ago", "Cause: Player"),
                reading(hold(server, steve, "NMS.Clair.RSig", 20)));

        // The sword passes through Mira to Steve, who reads it with nothing in view.
        alex.setMainHand(class_1799.empty());
        class_3222 mira = server.join("Mira");
        mira.setMainHand(sword);
        game.tick(1);
        mira.setMainHand(class_1799.empty());
        steve.setMainHand(sword);
        game.tick(1);
        steve.setRotation(0, -90);
        List<String> item = reading(hold(server, steve, "NMS.Clair.RSig", 20));
        assertEquals(List.of("OBJECT", "Diamond Sword", "Condition: 100% durability", "ORIGIN", "First trace: moments ago", "OWNERSHIP TRACE",
                "Previous holders: Alex > Mira"), item.subList(0, 7));
        assertEquals(List.of("RECENT USE", "moments ago - by Alex - target: Pig", "VIOLENT ECHO", "Deaths associated: 1", "Latest: Pig - moments ago"),
                item.subList(7, item.size()));
        // A stack that holds more than one is not traced.
        steve.setMainHand(planks);
        assertEquals(List.of("OBJECT", "Oak Planks", "No significant recorded history."), reading(hold(server, steve, "NMS.Clair.RSig", 20)));
    }
}
