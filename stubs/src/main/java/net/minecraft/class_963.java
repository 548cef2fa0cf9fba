// Stand-in for Minecraft's VillagerEntityRenderer (class_963): the villager model with its
// clothing feature.
package net.minecraft;

public class class_963 extends class_922<class_1646, class_620<class_1646>> {
    public class_963(class_5617.class_5618 context) {
        super(context, new class_620<>(), 0.5F);
        field_4738.add(new class_3885<>(this));
    }

    @Override public class_2960 method_4151(class_1646 villager) {
        return new class_2960("minecraft", "textures/entity/villager/villager.png");
    }
}
