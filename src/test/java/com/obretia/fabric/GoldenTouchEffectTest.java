package com.obretia.fabric;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.fabricmc.loader.StandInGame;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: once the loader has run NmsFabric, the status effect registry holds nms:golden_touch_visual. */
class GoldenTouchEffectTest {
    @TempDir
    Path worldDir;

    @Test
    void goldenTouchVisualStandsInTheStatusEffectRegistry() throws Exception {
        // Only the loader's side effect is needed here: start runs the mod's main and then client
        // entrypoints, and does so once per JVM.
        StandInGame.start(worldDir, "Steve");
        Object effect = class_7923.field_41174.get(new class_2960("nms", "golden_touch_visual"));
        assertInstanceOf(GoldenTouchVisualEffect.class, effect);
        // assertSame requires the identical instance, so an equal but separately created effect
        // would fail.
        assertSame(NmsFabric.GOLDEN_TOUCH_VISUAL, effect);
    }
}
