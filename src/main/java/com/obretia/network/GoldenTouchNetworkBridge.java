/*
 * The server-side sender for Golden Touch frames on the nms:golden_touch_frame channel. sync
 * accepts any object and forwards only class_1297 instances to syncEntity. syncEntity clamps the
 * frame to 0..25 and sends each player in the server's list a packet holding the entity id and
 * then the frame, both as ints. GoldenTouchNetworkClient reads them back in that order. Exceptions
 * inside the send loop are caught and logged.
 */
package com.obretia.network;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class GoldenTouchNetworkBridge {
    public static final class_2960 CHANNEL = new class_2960("nms", "golden_touch_frame");
    private static boolean loggedFirstSend;
    private static boolean loggedStageFiveSend;
    private static boolean loggedBadTarget;

    private GoldenTouchNetworkBridge() {
    }

    /**
     * Non-entity targets, including null, are dropped. Only the first one is logged.
     */
    public static void sync(Object target, int frame) {
        if (target instanceof class_1297 entity) {
            syncEntity(entity, frame);
            return;
        }
        if (!loggedBadTarget) {
            loggedBadTarget = true;
            System.out.println("[NMS Golden Touch] v331 native sync received a non-Entity target: "
                    + (target == null ? "null" : target.getClass().getName()));
        }
    }

    public static void syncEntity(class_1297 entity, int frame) {
        if (entity == null) {
            return;
        }
        // For example, a frame of -3 becomes 0, 12 stays 12, and 40 becomes 25.
        int max = Math.max(0, Math.min(25, frame));
        MinecraftServer server = entity.method_5682();
        // An entity for which method_5682 gives no server sends nothing.
        if (server == null) {
            return;
        }
        int entityId = entity.method_5628();
        try {
            for (class_3222 player : server.method_3760().method_14571()) {
                // A fresh buffer is built for each player, each carrying the same two ints.
                class_2540 buf = PacketByteBufs.create();
                buf.writeInt(entityId);
                buf.writeInt(max);
                ServerPlayNetworking.send(player, CHANNEL, buf);
            }
            if (!loggedFirstSend) {
                loggedFirstSend = true;
                System.out.println("[NMS Golden Touch] v331 sent first native visual packet; entity=" + entityId + ", frame=" + max + ".");
            }
            // The clamped value is the one tested, so any requested frame of 25 or more triggers
            // this one-time message.
            if (max >= 25 && !loggedStageFiveSend) {
                loggedStageFiveSend = true;
                System.out.println("[NMS Golden Touch] v331 server sent Stage-5 frame 25 for entity=" + entityId + ".");
            }
        } catch (Throwable throwable) {
            System.out.println("[NMS Golden Touch] v331 native visual packet send failed: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }
}
