// Stand-in for Minecraft's Entity (class_1297): id, uuid, name, position, rotation, velocity, and
// a block raycast along the look vector.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final class_1299<?> type;
    private class_1937 world;
    private UUID uuid = UUID.randomUUID();
    private String name;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private double velocityX;
    private double velocityY;
    private double velocityZ;
    protected boolean removed;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.name = type.displayName();
    }

    public MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    public int method_5628() {
        return id;
    }

    public String method_5820() {
        return name;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public UUID method_5667() {
        return uuid;
    }

    public boolean method_5805() {
        return !removed;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    /** Eyes sit at 85% of the type's height. */
    public double method_23320() {
        // Every type uses 85% here, while Minecraft overrides the eye height for some entities,
        // such as players.
        return y + type.height() * 0.85D;
    }

    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    /** Yaw 0 looks towards +z, and a positive pitch looks down. */
    public class_243 method_5828(float tickDelta) {
        // tickDelta is ignored, whereas Minecraft interpolates pitch and yaw with it.
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(-yaw);
        double horizontal = Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    /** Walks the look vector from the eyes; the first block that is not air is the hit. */
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        class_243 eye = method_33571();
        class_243 look = method_5828(tickDelta);
        // Steps 0.01 blocks and treats any block that is not air as a full cube, ignoring
        // includeFluids; Minecraft's raycast follows block outline shapes and skips fluids unless
        // includeFluids is true.
        for (double distance = 0.0D; distance <= maxDistance; distance += 0.01D) {
            double px = eye.method_10216() + look.method_10216() * distance;
            double py = eye.method_10214() + look.method_10214() * distance;
            double pz = eye.method_10215() + look.method_10215() * distance;
            class_2338 pos = class_2338.ofFloored(px, py, pz);
            if (!world.method_8320(pos).isAir()) {
                return new class_3965(new class_243(px, py, pz), pos, false);
            }
        }
        class_243 end = new class_243(eye.method_10216() + look.method_10216() * maxDistance,
                eye.method_10214() + look.method_10214() * maxDistance, eye.method_10215() + look.method_10215() * maxDistance);
        return new class_3965(end, class_2338.ofFloored(end.method_10216(), end.method_10214(), end.method_10215()), true);
    }

    public class_1937 method_37908() {
        return world;
    }

    /** Host side: leaves this world for another, keeping the position. */
    public void moveToWorld(class_1937 target) {
        world.remove(this);
        world = target;
        target.entities.add(this);
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public void method_18800(double x, double y, double z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public class_238 box() {
        double half = type.width() / 2.0D;
        return new class_238(x - half, y, z - half, x + half, y + type.height(), z + half);
    }
}
