// Stand-in for Minecraft's NbtCompound (class_2487): string and long tags by key.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public String method_10558(String key) {
        return tags.get(key) instanceof String value ? value : "";
    }

    public long method_10537(String key) {
        return tags.get(key) instanceof Long value ? value : 0L;
    }

    public boolean method_10545(String key) {
        return tags.containsKey(key);
    }

    public void method_10582(String key, String value) {
        tags.put(key, value);
    }

    public void method_10544(String key, long value) {
        tags.put(key, value);
    }

    @Override public String toString() {
        // Prints as a Java map like {key=value}, unlike Minecraft's SNBT text such as
        // {key:"value"}.
        return tags.toString();
    }
}
