// Stand-in for Minecraft's VertexConsumerProvider (class_4597), with the host's Recorder that keeps
// the vertices each layer receives.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    final class Recorder implements class_4597 {
        private final Map<class_1921, Buffer> buffers = new LinkedHashMap<>();

        @Override public class_4588 getBuffer(class_1921 layer) {
            return buffers.computeIfAbsent(layer, l -> new Buffer());
        }

        /** The vertices a layer received, or none. */
        public List<Vertex> vertices(class_1921 layer) {
            Buffer buffer = buffers.get(layer);
            return buffer == null ? List.of() : buffer.vertices;
        }
    }

    record Vertex(double x, double y, double z, int red, int green, int blue, int alpha) {
    }

    /**
     * Keeps only position and colour per vertex; texture, overlay, light and normal calls are
     * dropped, the colour carries over to later vertices until set again, and the last two methods
     * do nothing.
     */
    final class Buffer implements class_4588 {
        private final List<Vertex> vertices = new ArrayList<>();
        private double x;
        private double y;
        private double z;
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 255;

        @Override public class_4588 method_22912(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            return this;
        }

        @Override public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override public void method_1344() {
            vertices.add(new Vertex(x, y, z, red, green, blue, alpha));
        }

        @Override public void method_22901(int red, int green, int blue, int alpha) {
        }

        @Override public void method_35666() {
        }

        public List<Vertex> vertices() {
            return vertices;
        }
    }
}
