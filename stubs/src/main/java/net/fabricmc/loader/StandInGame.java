// The stand-in's launcher: loads the mod, makes an integrated server on a world directory with one
// local player joined (Palladium's command registered beside it), starts the client connected as
// that player, and ticks both.
package net.fabricmc.loader;

import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.threetag.palladium.command.SuperpowerCommand;

public final class StandInGame {
    public final MinecraftServer server;
    public final class_3222 player;
    public final class_310 client;

    private StandInGame(MinecraftServer server, class_3222 player, class_310 client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    public static StandInGame start(Path worldDir, String playerName) throws Exception {
        StandInLoader.load();
        MinecraftServer server = newServer(worldDir);
        class_3222 player = server.join(playerName);
        class_310 client = new class_310(player, 480, 270);
        client.start();
        return new StandInGame(server, player, client);
    }

    /** A server on a world directory, with Palladium's command. */
    public static MinecraftServer newServer(Path worldDir) {
        MinecraftServer server = new MinecraftServer(worldDir);
        SuperpowerCommand.register(server.method_3734());
        return server;
    }

    /** One game tick: the server's, then the client's. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            client.tick();
        }
    }

    public static void main(String[] args) throws Exception {
        Path worldDir = Path.of(args.length > 0 ? args[0] : "run/world");
        StandInGame game = start(worldDir, "Player");
        System.out.println("[Stand-in] Integrated server on " + worldDir.toAbsolutePath() + "; " + game.player.method_5820() + " joined.");
        game.tick(100);
        Path frame = worldDir.resolveSibling("hud.png");
        game.client.renderFrame().writePng(frame);
        System.out.println("[Stand-in] Ran " + game.server.method_3780() + " ticks; HUD frame written to " + frame + ". Stopped.");
    }
}
