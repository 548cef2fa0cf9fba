// Stand-in for Fabric API's EntityRendererRegistry: the factory registered last for a type is used.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_5617;

public final class EntityRendererRegistry {
    private static final Map<class_1299<?>, class_5617<?>> FACTORIES = new ConcurrentHashMap<>();

    private EntityRendererRegistry() {
    }

    public static <E extends class_1297> void register(class_1299<? extends E> entityType, class_5617<E> factory) {
        FACTORIES.put(entityType, factory);
    }

    /** Host side: the factory the client builds a type's renderer with, or null. */
    public static class_5617<?> factoryFor(class_1299<?> entityType) {
        return FACTORIES.get(entityType);
    }
}
