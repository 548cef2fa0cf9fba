// Stand-in for Minecraft's ScoreboardObjective (class_266).
package net.minecraft;

public final class class_266 {
    private final String name;
    private final String criterion;

    public class_266(String name, String criterion) {
        this.name = name;
        this.criterion = criterion;
    }

    public String name() {
        return name;
    }

    public String criterion() {
        return criterion;
    }
}
