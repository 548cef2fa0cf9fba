// Stand-in for Minecraft's LivingEntityRenderer (class_922): draws the model on the entity's
// texture, then each feature in order. Plain is the host's renderer for a type with no factory.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    public static final int OVERLAY = 10 << 16;

    protected final M model;
    protected final List<class_3887<T, M>> field_4738 = new ArrayList<>();

    protected class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    @Override public M method_4038() {
        return model;
    }

    public List<class_3887<T, M>> features() {
        return field_4738;
    }

    /**
     * Draws with no transform and a fixed overlay and white tint, and hands features zero limb and
     * head angles with tickDelta 1; the game derives these from the entity and the frame.
     */
    @Override public void render(T entity, class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_4588 base = vertexConsumers.getBuffer(class_1921.entityCutout(method_4151(entity)));
        model.method_2828(matrices, base, light, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
        for (class_3887<T, M> feature : field_4738) {
            feature.method_4199(matrices, vertexConsumers, light, entity, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    public static final class Plain extends class_922<class_1309, class_583<class_1309>> {
        private final class_1299<?> type;

        public Plain(class_5617.class_5618 context, class_1299<?> type) {
            super(context, new class_583<>(new class_630(-type.width() / 2, 0.0F, -type.width() / 2,
                    type.width() / 2, type.height(), type.width() / 2)), 0.5F);
            this.type = type;
        }

        @Override public class_2960 method_4151(class_1309 entity) {
            return new class_2960("minecraft", "textures/entity/" + type.path() + ".png");
        }
    }
}
