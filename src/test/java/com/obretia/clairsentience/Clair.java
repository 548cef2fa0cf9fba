package com.obretia.clairsentience;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Test helper: scores through the command manager, and the HUD packets a player received, decoded. */
final class Clair {
    private Clair() {
    }

    static void set(MinecraftServer server, String holder, String objective, int value) {
        server.method_3734().method_44252(server.method_3739(), "scoreboard players set " + holder + " " + objective + " " + value);
    }

    static List<Integer> scores(MinecraftServer server, String holder, String... objectives) {
        List<Integer> out = new ArrayList<>();
        for (String o : objectives) out.add(server.method_3845().method_1180(holder, server.method_3845().method_1170(o)).method_1126());
        return out;
    }

    static void ticks(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** The HUD payloads sent to the player from index from on. */
    static List<String> since(class_3222 player, int from) {
        List<String> texts = player.texts(ClairsentienceHudNetwork.CHANNEL);
        return decode(texts.subList(from, texts.size()));
    }

    /** Sets the signal to ticks and runs ticks + 1 server ticks, so the channel opens, counts down and closes. */
    static List<String> hold(MinecraftServer server, class_3222 player, String signal, int ticks) {
        int from = player.texts(ClairsentienceHudNetwork.CHANNEL).size();
        set(server, player.method_5820(), signal, ticks);
        ticks(server, ticks + 1);
        return since(player, from);
    }

    /** "S|mode|status|progress" and "R|mode" + "\n" + each line, with the Base64 fields decoded. */
    private static List<String> decode(List<String> payloads) {
        List<String> out = new ArrayList<>();
        for (String payload : payloads) {
            String[] f = payload.split("\\|", -1);
            StringBuilder b = new StringBuilder(f[0]).append('|').append(text(f[1]));
            if (f[0].equals("S")) b.append('|').append(text(f[2])).append('|').append(f[3]);
            for (int i = 3; f[0].equals("R") && i < f.length; i++) b.append('\n').append(text(f[i]));
            out.add(b.toString());
        }
        return out;
    }

    /** The lines of the last reading (R packet) among decoded payloads, or an empty list. */
    static List<String> reading(List<String> decoded) {
        for (int i = decoded.size() - 1; i >= 0; i--) {
            List<String> lines = List.of(decoded.get(i).split("\n"));
            if (lines.get(0).startsWith("R|") && lines.size() > 1) return lines.subList(1, lines.size());
        }
        return List.of();
    }

    private static String text(String b64) {
        return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
    }
}
