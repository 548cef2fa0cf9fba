/*
 * Wraps another vertex consumer and fades vertices by height, so a layer grows upward from minY to
 * maxY as progress rises. Setter calls fill scratch fields, method_1344 snapshots them into a
 * pending vertex, and each group of four is flushed as one quad. Each vertex gets an alpha from
 * its coverage, and if any alpha is above zero the whole quad is pushed out along its normals and
 * forwarded to the delegate. finish must be called after drawing to flush a partial group;
 * method_22901 and method_35666 also flush first.
 */
package com.obretia.client.render;

import net.minecraft.class_4588;

public final class GoldGrowthVertexConsumer implements class_4588 {
    /**
     * Groups are counted only by method_1344 calls, so the input is expected to arrive as
     * four-vertex faces.
     */
    private static final int QUAD_SIZE = 4;

    private final class_4588 delegate;
    private final double minY;
    private final double maxY;
    private final float progress;
    /**
     * Distance each emitted vertex is moved along its normal, lifting the layer off the surface it
     * covers.
     */
    private final float surfaceOffset;
    /**
     * Width of the fade band as a fraction of model height; the constructor floors it at 0.001.
     */
    private final float featherFraction;
    private final float maxOpacity;

    private final Vertex[] pending = new Vertex[QUAD_SIZE];
    private int pendingCount;

    /**
     * Scratch state for the vertex being built; it is reset to white, full alpha and zeros after
     * each method_1344.
     */
    private double x;
    private double y;
    private double z;
    private int r = 255;
    private int g = 255;
    private int b = 255;
    private int a = 255;
    private float u;
    private float v;
    private int overlayU;
    private int overlayV;
    private int lightU;
    private int lightV;
    private float normalX;
    private float normalY;
    private float normalZ;

    /**
     * Counters read by the caller after finish to see whether anything was forwarded.
     */
    private int emittedQuads;
    private int emittedVertices;

    private static final class Vertex {
        double x;
        double y;
        double z;
        int r;
        int g;
        int b;
        int a;
        float u;
        float v;
        int overlayU;
        int overlayV;
        int lightU;
        int lightV;
        float normalX;
        float normalY;
        float normalZ;
    }

    public GoldGrowthVertexConsumer(
        class_4588 delegate,
        double minY,
        double maxY,
        float progress,
        float surfaceOffset,
        float featherFraction,
        float maxOpacity
    ) {
        this.delegate = delegate;
        this.minY = minY;
        this.maxY = maxY;
        // progress and maxOpacity are clamped to 0..1; surfaceOffset and the bounds are used as
        // given.
        this.progress = clamp01(progress);
        this.surfaceOffset = surfaceOffset;
        this.featherFraction = Math.max(0.001f, featherFraction);
        this.maxOpacity = clamp01(maxOpacity);
    }

    @Override public class_4588 method_22912(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override public class_4588 method_1336(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    @Override public class_4588 method_22913(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override public class_4588 method_22917(int u, int v) {
        overlayU = u;
        overlayV = v;
        return this;
    }

    @Override public class_4588 method_22921(int u, int v) {
        lightU = u;
        lightV = v;
        return this;
    }

    @Override public class_4588 method_22914(float x, float y, float z) {
        normalX = x;
        normalY = y;
        normalZ = z;
        return this;
    }

    @Override public void method_1344() {
        Vertex vertex = new Vertex();
        vertex.x = x;
        vertex.y = y;
        vertex.z = z;
        vertex.r = r;
        vertex.g = g;
        vertex.b = b;
        vertex.a = a;
        vertex.u = u;
        vertex.v = v;
        vertex.overlayU = overlayU;
        vertex.overlayV = overlayV;
        vertex.lightU = lightU;
        vertex.lightV = lightV;
        vertex.normalX = normalX;
        vertex.normalY = normalY;
        vertex.normalZ = normalZ;
        // The flush at four empties pending, so pendingCount is always below four when a vertex is
        // added.
        pending[pendingCount++] = vertex;
        if (pendingCount >= QUAD_SIZE) flushPending();
        // Reset so a vertex that skips a setter gets defaults instead of the previous vertex's
        // values.
        resetVertex();
    }

    public void finish() {
        if (pendingCount > 0) flushPending();
    }

    private void flushPending() {
        boolean hasVisibleVertex = false;
        // Each alpha is the vertex alpha times coverage times maxOpacity: 255, coverage 0.5 and
        // opacity 0.74 give Math.round(94.35) = 94.
        int[] alphas = new int[pendingCount];
        for (int i = 0; i < pendingCount; i++) {
            Vertex vertex = pending[i];
            float coverage = coverageForY(vertex.y);
            int alpha = Math.max(0, Math.min(255, Math.round(vertex.a * coverage * maxOpacity)));
            alphas[i] = alpha;
            if (alpha > 0) hasVisibleVertex = true;
        }

        // All-or-nothing per model quad: if any vertex is visible the whole quad is emitted.
        if (hasVisibleVertex) {
            for (int i = 0; i < pendingCount; i++) {
                Vertex vertex = pending[i];
                // The offset is scaled by the normal's length, so unnormalized normals move
                // vertices farther.
                double px = vertex.x + vertex.normalX * surfaceOffset;
                double py = vertex.y + vertex.normalY * surfaceOffset;
                double pz = vertex.z + vertex.normalZ * surfaceOffset;
                delegate.method_22912(px, py, pz)
                    .method_1336(vertex.r, vertex.g, vertex.b, alphas[i])
                    .method_22913(vertex.u, vertex.v)
                    .method_22917(vertex.overlayU, vertex.overlayV)
                    .method_22921(vertex.lightU, vertex.lightV)
                    .method_22914(vertex.normalX, vertex.normalY, vertex.normalZ);
                delegate.method_1344();
                emittedVertices++;
            }
            emittedQuads++;
        }

        // Slots are cleared so the next group starts empty and old vertices are not retained.
        for (int i = 0; i < pendingCount; i++) pending[i] = null;
        pendingCount = 0;
    }

    /**
     * Flushes first so buffered vertices reach the delegate before this call is passed on.
     */
    @Override public void method_22901(int red, int green, int blue, int alpha) {
        finish();
        delegate.method_22901(red, green, blue, alpha);
    }

    @Override public void method_35666() {
        finish();
        delegate.method_35666();
    }

    public int emittedQuads() {
        return emittedQuads;
    }

    public int emittedVertices() {
        return emittedVertices;
    }

    /**
     * Coverage is 1 below the wave line and 0 above it, with a smoothstep band lying 55% below the
     * line and 45% above. For minY 0, maxY 2, progress 0.5 and feather 0.115, the wave is 1.0, the
     * band is 0.23, start is 0.8735 and end is 1.1035; a vertex at y 1.0 has t 0.55 and coverage
     * about 0.43.
     */
    private float coverageForY(double y) {
        // Near-full and near-zero progress skip the band, so the end states are exact even where
        // the band would reach past maxY or minY.
        if (progress >= 0.9999f) return 1.0f;
        if (progress <= 0.0001f) return 0.0f;
        // Height is floored so a flat model does not divide by zero.
        double height = Math.max(1.0e-6, maxY - minY);
        double wave = minY + height * progress;
        double feather = Math.max(height * featherFraction, 1.0e-4);
        double start = wave - feather * 0.55;
        double end = wave + feather * 0.45;
        if (y <= start) return 1.0f;
        if (y >= end) return 0.0f;
        float t = (float) ((y - start) / Math.max(1.0e-6, end - start));
        return 1.0f - (t * t * (3.0f - 2.0f * t));
    }

    private void resetVertex() {
        r = 255;
        g = 255;
        b = 255;
        a = 255;
        u = 0.0f;
        v = 0.0f;
        overlayU = 0;
        overlayV = 0;
        lightU = 0;
        lightV = 0;
        normalX = 0.0f;
        normalY = 0.0f;
        normalZ = 0.0f;
    }

    private static float clamp01(float value) {
        return value < 0.0f ? 0.0f : value > 1.0f ? 1.0f : value;
    }
}
