// Stand-in for Minecraft's VillagerClothingFeatureRenderer (class_3885): draws the model again in
// the clothing texture.
package net.minecraft;

public class class_3885<T extends class_1309, M extends class_583<T>> extends class_3887<T, M> {
    /**
     * Always the farmer texture, whereas the game picks by villager type and profession.
     */
    public static final class_2960 TEXTURE = new class_2960("minecraft", "textures/entity/villager/profession/farmer.png");

    public class_3885(class_3883<T, M> context) {
        super(context);
    }

    @Override public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle,
                                      float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        method_17165().method_2828(matrices, vertexConsumers.getBuffer(class_1921.entityCutout(TEXTURE)), light, class_922.OVERLAY,
                1.0F, 1.0F, 1.0F, 1.0F);
    }
}
