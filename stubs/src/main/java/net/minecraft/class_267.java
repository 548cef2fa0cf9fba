// Stand-in for Minecraft's ScoreboardPlayerScore (class_267).
package net.minecraft;

public final class class_267 {
    private int score;

    public int method_1126() {
        return score;
    }

    /**
     * Notifies no scoreboard here, unlike Minecraft.
     */
    public void method_1128(int score) {
        this.score = score;
    }
}
