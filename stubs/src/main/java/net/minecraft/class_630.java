// Stand-in for Minecraft's ModelPart (class_630): a box with named children. Rendering emits four
// vertices with a normal for each of the box's six faces, then renders the children; a hidden
// part skips itself and its children.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class class_630 {
    public boolean field_3665 = true;
    private final float[] min;
    private final float[] max;
    private final Map<String, class_630> children = new LinkedHashMap<>();

    public class_630(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.min = new float[] {minX, minY, minZ};
        this.max = new float[] {maxX, maxY, maxZ};
    }

    public class_630 addChild(String name, class_630 child) {
        children.put(name, child);
        return this;
    }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /**
     * The matrix stack is ignored and a part has no pivot, rotation or scale, so vertices come
     * straight from the box corners in entity space, with texture coordinates of just 0 or 1 per
     * corner.
     */
    public void render(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        if (!field_3665) return;
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                float[] normal = new float[3];
                normal[axis] = side == 0 ? -1.0F : 1.0F;
                int u = (axis + 1) % 3;
                int v = (axis + 2) % 3;
                float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                for (float[] corner : corners) {
                    float[] point = new float[3];
                    point[axis] = side == 0 ? min[axis] : max[axis];
                    point[u] = corner[0] == 0 ? min[u] : max[u];
                    point[v] = corner[1] == 0 ? min[v] : max[v];
                    vertices.method_22912(point[0], point[1], point[2])
                            .method_1336(Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255), Math.round(alpha * 255))
                            .method_22913(corner[0], corner[1])
                            .method_22917(overlay & 0xFFFF, overlay >>> 16)
                            .method_22921(light & 0xFFFF, light >>> 16)
                            .method_22914(normal[0], normal[1], normal[2]);
                    vertices.method_1344();
                }
            }
        }
        for (class_630 child : children.values()) child.render(matrices, vertices, light, overlay, red, green, blue, alpha);
    }
}
