// Stand-in for Minecraft's Registry (class_2378): ids mapped to entries, each id registered once.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2378<T> {
    private final Map<class_2960, T> entries = new LinkedHashMap<>();

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        if (registry.entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate registration of " + id);
        }
        return entry;
    }

    /** Host side: the entry under an id, or null. */
    public T get(class_2960 id) {
        return entries.get(id);
    }
}
