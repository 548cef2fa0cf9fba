// Stand-in for Minecraft's TextFieldWidget (class_342): typed characters append up to the maximum
// length and backspace deletes the last one.
package net.minecraft;

public class class_342 {
    private final class_327 font;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public boolean keyPressed(int keyCode) {
        if (keyCode != 259 || text.isEmpty()) return false;
        text = text.substring(0, text.length() - 1);
        return true;
    }

    /**
     * Appends at the end, with no cursor and no filter for characters not allowed in chat as the
     * game has; keyPressed likewise handles only backspace.
     */
    public boolean charTyped(char chr) {
        if (text.length() >= maxLength) return false;
        text += chr;
        return true;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void render(class_332 context) {
        context.method_25294(x, y, x + width, y + height, 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        context.method_25303(font, text, x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
