/*
 * Wraps another feature renderer and suppresses it for class_1646 entities that
 * GoldenTouchClientState.isStageFive reports at stage five; every other call is forwarded
 * unchanged with the same arguments.
 */
package com.obretia.client.render;

import com.obretia.client.GoldenTouchClientState;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public final class GoldenTouchVillagerClothingFeature extends class_3887 {
    private final class_3887 delegate;
    private static boolean loggedSkipped;

    public GoldenTouchVillagerClothingFeature(class_3883 context, class_3887 delegate) {
        super(context);
        this.delegate = delegate;
    }

    @Override
    public void method_4199(
        class_4587 poseStack,
        class_4597 bufferSource,
        int packedLight,
        class_1297 entity,
        float limbSwing,
        float limbSwingAmount,
        float partialTick,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    ) {
        // Other entity types, and class_1646 entities below stage five, always reach the delegate.
        if (entity instanceof class_1646 villager && GoldenTouchClientState.isStageFive(villager)) {
            if (!loggedSkipped) {
                loggedSkipped = true;
                System.out.println("[NMS Golden Touch] v337 clothing wrapper skipped vanilla villager clothing at Stage 5.");
            }
            return;
        }
        delegate.method_4199(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }
}
