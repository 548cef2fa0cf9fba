/*
 * An effect type that passes field_18273 and the gold color 0xF6D03E to its parent. NmsFabric
 * registers one instance of it.
 */
package com.obretia.fabric;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

public final class GoldenTouchVisualEffect extends class_1291 {
    private static final int GOLD_COLOR = 0xF6D03E;

    public GoldenTouchVisualEffect() {
        super(class_4081.field_18273, GOLD_COLOR);
    }
}
