// Stand-in for Minecraft's VillagerResemblingModel (class_620): a body, and a head holding a hat
// holding a hat rim, in entity space with y up.
package net.minecraft;

public class class_620<T extends class_1297> extends class_583<T> {
    public class_620() {
        super(new class_630(-0.25F, 0.0F, -0.15F, 0.25F, 1.5F, 0.15F)
                .addChild("head", new class_630(-0.25F, 1.5F, -0.25F, 0.25F, 1.95F, 0.25F)
                        .addChild("hat", new class_630(-0.27F, 1.48F, -0.27F, 0.27F, 1.97F, 0.27F)
                                .addChild("hat_rim", new class_630(-0.5F, 1.72F, -0.5F, 0.5F, 1.74F, 0.5F)))));
    }

    public class_630 method_32008() {
        return root;
    }
}
