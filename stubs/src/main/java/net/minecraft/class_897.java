// Stand-in for Minecraft's EntityRenderer (class_897).
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected class_897(class_5617.class_5618 context) {
    }

    public abstract class_2960 method_4151(T entity);

    /**
     * Takes no yaw or tickDelta, unlike the game's render.
     */
    public abstract void render(T entity, class_4587 matrices, class_4597 vertexConsumers, int light);
}
