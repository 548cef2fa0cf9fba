// Stand-in for Minecraft's TextRenderer (class_327): every character is 6 px wide.
package net.minecraft;

public final class class_327 {
    public int method_1727(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
