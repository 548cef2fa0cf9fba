/*
 * The client-side receiver for packets from GoldenTouchNetworkBridge. It reads the entity id and
 * frame in sending order, clamps the frame to 0..25, and stores it in GoldenTouchClientState under
 * that entity id.
 */
package com.obretia.network;

import com.obretia.client.GoldenTouchClientState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class GoldenTouchNetworkClient {
    private GoldenTouchNetworkClient() {
    }

    public static void init() {
        // registered holds the result of the registration call, and it is only logged.
        boolean registered = ClientPlayNetworking.registerGlobalReceiver(
                GoldenTouchNetworkBridge.CHANNEL,
                (client, handler, buf, sender) -> {
                    int entityId = buf.readInt();
                    // Clamping again here means a frame outside 0..25 read from the buffer still
                    // ends up in range, for example 30 becomes 25.
                    int frame = Math.max(0, Math.min(25, buf.readInt()));
                    GoldenTouchClientState.setNetworkFrame(entityId, frame);
                }
        );
        System.out.println("[NMS Golden Touch] v331 client visual packet receiver registered=" + registered + ".");
    }
}
