/*
 * Draws a gold-textured copy of a living entity's model over it, with coverage driven by
 * GoldenTouchClientState.getVisualProgress. When progress is above 0.001, the model is first
 * rendered into a BoundsVertexConsumer to find its vertical range. It is then rendered again
 * through a GoldGrowthVertexConsumer that fades faces by height into the buffer for GOLD_TEXTURE.
 * If no usable range is found, the whole model is drawn once with alpha scaled by progress
 * instead.
 */
package com.obretia.client.render;

import com.obretia.client.GoldenTouchClientState;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_583;

public final class GoldenTouchUniversalFeatureRenderer extends class_3887 {
    private static final class_2960 GOLD_TEXTURE =
        new class_2960("nms", "textures/models/misc_powers/gold_touch_material_64.png");

    /**
     * Passed to GoldGrowthVertexConsumer as the normal offset, the fade band as a fraction of
     * height, and the cap on alpha.
     */
    private static final float SURFACE_OFFSET = 0.0016F;
    private static final float EDGE_FEATHER_FRACTION = 0.115F;
    private static final float MAX_GOLD_OPACITY = 0.74F;

    /**
     * Set once and never reset, so each console message is printed only once.
     */
    private static boolean loggedFirstEntity;
    private static boolean loggedSmoothProgressive;
    private static boolean loggedStageFive;
    private static boolean loggedFallback;

    public GoldenTouchUniversalFeatureRenderer(class_3883 context) {
        super(context);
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
        // Only class_1309 instances carry tracked progress; other entities are skipped.
        if (!(entity instanceof class_1309 living)) return;
        if (poseStack == null || bufferSource == null) return;

        float progress = GoldenTouchClientState.getVisualProgress(living);
        // Near-zero progress is skipped so no empty passes are drawn; values above 1 are capped.
        if (progress <= 0.001F) return;
        progress = progress > 1.0F ? 1.0F : progress;

        if (!loggedFirstEntity) {
            loggedFirstEntity = true;
            System.out.println("[NMS Golden Touch] v337 smooth universal renderer received authoritative visual progress for entity class=" + entity.getClass().getName() + ".");
        }

        class_583 model;
        // A failure while getting the model skips the feature for this frame instead of
        // propagating.
        try {
            model = method_17165();
        } catch (Throwable ignored) {
            return;
        }
        if (model == null) return;

        try {
            class_4588 buffer = bufferSource.getBuffer(class_1921.method_23580(GOLD_TEXTURE));
            if (buffer == null) return;

            // The measuring pass uses the same poseStack as the real pass, so the bounds are in
            // the same space as the vertices being faded.
            BoundsVertexConsumer bounds = new BoundsVertexConsumer();
            model.method_2828(poseStack, bounds, packedLight, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            if (!bounds.valid()) {
                if (!loggedFallback) {
                    loggedFallback = true;
                    System.out.println("[NMS Golden Touch] v337 model-bounds fallback used; full translucent gold coating rendered.");
                }
                // Fallback alpha is 0.74 * progress, so at progress 0.5 the coating is drawn at
                // 0.37.
                model.method_2828(
                    poseStack,
                    buffer,
                    packedLight,
                    0,
                    1.0F,
                    1.0F,
                    1.0F,
                    MAX_GOLD_OPACITY * progress
                );
                return;
            }

            GoldGrowthVertexConsumer progressive = new GoldGrowthVertexConsumer(
                buffer,
                bounds.minY(),
                bounds.maxY(),
                progress,
                SURFACE_OFFSET,
                EDGE_FEATHER_FRACTION,
                MAX_GOLD_OPACITY
            );
            model.method_2828(
                poseStack,
                progressive,
                packedLight,
                0,
                1.0F,
                1.0F,
                1.0F,
                1.0F
            );
            // Required: flushes any vertices left after the last full group of four.
            progressive.finish();

            if (progressive.emittedQuads() > 0 && !loggedSmoothProgressive) {
                loggedSmoothProgressive = true;
                System.out.println("[NMS Golden Touch] v337 complete-quad alpha blending is active; no partial model faces are discarded.");
            }
            if (progress >= 0.985F && !loggedStageFive) {
                loggedStageFive = true;
                System.out.println("[NMS Golden Touch] v337 Stage 5 uses a translucent full native-model gold coating with underlying texture visible.");
            }
        } catch (Throwable ignored) {
            // Rendering failures are swallowed so the rest of the frame continues.
        }
    }
}
