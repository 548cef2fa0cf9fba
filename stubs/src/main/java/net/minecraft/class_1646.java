// Stand-in for Minecraft's VillagerEntity (class_1646).
package net.minecraft;

public class class_1646 extends class_1309 {
    public class_1646(class_1937 world) {
        super(class_1299.field_6077, world);
    }
}
