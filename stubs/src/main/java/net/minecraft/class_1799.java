// Stand-in for Minecraft's ItemStack (class_1799): an item id, count, durability, NBT, and the
// block it places, if any.
package net.minecraft;

public final class class_1799 {
    private final String itemId;
    private int count;
    private final int maxCount;
    private final int maxDamage;
    private int damage;
    private final String placedBlockId;
    private class_2487 nbt;

    /** A stack of a plain item that stacks to 64. */
    public class_1799(String itemId, int count) {
        this(itemId, count, 64, 0, null);
    }

    public class_1799(String itemId, int count, int maxCount, int maxDamage, String placedBlockId) {
        this.itemId = itemId;
        this.count = count;
        this.maxCount = maxCount;
        this.maxDamage = maxDamage;
        this.placedBlockId = placedBlockId;
    }

    public static class_1799 empty() {
        // A fresh stack comes back on each call here, unlike Minecraft's single shared
        // ItemStack.EMPTY.
        return new class_1799("minecraft:air", 0);
    }

    public boolean method_7960() {
        return count <= 0 || "minecraft:air".equals(itemId);
    }

    public int method_7914() {
        return maxCount;
    }

    public int method_7947() {
        return count;
    }

    public int method_7936() {
        return maxDamage;
    }

    public int method_7919() {
        return damage;
    }

    public void setDamage(int damage) {
        // Negative damage is stored as given in this stub, unlike Minecraft, which clamps it at
        // zero.
        this.damage = damage;
    }

    public void decrement(int amount) {
        count -= amount;
    }

    public String placedBlockId() {
        return placedBlockId;
    }

    /** The path of the id, words capitalised: "minecraft:diamond_sword" reads "Diamond Sword". */
    public class_2561 method_7964() {
        StringBuilder name = new StringBuilder();
        for (String word : itemId.substring(itemId.indexOf(':') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_30163(name.toString());
    }

    public class_2487 method_7969() {
        return nbt;
    }

    public class_2487 method_7948() {
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }

    @Override public String toString() {
        return count + " " + itemId.substring(itemId.indexOf(':') + 1);
    }
}
