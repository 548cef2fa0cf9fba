// Stand-in for Minecraft's ScoreboardObjective (class_266).
package net.minecraft;

public final class class_266 {
    private final String name;

    public class_266(String name) {
        this.name = name;
    }
}
