/*
 * Draws a centered search panel with a text field, a SEARCH button and a clickable list of
 * results, and turns input into search and select calls on ClairvoyanceClientEntrypoint. A query
 * goes out through doSearch when either handled key is pressed or the button area is clicked.
 * Results come back through setResults, which saves the typed text so the field built by
 * method_25426 can be seeded with it. The hit boxes in method_25402 repeat the geometry drawn in
 * method_25394, so the two must change together.
 */
package com.obretia.clairvoyance;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class ClairvoyanceSearchScreen extends class_437 {
    /**
     * Null until method_25426 first runs; setResults and doSearch both check for that.
     */
    private class_342 search;
    /**
     * Always a non-null immutable list, so the render and click loops need no null check.
     */
    private List<ClairvoyanceClientEntrypoint.SearchResult> results = List.of();
    private String status = "Enter a player IGN or living entity UUID";
    /**
     * Carries the query across calls to method_25426, which builds a new field each time and seeds
     * it from here.
     */
    private String preservedText = "";

    private int panelX;
    private int panelY;
    /**
     * panelW and panelH fix the layout size; the position is derived by centering in method_25426.
     */
    private int panelW = 330;
    private int panelH = 235;

    public ClairvoyanceSearchScreen() {
        super(class_2561.method_30163("Clairvoyance"));
    }

    @Override
    protected void method_25426() {
        // Centers the panel: with field_22789 at 854, panelX is (854 - 330) / 2 = 262.
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        // The field is inset 22 pixels on each side, so its width is panelW - 44 = 286; result
        // rows use the same 22-pixel inset.
        search = new class_342(
                field_22793,
                panelX + 22,
                panelY + 58,
                panelW - 44,
                20,
                class_2561.method_30163("IGN or UUID")
        );
        search.method_1880(64);
        // Restores text saved by setResults or doSearch, so the query survives the field being
        // recreated.
        search.method_1852(preservedText);
        method_37063(search);
        method_48265(search);
    }

    /**
     * Copies the list so later changes by the caller do not show here, maps null to an empty list,
     * and picks the status from whether anything matched; a null element inside the list makes
     * List.copyOf throw.
     */
    public void setResults(List<ClairvoyanceClientEntrypoint.SearchResult> newResults) {
        // Reads the current field text before method_41843 runs, keeping the last saved text if no
        // field exists yet.
        preservedText = search == null ? preservedText : search.method_1882();
        results = newResults == null ? List.of() : List.copyOf(newResults);
        status = results.isEmpty() ? "No matching target found" : "Select the correct identity";
        method_41843();
    }

    /**
     * Trims the query and stores it for restoring; an empty query only changes the status and
     * sends nothing.
     */
    private void doSearch() {
        if (search == null) return;
        String query = search.method_1882().trim();
        preservedText = query;
        if (query.isEmpty()) {
            status = "Enter an IGN or UUID first";
            return;
        }
        status = "Searching...";
        // The status stays at Searching until setResults replaces it.
        ClairvoyanceClientEntrypoint.sendSearch(query);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Either of these two key codes starts a search and returns true, so super never sees it;
        // all other keys go to super.
        if (keyCode == 257 || keyCode == 335) {
            doSearch();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Same rectangle as the SEARCH box drawn in method_25394: 74 by 20, starting 96 in
            // from the right edge, which leaves 22 pixels of margin on the right.
            int buttonX = panelX + panelW - 96;
            int buttonY = panelY + 86;
            if (mouseX >= buttonX && mouseX < buttonX + 74 && mouseY >= buttonY && mouseY < buttonY + 20) {
                doSearch();
                return true;
            }

            // Rows start 120 below the panel top and step by 20 (18 tall plus a 2-pixel gap). The
            // limit is panelY + 211, so rows at offsets 120, 140, 160, 180 and 200 fit, and at
            // most five are clickable, matching what is drawn.
            int y = panelY + 120;
            for (ClairvoyanceClientEntrypoint.SearchResult result : results) {
                if (mouseX >= panelX + 22 && mouseX < panelX + panelW - 22 && mouseY >= y && mouseY < y + 18) {
                    ClairvoyanceClientEntrypoint.select(result.uuid());
                    // Guarded because field_22787 can be null; the selection has already been sent
                    // by this point.
                    if (field_22787 != null) {
                        field_22787.method_1507(null);
                    }
                    return true;
                }
                y += 20;
                if (y > panelY + panelH - 24) break;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Fill order matters: first dim the whole area, then draw the panel body, then four
        // one-pixel strips along the panel's edges.
        graphics.method_25294(0, 0, field_22789, field_22790, 0x44000000);
        graphics.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xE6101720);
        graphics.method_25294(panelX, panelY, panelX + panelW, panelY + 1, 0xFF54C7FF);
        graphics.method_25294(panelX, panelY, panelX + 1, panelY + panelH, 0xFF54C7FF);
        graphics.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, 0xFF54C7FF);
        graphics.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF54C7FF);
        drawCentered(graphics, field_22793, "CLAIRVOYANCE", field_22789 / 2, panelY + 15, 0xFFB8E8FF);
        drawCentered(graphics, field_22793, "Identify a consciousness by IGN or UUID", field_22789 / 2, panelY + 31, 0xFFD7E7F0);
        graphics.method_25303(field_22793, status, panelX + 22, panelY + 46, 0xFF8FB8CC);

        // Must match the button hit box in method_25402.
        int buttonX = panelX + panelW - 96;
        int buttonY = panelY + 86;
        graphics.method_25294(buttonX, buttonY, buttonX + 74, buttonY + 20, 0xFF173B50);
        graphics.method_25303(field_22793, "SEARCH", buttonX + 18, buttonY + 6, 0xFFFFFFFF);

        int y = panelY + 120;
        for (ClairvoyanceClientEntrypoint.SearchResult result : results) {
            // Hover uses the same row rectangle as the click test, and the loop breaks at the same
            // limit.
            boolean hover = mouseX >= panelX + 22 && mouseX < panelX + panelW - 22 && mouseY >= y && mouseY < y + 18;
            graphics.method_25294(panelX + 22, y, panelX + panelW - 22, y + 18, hover ? 0xCC285A72 : 0xAA172D3A);
            graphics.method_25303(field_22793, result.name(), panelX + 30, y + 5, 0xFFFFFFFF);
            y += 20;
            if (y > panelY + panelH - 24) break;
        }

        // Called after the panel fills, so whatever the superclass draws, including the search
        // field, lands on top of them.
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Approximates centering by assuming 6 pixels per character instead of measuring with font;
     * the 12-character title starts 12 * 6 / 2 = 36 pixels left of x.
     */
    private static void drawCentered(class_332 graphics, class_327 font, String text, int x, int y, int color) {
        graphics.method_25303(font, text, x - text.length() * 6 / 2, y, color);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
