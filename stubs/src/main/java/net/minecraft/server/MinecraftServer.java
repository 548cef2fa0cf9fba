// Stand-in for Minecraft's MinecraftServer: a save directory, an overworld and a nether, the
// online players, the scoreboard and command manager, and a tick loop that runs queued tasks and
// then fires END_SERVER_TICK.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

public class MinecraftServer {
    private final Path saveDir;
    private final List<class_3218> worlds;
    private final class_3324 playerManager = new class_3324();
    private final class_2995 scoreboard = new class_2995();
    private final class_2170 commandManager = new class_2170(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int ticks;

    public MinecraftServer(Path saveDir) {
        this.saveDir = saveDir;
        this.worlds = List.of(new class_3218(this, new class_2960("minecraft", "overworld")),
                new class_3218(this, new class_2960("minecraft", "the_nether")));
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public int method_3780() {
        return ticks;
    }

    public class_2995 method_3845() {
        return scoreboard;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_2168 method_3739() {
        return new class_2168(this, false);
    }

    public Path method_27050(class_5218 savePath) {
        return saveDir.resolve(savePath.relativePath()).normalize();
    }

    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_3218 overworld() {
        return worlds.get(0);
    }

    public class_3218 nether() {
        return worlds.get(1);
    }

    /** A player joins the overworld at 0, 64, 0. */
    public class_3222 join(String name) {
        class_3222 player = overworld().spawn(new class_3222(overworld(), name), 0.0D, 64.0D, 0.0D);
        playerManager.method_14571().add(player);
        return player;
    }

    public void leave(class_3222 player) {
        playerManager.method_14571().remove(player);
        player.method_37908().remove(player);
    }

    /**
     * Only END_SERVER_TICK fires here; unlike the game, START_SERVER_TICK never fires and no world
     * or player is ticked.
     */
    public void tick() {
        ticks++;
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
