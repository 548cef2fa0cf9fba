package com.obretia.clairsentience;

import java.util.ArrayList;
import java.util.List;

/**
 * Post-print overlays for Clairsentience entity and block readings.
 * Entity readings are delegated to ClairsentienceForensics.
 */
public final class ClairsentienceEnhancements {
    private ClairsentienceEnhancements() {}

    /**
     * Entity readings are passed unchanged to ClairsentienceForensics.
     */
    public static List<String> enhanceEntity(Object entity, List<String> baseLines) {
        return ClairsentienceForensics.enhanceEntity(entity, baseLines);
    }

    /**
     * Builds two sections. FOCUSED BLOCK takes the block lines without a leading "BLOCK" header,
     * or the no-history sentence when none is left.
     * AREA ECHO keeps only the four prefixed entity lines. A "no strong residual impression" line
     * ends the scan after earlier matches, and finding no match also yields the fallback sentence.
     */
    public static List<String> enhanceResidual(Object entity, Object block, List<String> entityLines, List<String> blockLines) {
        List<String> out = new ArrayList<>();
        out.add("FOCUSED BLOCK");
        if (blockLines != null && !blockLines.isEmpty()) {
            int start = "BLOCK".equalsIgnoreCase(blockLines.get(0)) ? 1 : 0;
            for (int i = start; i < blockLines.size(); i++) {
                String line = blockLines.get(i);
                if (line != null && !line.isBlank()) out.add(line);
            }
        }
        if (out.size() == 1) out.add("No significant block history recorded.");

        out.add("AREA ECHO");
        boolean wroteArea = false;
        if (entityLines != null) {
            for (String line : entityLines) {
                if (line == null || line.isBlank()) continue;
                String lower = line.toLowerCase();
                if (lower.startsWith("residual signatures:")) continue;
                if (lower.contains("carries no recent recorded violent echo")) continue;
                if (lower.startsWith("no strong residual impression")) {
                    out.add("No strong recent residual echo.");
                    wroteArea = true;
                    break;
                }
                if (lower.startsWith("strongest echo:")
                        || lower.startsWith("associated presence:")
                        || lower.startsWith("damage impression:")
                        || lower.startsWith("impression type:")) {
                    out.add(line);
                    wroteArea = true;
                }
            }
        }
        if (!wroteArea) out.add("No strong recent residual echo.");
        return out;
    }
}
