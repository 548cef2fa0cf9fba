/*
 * The client entry point, which wires up Golden Touch networking and rendering. It starts the
 * frame packet receiver. It registers a callback that adds a GoldenTouchUniversalFeatureRenderer
 * to each living-entity renderer except the field_6077 type. It registers NmsVillagerRenderer for
 * field_6077, and that renderer adds the same layer itself. The villager factory is registered
 * once at client init and again once the client has started. universalAttached counts successful
 * attachments and is reported in the started log.
 */
package com.obretia.fabric;

import com.obretia.client.render.GoldenTouchUniversalFeatureRenderer;
import com.obretia.client.render.NmsVillagerRenderer;
import com.obretia.network.GoldenTouchNetworkClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_1299;
import net.minecraft.class_5617;
import net.minecraft.class_922;

public final class NmsFabricClient implements ClientModInitializer {
    /**
     * This is incremented for each renderer that accepted the layer. It is read only for logging.
     */
    private static int universalAttached;

    private static void registerVillagerRenderer(String source) {
        // Registers the constructor reference as the renderer factory for field_6077. The factory
        // receives the class_5617.class_5618 context that NmsVillagerRenderer passes to its
        // parent.
        EntityRendererRegistry.register(class_1299.field_6077, NmsVillagerRenderer::new);
        System.out.println("[NMS Golden Touch] v337 DIRECT villager renderer registered (" + source + ").");
    }

    private static void registerUniversalLivingRenderer() {
        // The callback runs once per living-entity renderer and receives that renderer's entity
        // type, renderer, helper and context.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                new LivingEntityFeatureRendererRegistrationCallback() {
                    @Override
                    public void registerRenderers(
                            class_1299<?> entityType,
                            class_922<?, ?> renderer,
                            RegistrationHelper helper,
                            class_5617.class_5618 context
                    ) {
                        // Villagers already carry the feature through NmsVillagerRenderer.
                        if (entityType == class_1299.field_6077) {
                            return;
                        }
                        try {
                            // A failed register lands in the catch, so one renderer cannot stop
                            // the others.
                            helper.register(new GoldenTouchUniversalFeatureRenderer(renderer));
                            universalAttached++;
                            // The count equals 1 only after the first success, so the "active"
                            // message prints once.
                            if (universalAttached == 1) {
                                System.out.println("[NMS Golden Touch] v337 smooth universal LivingEntity renderer attachment is active.");
                            }
                        } catch (Throwable throwable) {
                            System.out.println("[NMS Golden Touch] v337 universal renderer attachment failed for one renderer: "
                                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                        }
                    }
                }
        );
        System.out.println("[NMS Golden Touch] v337 registered smooth universal living-entity Golden Touch renderer callback.");
    }

    @Override
    public void onInitializeClient() {
        GoldenTouchNetworkClient.init();
        registerUniversalLivingRenderer();
        registerVillagerRenderer("client-init");
        // On client start, the villager factory is registered a second time, and the log reports
        // how many renderers had taken the universal layer by then.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            registerVillagerRenderer("client-started-final-pass");
            System.out.println("[NMS Golden Touch] v337 client started; universal renderer registrations observed=" + universalAttached + ".");
        });
    }
}
