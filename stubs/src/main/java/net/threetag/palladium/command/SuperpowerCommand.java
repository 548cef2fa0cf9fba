// Stand-in for Palladium's superpower command: "superpower add <power id> <player>" records the
// grant on that online player and returns 1, or 0 for an unknown player.
package net.threetag.palladium.command;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

public final class SuperpowerCommand {
    private static final Map<UUID, Set<String>> GRANTED = new ConcurrentHashMap<>();

    private SuperpowerCommand() {
    }

    public static void register(class_2170 commands) {
        commands.register("superpower", SuperpowerCommand::run);
    }

    private static int run(class_2168 source, String[] args) {
        if (args.length != 4 || !args[1].equals("add")) return 0;
        class_3222 player = source.server().method_3760().player(args[3]);
        if (player == null) return 0;
        GRANTED.computeIfAbsent(player.method_5667(), id -> new LinkedHashSet<>()).add(args[2]);
        return 1;
    }

    public static Set<String> powers(class_3222 player) {
        return GRANTED.getOrDefault(player.method_5667(), Set.of());
    }
}
