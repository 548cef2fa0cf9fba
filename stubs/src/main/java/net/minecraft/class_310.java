// Stand-in for Minecraft's MinecraftClient (class_310): the client connected as one server player,
// with a window size, the current screen and queued tasks. The host's part: start (CLIENT_STARTED,
// then the entity renderers), tick, render a frame, and key, character and click input.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;

public final class class_310 {
    private static class_310 instance;

    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    private final class_3222 player;
    private final int width;
    private final int height;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();

    public class_310(class_3222 player, int width, int height) {
        this.player = player;
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_3222 serverPlayer() {
        return player;
    }

    public void method_1507(class_437 screen) {
        // The old screen is replaced without the removed() call that Minecraft makes on it before
        // switching.
        field_1755 = screen;
        if (screen != null) screen.init(this, width, height);
    }

    public void execute(Runnable task) {
        // Always queued until the next tick() in this stub, unlike Minecraft's executor, which
        // runs a task at once when called on its own thread.
        tasks.add(task);
    }

    /** Every living type gets its registered renderer, else a plain one; each living renderer then takes features. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void start() {
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
        class_5617.class_5618 context = new class_5617.class_5618();
        for (class_1299<?> type : class_1299.LIVING) {
            class_5617<?> factory = EntityRendererRegistry.factoryFor(type);
            class_897<?> renderer = factory != null ? factory.create(context) : new class_922.Plain(context, type);
            renderers.put(type, renderer);
            if (renderer instanceof class_922<?, ?> living) {
                LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(type, living,
                        feature -> ((List) living.field_4738).add(feature), context);
            }
        }
    }

    public class_897<?> renderer(class_1299<?> type) {
        return renderers.get(type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderEntity(class_1297 entity, class_4597 vertexConsumers) {
        ((class_897) renderers.get(entity.method_5864())).render(entity, new class_4587(), vertexConsumers, 0xF000F0);
    }

    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The HUD, then the open screen. */
    public class_332 renderFrame() {
        class_332 context = new class_332(width, height);
        HudRenderCallback.EVENT.invoker().onHudRender(context, 1.0F);
        if (field_1755 != null) field_1755.method_25394(context, 0, 0, 1.0F);
        return context;
    }

    public boolean pressKey(int keyCode) {
        return field_1755 != null && field_1755.method_25404(keyCode, 0, 0);
    }

    public void type(String text) {
        for (char chr : text.toCharArray()) {
            if (field_1755 != null) field_1755.method_25400(chr, 0);
        }
    }

    public boolean click(double x, double y) {
        return field_1755 != null && field_1755.method_25402(x, y, 0);
    }
}
