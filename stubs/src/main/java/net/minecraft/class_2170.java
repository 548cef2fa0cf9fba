// Stand-in for Minecraft's CommandManager (class_2170). Every command is recorded in order. It
// runs "scoreboard objectives add" and "scoreboard players set" itself and the commands other
// mods register; any other command (particle, playsound, ...) is only recorded and returns 0.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntBiFunction;

import net.minecraft.server.MinecraftServer;

public final class class_2170 {
    private final MinecraftServer server;
    private final List<String> executed = new ArrayList<>();
    private final Map<String, ToIntBiFunction<class_2168, String[]>> commands = new ConcurrentHashMap<>();

    public class_2170(MinecraftServer server) {
        this.server = server;
    }

    public int method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        executed.add(line);
        String[] args = line.trim().split("\\s+");
        if (args[0].equals("scoreboard")) return scoreboard(args);
        ToIntBiFunction<class_2168, String[]> handler = commands.get(args[0]);
        return handler == null ? 0 : handler.applyAsInt(source, args);
    }

    private int scoreboard(String[] args) {
        class_2995 board = server.method_3845();
        if (args.length == 5 && args[1].equals("objectives") && args[2].equals("add")) {
            return board.addObjective(args[3], args[4]) ? 1 : 0;
        }
        if (args.length == 6 && args[1].equals("players") && args[2].equals("set")) {
            class_266 objective = board.method_1170(args[4]);
            if (objective == null) return 0;
            board.method_1180(args[3], objective).method_1128(Integer.parseInt(args[5]));
            return 1;
        }
        return 0;
    }

    /** Host side: a command registered under its first word, as a mod does. */
    public void register(String literal, ToIntBiFunction<class_2168, String[]> handler) {
        commands.put(literal, handler);
    }

    /** Host side: every command received, in order. */
    public List<String> executed() {
        return executed;
    }
}
