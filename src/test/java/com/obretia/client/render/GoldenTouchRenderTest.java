/*
 * Checks the entity renderers the client builds at start and the gold coating they draw. Render
 * output is captured in a Recorder and split by render layer, so vertex counts per layer show
 * which model parts and features were drawn. GoldenTouchNetworkBridge.sync sets an entity's target
 * frame, and the shown progress catches up over real time, which is why the tests sleep before
 * rendering. The last test drives GoldGrowthVertexConsumer directly with hand-made quads to pin
 * the alpha of each vertex.
 */
package com.obretia.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.obretia.network.GoldenTouchNetworkBridge;

import net.fabricmc.loader.StandInGame;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3885;
import net.minecraft.class_3887;
import net.minecraft.class_4597;
import net.minecraft.class_922;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: the renderers built at client start draw the gold coating, hide the villager hat and drop clothing at stage five. */
class GoldenTouchRenderTest {
    /**
     * These three layers are the keys into the recorder: the gold overlay texture, the villager's
     * base skin and the clothing feature's texture.
     */
    static final class_1921 GOLD = class_1921.method_23580(new class_2960("nms", "textures/models/misc_powers/gold_touch_material_64.png"));
    static final class_1921 VILLAGER = class_1921.entityCutout(new class_2960("minecraft", "textures/entity/villager/villager.png"));
    static final class_1921 CLOTHING = class_1921.entityCutout(class_3885.TEXTURE);
    @TempDir
    static Path worldDir;
    static StandInGame game;
    static class_3218 world;

    @BeforeAll
    static void start() throws Exception {
        game = StandInGame.start(worldDir, "Steve");
        world = game.server.overworld();
    }

    /**
     * Renders one entity through the client's renderer for its type and returns the recorder
     * holding every vertex by layer.
     */
    static class_4597.Recorder render(class_1297 entity) {
        class_4597.Recorder recorder = new class_4597.Recorder();
        game.client.renderEntity(entity, recorder);
        return recorder;
    }

    static long count(List<? extends class_3887<?, ?>> features, Class<?> type) {
        return features.stream().filter(type::isInstance).count();
    }

    @Test
    void livingRenderersCoatTheModelInGoldFromTheFeetUp() throws Exception {
        // The villager renderer must carry one gold feature and the gold-aware clothing feature,
        // with no stock class_3885 feature left.
        NmsVillagerRenderer villagerRenderer = assertInstanceOf(NmsVillagerRenderer.class, game.client.renderer(class_1299.field_6077));
        assertEquals(1, count(villagerRenderer.features(), GoldenTouchUniversalFeatureRenderer.class));
        assertEquals(1, count(villagerRenderer.features(), GoldenTouchVillagerClothingFeature.class));
        assertEquals(0, count(villagerRenderer.features(), class_3885.class));
        for (class_1299<?> type : List.of(class_1299.PLAYER, class_1299.ZOMBIE, class_1299.PIG)) {
            class_922<?, ?> renderer = (class_922<?, ?>) game.client.renderer(type);
            assertEquals(1, count(renderer.features(), GoldenTouchUniversalFeatureRenderer.class), type.path());
        }

        class_1309 zombie = world.spawn(class_1299.ZOMBIE.create(world), 2, 64, 0);
        class_1646 villager = world.spawn(new class_1646(world), 4, 64, 0);
        // Frame 12 of 25 gives the 0.48 progress used below (12 / 25), once 360 ms have let the
        // shown value reach it.
        GoldenTouchNetworkBridge.sync(zombie, 12);
        GoldenTouchNetworkBridge.sync(villager, 12);
        Thread.sleep(360);
        // Zombie box 0..1.95 at progress 0.48: the wave stands at 0.936; the top face lies wholly above it.
        List<class_4597.Vertex> gold = render(zombie).vertices(GOLD);
        assertEquals(20, gold.size());
        for (class_4597.Vertex vertex : gold) {
            assertEquals(vertex.y() < 0.936 ? 189 : 0, vertex.alpha(), "y=" + vertex.y());
        }

        class_4597.Recorder coated = render(villager);
        // Skin and clothing each draw 48 vertices, half of the 96 seen uncoated, because the hat
        // parts are hidden while coated.
        assertEquals(48, coated.vertices(VILLAGER).size(), "body and head only: hat and hat_rim hidden");
        assertEquals(48, coated.vertices(CLOTHING).size());
        assertFalse(coated.vertices(GOLD).isEmpty());

        // Back at frame 0, after 460 ms to fade out, all parts return and no gold is drawn.
        GoldenTouchNetworkBridge.sync(villager, 0);
        Thread.sleep(460);
        class_4597.Recorder plain = render(villager);
        assertEquals(96, plain.vertices(VILLAGER).size(), "hat and hat_rim shown again");
        assertTrue(plain.vertices(GOLD).isEmpty());
    }

    /** Clothing is skipped only once frame 25 is the target and the shown progress has reached 0.985. */
    @Test
    void villagerClothingIsSkippedOnlyAtStageFive() throws Exception {
        class_1646 villager = world.spawn(new class_1646(world), 8, 64, 0);
        // Right after the sync to 25 the shown progress is still below 0.985, so clothing draws.
        // After 360 ms it has reached that value and clothing disappears, and moving the target to
        // 24 restores clothing at once, with no wait.
        GoldenTouchNetworkBridge.sync(villager, 25);
        assertFalse(render(villager).vertices(CLOTHING).isEmpty(), "still fading in");
        Thread.sleep(360);
        assertTrue(render(villager).vertices(CLOTHING).isEmpty());
        GoldenTouchNetworkBridge.sync(villager, 24);
        assertFalse(render(villager).vertices(CLOTHING).isEmpty(), "target left frame 25");
    }

    /** Each vertex's alpha follows the wave's feathered band; a quad with any visible vertex is kept whole. */
    @Test
    void growthWaveCoversBelowFadesInTheBandAndKeepsQuadsWhole() {
        class_4597.Buffer out = new class_4597.Buffer();
        // Y 0..2 at progress 0.5: wave 1.0, band 0.8735..1.1035, midpoint 0.9885.
        GoldGrowthVertexConsumer wave = new GoldGrowthVertexConsumer(out, 0, 2, 0.5F, 0.01F, 0.115F, 0.74F);
        // The first quad mixes vertices above the band with ones below the wave and is kept whole;
        // the second lies wholly above the band and is dropped. The third has two vertices at the
        // band midpoint with half alpha, 94. The trailing pair is flushed by finish and counts as
        // a third quad.
        double[][] quads = {{1.5, 1.5, 0.0, 0.0}, {1.5, 1.5, 1.5, 1.5}, {0.9885, 0.9885, 1.2, 1.2}, {0.5, 0.5}};
        for (double[] quad : quads) {
            for (double y : quad) {
                wave.method_22912(0, y, 0).method_1336(255, 255, 255, 255).method_22914(0, 0, 1);
                wave.method_1344();
            }
        }
        wave.finish();
        List<Integer> alphas = out.vertices().stream().map(class_4597.Vertex::alpha).toList();
        assertEquals(List.of(0, 0, 189, 189, 94, 94, 0, 0, 189, 189), alphas);
        assertEquals(3, wave.emittedQuads());
        assertTrue(out.vertices().stream().allMatch(v -> v.z() == 0.01F));

        class_4597.Buffer full = new class_4597.Buffer();
        // At progress 1.0, even vertices at the top y of 2 get the full alpha of 189.
        GoldGrowthVertexConsumer whole = new GoldGrowthVertexConsumer(full, 0, 2, 1.0F, 0, 0.115F, 0.74F);
        for (int i = 0; i < 4; i++) {
            whole.method_22912(0, 2, 0).method_1336(255, 255, 255, 255);
            whole.method_1344();
        }
        assertEquals(List.of(189, 189, 189, 189), full.vertices().stream().map(class_4597.Vertex::alpha).toList());
    }
}
