// Stand-in for Minecraft's Text (class_2561): plain literal text.
package net.minecraft;

public final class class_2561 {
    private final String value;

    private class_2561(String value) {
        this.value = value == null ? "" : value;
    }

    public static class_2561 method_30163(String value) {
        return new class_2561(value);
    }

    public String getString() {
        return value;
    }

    public String method_10858(int length) {
        return value.length() <= length ? value : value.substring(0, length);
    }

    /**
     * Bare text; Minecraft's Text toString gives a debug form.
     */
    @Override public String toString() {
        return value;
    }
}
