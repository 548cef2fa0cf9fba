/*
 * Builds the server-to-client payloads that ClairsentienceClientHud.receive parses and sends them
 * on CHANNEL. Fields are joined with '|', and every text field is Base64 of its UTF-8 bytes, so a
 * '|' inside text cannot break the client's split; only the tag, line count and progress are
 * plain.
 */
package com.obretia.clairsentience;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class ClairsentienceHudNetwork {
    public static final class_2960 CHANNEL = new class_2960("nms", "clairsentience_hud");
    private static final Base64.Encoder B64 = Base64.getEncoder();

    private ClairsentienceHudNetwork() { }

    public static void sendStatus(class_3222 player, String mode, String status, int progress) {
        if (player == null) return;
        // Progress is sent as-is; the client clamps it for the bar and hides the bar for
        // negatives.
        send(player, "S|" + enc(mode) + "|" + enc(status) + "|" + progress);
    }

    /**
     * Null and blank lines are dropped and an empty list becomes one fallback line, so every R
     * packet carries at least one line; the count written matches the lines appended, though the
     * client keeps at most 32.
     */
    public static void sendResult(class_3222 player, String mode, List<String> lines) {
        if (player == null) return;
        List<String> safe = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                if (line == null || line.isBlank()) continue;
                safe.add(line);
            }
        }
        if (safe.isEmpty()) safe.add("No readable impression.");
        StringBuilder sb = new StringBuilder();
        sb.append("R|").append(enc(mode)).append('|').append(safe.size());
        for (String line : safe) sb.append('|').append(enc(line));
        send(player, sb.toString());
    }

    /**
     * A null payload is sent as an empty string; failures are logged with class and message and
     * not rethrown.
     */
    private static void send(class_3222 player, String payload) {
        try {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10814(payload == null ? "" : payload);
            ServerPlayNetworking.send(player, CHANNEL, buf);
        } catch (Throwable t) {
            // Fail softly; send errors are only logged.
            System.out.println("[NMS Clairsentience HUD] Packet send failed softly: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static String enc(String s) {
        String value = s == null ? "" : s;
        return B64.encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
