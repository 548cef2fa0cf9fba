// Stand-in for Minecraft's EntityType (class_1299): id, size and how to make one. The host's
// living types are listed in LIVING; field_6077 is the villager.
package net.minecraft;

import java.util.List;
import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_3222> PLAYER = new class_1299<>("player", 0.6F, 1.8F, null);
    public static final class_1299<class_1646> field_6077 = new class_1299<>("villager", 0.6F, 1.95F, (type, world) -> new class_1646(world));
    public static final class_1299<class_1309> ZOMBIE = new class_1299<>("zombie", 0.6F, 1.95F, class_1309::new);
    public static final class_1299<class_1309> PIG = new class_1299<>("pig", 0.9F, 0.9F, class_1309::new);
    public static final List<class_1299<?>> LIVING = List.of(PLAYER, field_6077, ZOMBIE, PIG);

    private final String path;
    private final float width;
    private final float height;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(String path, float width, float height, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    public T create(class_1937 world) {
        return factory.apply(this, world);
    }

    public String path() {
        return path;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /** "Villager" for minecraft:villager. */
    public String displayName() {
        return Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    /** The translation key, as the game prints an entity type. */
    @Override public String toString() {
        return "entity.minecraft." + path;
    }
}
