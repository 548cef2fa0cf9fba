/*
 * The common entry point. On initialization it registers the single GoldenTouchVisualEffect
 * instance under nms:golden_touch_visual in class_7923.field_41174, then starts the gold
 * transmutation id migration.
 */
package com.obretia.fabric;

import com.obretia.migration.GoldTransmutationIdMigration;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1291;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class NmsFabric implements ModInitializer {
    public static final class_2960 GOLDEN_TOUCH_VISUAL_ID = new class_2960("nms", "golden_touch_visual");
    /**
     * The instance is created at class initialization, so it already exists when onInitialize
     * registers it under the id above.
     */
    public static final class_1291 GOLDEN_TOUCH_VISUAL = new GoldenTouchVisualEffect();

    @Override
    public void onInitialize() {
        class_2378.method_10230(class_7923.field_41174, GOLDEN_TOUCH_VISUAL_ID, GOLDEN_TOUCH_VISUAL);
        System.out.println("[NMS Native] Fabric Java core initialized.");
        System.out.println("[NMS Golden Touch] Registered native effect nms:golden_touch_visual.");
        // register() ignores repeat calls, so initializing twice does not add a second tick
        // listener.
        GoldTransmutationIdMigration.register();
    }
}
