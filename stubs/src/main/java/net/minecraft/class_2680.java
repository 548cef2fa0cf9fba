// Stand-in for Minecraft's BlockState (class_2680): a block id.
package net.minecraft;

public final class class_2680 {
    public static final class_2680 AIR = new class_2680("minecraft:air");

    private final String blockId;

    public class_2680(String blockId) {
        this.blockId = blockId;
    }

    public boolean isAir() {
        // Minecraft's cave and void air would not count here.
        return "minecraft:air".equals(blockId);
    }

    @Override public String toString() {
        return "Block{" + blockId + "}";
    }
}
