// Stand-in for Minecraft's PlayerManager (class_3324): the online players.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public List<class_3222> method_14571() {
        return players;
    }

    /**
     * Names match case-sensitively here, while the game's lookup ignores case.
     */
    public class_3222 player(String name) {
        for (class_3222 player : players) {
            if (player.method_5820().equals(name)) return player;
        }
        return null;
    }
}
