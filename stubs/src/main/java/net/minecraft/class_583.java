// Stand-in for Minecraft's EntityModel (class_583): renders its root part.
package net.minecraft;

public class class_583<T extends class_1297> {
    protected final class_630 root;

    public class_583(class_630 root) {
        this.root = root;
    }

    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        root.render(matrices, vertices, light, overlay, red, green, blue, alpha);
    }
}
