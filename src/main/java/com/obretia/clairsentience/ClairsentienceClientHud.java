/*
 * Receives text packets on the HUD channel, keeps the latest mode, status, progress and reading
 * lines in static fields, and draws them each HUD frame as a panel left of the screen centre.
 * receive and render touch the shared fields only while holding LOCK, and render copies them out
 * first so drawing happens outside the lock. Reading lines are word-wrapped through wrap and
 * bestCut, and the single header and status rows are shortened with fit. The status row and its
 * bar show only for a short window after each packet, while the reading stays until a later packet
 * or an outside reset replaces it.
 */
package com.obretia.clairsentience;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Native Minecraft sidebar HUD for Clairsentience. No GUI screens and no icons. */
public final class ClairsentienceClientHud implements ClientModInitializer {
    /**
     * Guards the five mutable fields below as one unit. ClairsentienceClientReleaseGuard looks up
     * this field and the names mode, reading, liveStatus, liveProgress and liveStatusAt by
     * reflection, so renaming any of them quietly disables that guard.
     */
    private static final Object LOCK = new Object();
    private static final Base64.Decoder B64 = Base64.getDecoder();

    /**
     * A blank value makes render show a fixed fallback label in the second header row instead.
     */
    private static String mode = "CLAIRSENTIENCE";
    /**
     * Always replaced with an immutable list, so render can iterate the reference it took under
     * the lock without holding it.
     */
    private static List<String> reading = Collections.emptyList();
    private static String liveStatus = "";
    /**
     * Percent for the bar, clamped to 0..100 when drawn; a negative value draws the status in
     * another colour and hides the bar.
     */
    private static int liveProgress = 0;
    /**
     * Wall-clock millis of the last packet; the status shows while now minus this is at most
     * STATUS_VISIBLE_MS.
     */
    private static long liveStatusAt = 0L;

    private static final int PANEL_MAX_WIDTH = 190;
    private static final int PANEL_MIN_WIDTH = 126;
    private static final int PAD = 7;
    private static final int LINE_H = 10;
    /**
     * Pixels kept between the panel's right edge and the horizontal screen centre.
     */
    private static final int RETICLE_GAP = 18;
    private static final long STATUS_VISIBLE_MS = 1400L;

    @Override
    public void onInitializeClient() {
        // The boolean result only goes to the log, so a failed registration still leaves a HUD
        // hook that never gets data.
        boolean registered = ClientPlayNetworking.registerGlobalReceiver(ClairsentienceHudNetwork.CHANNEL,
                (client, handler, buf, responseSender) -> receive(buf));
        HudRenderCallback.EVENT.register(ClairsentienceClientHud::render);
        System.out.println("[NMS Clairsentience HUD] v346 native retained sidebar registered. Receiver=" + registered);
    }

    /**
     * Parses TAG|field|..., where text fields are Base64 UTF-8 as written by
     * ClairsentienceHudNetwork. S|mode|status|progress updates only header and status and leaves
     * the reading; R|mode|count|line... replaces the reading. Limit -1 keeps trailing empty fields
     * instead of dropping them. A failure while reading the packet is logged by exception class
     * name only.
     */
    private static void receive(class_2540 buf) {
        try {
            String packet = buf.method_19772();
            if (packet == null || packet.isEmpty()) return;
            String[] p = packet.split("\\|", -1);
            if (p.length < 2) return;
            if ("S".equals(p[0]) && p.length >= 4) {
                synchronized (LOCK) {
                    mode = dec(p[1]);
                    liveStatus = dec(p[2]);
                    // A non-numeric progress becomes 0 instead of aborting the update.
                    try { liveProgress = Integer.parseInt(p[3]); } catch (Throwable ignored) { liveProgress = 0; }
                    liveStatusAt = System.currentTimeMillis();
                }
            } else if ("R".equals(p[0]) && p.length >= 3) {
                int count;
                // The count is clamped to 0..32, e.g. 50 keeps at most 32 lines and -3 or
                // non-numeric keeps none; the loop also stops at the last field, so a count above
                // the fields sent does no harm.
                try { count = Math.max(0, Math.min(32, Integer.parseInt(p[2]))); } catch (Throwable ignored) { count = 0; }
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < count && 3 + i < p.length; i++) {
                    String line = dec(p[3 + i]);
                    // Lines that fail decoding come back empty from dec and are dropped here along
                    // with blank ones.
                    if (!line.isBlank()) lines.add(line);
                }
                // Lines are decoded before the lock is taken, so the critical section only swaps
                // values.
                synchronized (LOCK) {
                    mode = dec(p[1]);
                    reading = List.copyOf(lines);
                    // An R packet also restarts the status window with a fixed text and a full
                    // bar.
                    liveStatus = "Reading retained";
                    liveProgress = 100;
                    liveStatusAt = System.currentTimeMillis();
                }
            }
        } catch (Throwable t) {
            System.out.println("[NMS Clairsentience HUD] Packet decode failed softly: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Draws nothing unless there is a reading or a fresh status; the layout is recomputed every
     * frame from the current screen size.
     */
    private static void render(class_332 ctx, float tickDelta) {
        if (ctx == null) return;
        class_310 client;
        class_327 font;
        try {
            // A frame before the client or its font exists just returns instead of throwing.
            client = class_310.method_1551();
            if (client == null) return;
            font = client.field_1772;
            if (font == null) return;
        } catch (Throwable ignored) {
            return;
        }

        String localMode;
        String localStatus;
        int localProgress;
        long localStatusAt;
        List<String> localReading;
        // Snapshot under the lock so a packet arriving mid-frame cannot mix old and new values.
        synchronized (LOCK) {
            localMode = mode;
            localStatus = liveStatus;
            localProgress = liveProgress;
            localStatusAt = liveStatusAt;
            localReading = reading;
        }
        // The status expires on time alone: after 1400 ms it disappears even though liveStatus
        // still holds text.
        boolean statusVisible = !localStatus.isBlank()
                && System.currentTimeMillis() - localStatusAt <= STATUS_VISIBLE_MS;
        boolean hasReading = localReading != null && !localReading.isEmpty();
        // This early return is how a cleared state (empty reading, stale or blank status) hides
        // the whole panel.
        if (!hasReading && !statusVisible) return;

        int screenW = ctx.method_51421();
        int screenH = ctx.method_51443();
        if (screenW <= 0 || screenH <= 0) return;

        // Example: screenW 480 gives 240-18-8=214, capped to 190, textW 176; screenW 200 gives 74,
        // raised to 126, textW 112, and panelX below then becomes 100-18-126=-44, clamped to 6.
        int availableRight = Math.max(PANEL_MIN_WIDTH, (screenW / 2) - RETICLE_GAP - 8);
        int panelW = Math.min(PANEL_MAX_WIDTH, availableRight);
        panelW = Math.min(panelW, Math.max(96, screenW - 12));
        int textW = Math.max(72, panelW - PAD * 2);

        List<String> lines = new ArrayList<>();
        if (localReading != null) for (String line : localReading) wrap(font, line, textW, lines);
        int statusRows = statusVisible ? 2 : 0;
        // The height is the 29 px header, plus two rows for a visible status, plus at least one
        // body row, plus PAD. It is capped at screenH-12 (at least 46); rows that no longer fit
        // are skipped by the loop below.
        int panelH = Math.min(29 + statusRows * LINE_H + Math.max(1, lines.size()) * LINE_H + PAD,
                Math.max(46, screenH - 12));
        // On narrow screens the clamp to x=6 can make the panel cross the screen centre.
        int panelX = (screenW / 2) - RETICLE_GAP - panelW;
        if (panelX < 6) panelX = 6;
        // Centred vertically, but never above y=6.
        int panelY = Math.max(6, (screenH - panelH) / 2);

        // The background goes first; the 2 px left stripe and 1 px top and bottom edges are drawn
        // over it.
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xB20A1018);
        ctx.method_25294(panelX, panelY, panelX + 2, panelY + panelH, 0xE06FD9FF);
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + 1, 0x806FD9FF);
        ctx.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0x506FD9FF);

        int textX = panelX + PAD;
        int y = panelY + PAD;
        ctx.method_25303(font, "CLAIRSENTIENCE", textX, y, 0xD9F5FFFF);
        y += LINE_H;
        ctx.method_25303(font, fit(font, localMode == null || localMode.isBlank() ? "PSYCHOMETRIC MEMORY" : localMode, textW), textX, y, 0x8EDCFFFF);
        // The extra 2 px makes the header PAD+10+10+2 = 29 px, matching the height formula above.
        y += LINE_H + 2;

        if (statusVisible) {
            ctx.method_25303(font, fit(font, localStatus, textW), textX, y, localProgress < 0 ? 0xFFFF8E8E : 0xBFDCEBFF);
            y += LINE_H;
            if (localProgress >= 0) {
                int barX0 = textX;
                int barX1 = panelX + panelW - PAD;
                int barY = y + 1;
                ctx.method_25294(barX0, barY, barX1, barY + 2, 0x60324555);
                // Example: a 176 px bar at progress 50 fills round(176*50/100.0) = 88 px.
                int fill = barX0 + (int) Math.round((barX1 - barX0) * Math.max(0, Math.min(100, localProgress)) / 100.0);
                if (fill > barX0) ctx.method_25294(barX0, barY, fill, barY + 2, 0xD06FD9FF);
            }
            y += LINE_H;
        }

        // With only a status visible, this one placeholder row uses the body row the height
        // formula always reserves.
        if (lines.isEmpty()) {
            ctx.method_25303(font, "Awaiting impression...", textX, y, 0xA8B7C4CC);
            return;
        }
        for (String line : lines) {
            // Stops before a row whose bottom would pass the inner bottom edge (1 px slack); this
            // is where a height-capped panel drops its extra lines.
            if (y + LINE_H > panelY + panelH - PAD + 1) break;
            ctx.method_25303(font, line, textX, y, 0xE7F3FAFF);
            y += LINE_H;
        }
    }

    /**
     * Each pass either emits the whole remainder and stops, or cuts at bestCut and trims both
     * sides. The first row gets a bullet, later rows a two-space indent. The guard limits one
     * input to 24 passes, so text needing more rows is cut off without notice.
     */
    private static void wrap(class_327 font, String value, int width, List<String> out) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return;
        String bullet = "• ";
        String indent = "  ";
        String remaining = text;
        boolean first = true;
        int guard = 0;
        while (!remaining.isEmpty() && guard++ < 24) {
            String prefix = first ? bullet : indent;
            // The width for text never drops below 20 px, so tiny panels still make progress.
            int maxWidth = Math.max(20, width - font.method_1727(prefix));
            if (font.method_1727(remaining) <= maxWidth) {
                out.add(prefix + remaining);
                break;
            }
            int cut = bestCut(font, remaining, maxWidth);
            // If not even one character fits, a one-character cut still shortens remaining, so the
            // loop cannot stall.
            if (cut <= 0) cut = Math.min(remaining.length(), 1);
            String piece = remaining.substring(0, cut).trim();
            if (!piece.isEmpty()) out.add(prefix + piece);
            remaining = remaining.substring(cut).trim();
            first = false;
        }
    }

    /**
     * Binary-searches the longest prefix whose drawn width fits, which assumes width grows with
     * prefix length. It then prefers the last space within that prefix if it lies in the second
     * half. Example: a 40-char fit with a space at 30 returns 30; a space at 10 is below 20, so it
     * returns 40 and breaks mid-word. Returns 0 when no character fits.
     */
    private static int bestCut(class_327 font, String text, int maxWidth) {
        int lo = 1;
        int hi = text.length();
        int best = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (font.method_1727(text.substring(0, mid)) <= maxWidth) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (best <= 0) return 0;
        // Searches only up to index best-1, i.e. inside the fitting prefix; a space at index 0
        // never qualifies because of the max(1, ...) bound.
        int space = text.lastIndexOf(' ', best - 1);
        if (space >= Math.max(1, best / 2)) return space;
        return best;
    }

    /**
     * Null becomes empty; text that does not fit keeps the longest trimmed prefix within maxWidth
     * minus the ellipsis width (at least 10 px) and gets "..." appended, which can leave just
     * "...".
     */
    private static String fit(class_327 font, String value, int maxWidth) {
        if (value == null) return "";
        if (font.method_1727(value) <= maxWidth) return value;
        String ellipsis = "...";
        int keep = bestCut(font, value, Math.max(10, maxWidth - font.method_1727(ellipsis)));
        String base = keep <= 0 ? "" : value.substring(0, keep).trim();
        return base + ellipsis;
    }

    /**
     * Null and malformed Base64 both yield an empty string, which callers treat as blank.
     */
    private static String dec(String value) {
        try {
            return new String(B64.decode(value == null ? "" : value), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
