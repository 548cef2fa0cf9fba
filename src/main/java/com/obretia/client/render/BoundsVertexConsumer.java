/*
 * Collects the lowest and highest y passed to method_22912 and ignores every other vertex
 * attribute, so a model can be rendered into it once to measure its vertical extent.
 */
package com.obretia.client.render;

import net.minecraft.class_4588;

public final class BoundsVertexConsumer implements class_4588 {
    /**
     * Bounds start at opposite infinities so the first vertex sets both; valid() stays false until
     * two different y values have arrived.
     */
    private double minY = Double.POSITIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;

    public boolean valid() {
        return Double.isFinite(minY) && Double.isFinite(maxY) && maxY > minY;
    }

    public double minY() {
        return minY;
    }

    public double maxY() {
        return maxY;
    }

    @Override public class_4588 method_22912(double x, double y, double z) {
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
        return this;
    }

    @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
    @Override public class_4588 method_22913(float u, float v) { return this; }
    @Override public class_4588 method_22917(int u, int v) { return this; }
    @Override public class_4588 method_22921(int u, int v) { return this; }
    @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    @Override public void method_1344() {}
    @Override public void method_22901(int red, int green, int blue, int alpha) {}
    @Override public void method_35666() {}
}
