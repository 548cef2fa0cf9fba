// Stand-in for Minecraft's Screen (class_437): size, text renderer and client, child widgets with
// one focused, and input passed to the focused child.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 title;
    protected int field_22789;
    protected int field_22790;
    protected class_327 field_22793;
    protected class_310 field_22787;
    private final List<class_342> children = new ArrayList<>();
    private class_342 focused;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Host side: the client opens this screen at the window size. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected <T extends class_342> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_48265(class_342 child) {
        focused = child;
    }

    protected void method_41843() {
        children.clear();
        focused = null;
        method_25426();
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.keyPressed(keyCode);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.charTyped(chr);
    }

    /** A click on a child focuses it. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_342 child : children) {
            if (child.isMouseOver(mouseX, mouseY)) {
                focused = child;
                return true;
            }
        }
        return false;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_342 child : children) child.render(context);
    }

    public boolean method_25421() {
        return true;
    }
}
