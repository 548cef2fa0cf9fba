// Stand-in for Minecraft's ServerPlayerEntity (class_3222): the camera entity, the packets sent to
// the player, and the host's player actions, which fire the Fabric events in the game's order.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;

public class class_3222 extends class_1657 {
    private final List<Packet> packets = new ArrayList<>();
    private class_1297 camera = this;

    public class_3222(class_1937 world, String name) {
        super(class_1299.PLAYER, world);
        setName(name);
        setUuid(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public void method_14224(class_1297 entity) {
        camera = entity == null ? this : entity;
    }

    public class_1297 cameraEntity() {
        return camera;
    }

    public void recordPacket(class_2960 channel, class_2540 buf) {
        packets.add(new Packet(channel, buf));
    }

    /** Every packet sent to this player, oldest first. */
    public List<Packet> packets() {
        return packets;
    }

    /** The string payloads sent to this player on a channel, oldest first. */
    public List<String> texts(class_2960 channel) {
        List<String> out = new ArrayList<>();
        for (Packet packet : packets) {
            if (packet.channel().equals(channel)) out.add(packet.buf().copy().method_19772());
        }
        return out;
    }

    /** Right-click on a block face; on PASS a held block item places its block against that face. */
    public class_1269 useBlock(class_2338 pos, class_2350 face) {
        class_3965 hit = new class_3965(new class_243(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D), pos, false);
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(this, method_37908(), class_1268.MAIN_HAND, hit);
        class_1799 held = method_6047();
        if (result == class_1269.field_5811 && !held.method_7960() && held.placedBlockId() != null) {
            method_37908().setBlock(pos.offset(face), new class_2680(held.placedBlockId()), null);
            held.decrement(1);
            return class_1269.field_5812;
        }
        return result;
    }

    public class_1269 useEntity(class_1297 entity) {
        return UseEntityCallback.EVENT.invoker().interact(this, method_37908(), class_1268.MAIN_HAND, entity, new class_3966(entity));
    }

    public class_1269 attackBlock(class_2338 pos, class_2350 face) {
        return AttackBlockCallback.EVENT.invoker().interact(this, method_37908(), class_1268.MAIN_HAND, pos, face);
    }

    /** On PASS a living target takes the damage, with this player as attacker. */
    public class_1269 attackEntity(class_1297 entity, float amount) {
        class_1269 result = AttackEntityCallback.EVENT.invoker().interact(this, method_37908(), class_1268.MAIN_HAND, entity, new class_3966(entity));
        if (result == class_1269.field_5811 && entity instanceof class_1309 living) {
            living.damage(new class_1282("player", this, this), amount);
        }
        return result;
    }

    /** False when a BEFORE listener cancels the break. */
    public boolean breakBlock(class_2338 pos) {
        class_1937 world = method_37908();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, this, pos, state, blockEntity)) return false;
        world.setBlock(pos, class_2680.AIR, null);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, this, pos, state, blockEntity);
        return true;
    }

    public record Packet(class_2960 channel, class_2540 buf) {
    }
}
