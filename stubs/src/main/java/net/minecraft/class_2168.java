// Stand-in for Minecraft's ServerCommandSource (class_2168).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public final class class_2168 {
    private final MinecraftServer server;
    /**
     * Never read in this stub, unlike Minecraft, where it mutes feedback.
     */
    private final boolean silent;

    public class_2168(MinecraftServer server, boolean silent) {
        this.server = server;
        this.silent = silent;
    }

    public class_2168 method_9217() {
        return new class_2168(server, true);
    }

    public MinecraftServer server() {
        return server;
    }
}
