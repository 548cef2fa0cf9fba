// Stand-in for Minecraft's LivingEntity (class_1309): health and a main-hand stack. damage() is
// the host's hit: ALLOW_DAMAGE may cancel it, health falls, and at 0 the entity dies (AFTER_DEATH)
// and leaves its world.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
    private float health = 20.0F;
    private float maxHealth = 20.0F;
    private class_1799 mainHand = class_1799.empty();

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public float method_6032() {
        return health;
    }

    public float method_6063() {
        return maxHealth;
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public void setMainHand(class_1799 stack) {
        mainHand = stack;
    }

    @Override public boolean method_5805() {
        return super.method_5805() && health > 0.0F;
    }

    public boolean damage(class_1282 source, float amount) {
        if (!method_5805()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        health = Math.max(0.0F, health - amount);
        if (health <= 0.0F) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
            removed = true;
            method_37908().remove(this);
        }
        return true;
    }
}
