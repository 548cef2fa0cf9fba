/*
 * Post-processes the text lines of a reading into a new list, leaving the input list unmodified.
 * Each IMPRESSION header is dropped together with the lines after it, up to the next known header.
 * The first POWER RESIDUE section is then replaced by a normalized block. The three public entry
 * points share clean and differ only in how the residue is read: the entity path uses the last
 * "Received:" line of the section, and the item and block paths parse the first line after the
 * header. Section boundaries come from HEADERS via isHeader and sectionEnd, so a header missing
 * from that set counts as body text.
 */
package com.obretia.clairsentience;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Final layout cleanup for object/block/entity clairsentience.
 * It drops IMPRESSION sections and rewrites the POWER RESIDUE section into
 * separate Power, Used by and When lines.
 */
public final class ClairsentienceV354PostProcessor {
    /**
     * Stored in upper case; isHeader trims and upper-cases a line before lookup, so " power
     * residue " counts as a header.
     */
    private static final Set<String> HEADERS = new HashSet<>(Set.of(
        "SUBJECT",
        "LAST INJURY",
        "RECENT ECHO",
        "POWER RESIDUE",
        "VIOLENT ECHO",
        "OBJECT",
        "ORIGIN",
        "OWNERSHIP TRACE",
        "RECENT USE",
        "BLOCK",
        "FOCUSED BLOCK",
        "CONTACT TRACE",
        "CONTAINER TRACE",
        "AREA ECHO",
        "IMPRESSION"
    ));

    private ClairsentienceV354PostProcessor() {
    }

    public static List<String> processEntity(List<String> lines) {
        ArrayList<String> cleaned = clean(lines);
        rewriteEntityPowerResidue(cleaned);
        return cleaned;
    }

    public static List<String> processItem(List<String> lines) {
        ArrayList<String> cleaned = clean(lines);
        rewriteObjectOrBlockPowerResidue(cleaned, false);
        return cleaned;
    }

    public static List<String> processBlock(List<String> lines) {
        ArrayList<String> cleaned = clean(lines);
        rewriteObjectOrBlockPowerResidue(cleaned, true);
        return cleaned;
    }

    /**
     * Null input gives an empty list, and null lines are skipped. An IMPRESSION line (trimmed, any
     * case) and its body are skipped up to the next header. Example: [IMPRESSION, a, b, OBJECT, c]
     * yields [OBJECT, c]. If no header follows, everything to the end is dropped.
     */
    private static ArrayList<String> clean(List<String> lines) {
        ArrayList<String> out = new ArrayList<>();
        if (lines == null) return out;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null) continue;
            String trimmed = line.trim();
            if ("IMPRESSION".equalsIgnoreCase(trimmed)) {
                i++;
                while (i < lines.size()) {
                    String next = lines.get(i);
                    if (next != null && isHeader(next)) {
                        // Step back one so the loop's own i++ lands on the header and it is kept
                        // rather than skipped.
                        i--;
                        break;
                    }
                    i++;
                }
                continue;
            }
            out.add(line);
        }
        return out;
    }

    /**
     * Only the first POWER RESIDUE header is handled. Within its section, the last line starting
     * with "Received:" (any case) wins. With no such line, the whole section, header included, is
     * removed.
     */
    private static void rewriteEntityPowerResidue(ArrayList<String> lines) {
        int start = indexOfHeader(lines, "POWER RESIDUE");
        if (start < 0) return;
        int end = sectionEnd(lines, start + 1);
        String received = null;
        for (int i = start + 1; i < end; i++) {
            String trimmed = safe(lines.get(i)).trim();
            if (trimmed.regionMatches(true, 0, "Received:", 0, 9)) {
                received = trimmed;
            }
        }
        if (received == null || received.isBlank()) {
            lines.subList(start, end).clear();
            return;
        }

        PowerInfo info = parseReceived(received);
        ArrayList<String> replacement = new ArrayList<>();
        replacement.add("POWER RESIDUE");
        // The fixed phrase is used when the parsed power is blank, for example when the line is
        // just "Received:".
        replacement.add("Power: " + fallback(info.power, "Unknown supernatural ability"));
        if (!info.source.isBlank()) replacement.add("Used by: " + info.source);
        if (!info.age.isBlank()) replacement.add("When: " + info.age);
        // Clearing and then inserting at the same index keeps the section in its original position
        // among the other sections.
        lines.subList(start, end).clear();
        lines.addAll(start, replacement);
    }

    /**
     * Only the line right after the header is parsed. An empty section or a blank parsed power
     * removes the section, and unlike the entity path there is no fallback power text.
     */
    private static void rewriteObjectOrBlockPowerResidue(ArrayList<String> lines, boolean block) {
        int start = indexOfHeader(lines, "POWER RESIDUE");
        if (start < 0) return;
        int end = sectionEnd(lines, start + 1);
        if (start + 1 >= end) {
            lines.subList(start, end).clear();
            return;
        }

        String premise = safe(lines.get(start + 1)).trim();
        PowerInfo info = parseGenericResidue(premise);
        if (info.power.isBlank()) {
            lines.subList(start, end).clear();
            return;
        }

        ArrayList<String> replacement = new ArrayList<>();
        replacement.add("POWER RESIDUE");
        replacement.add("Power: " + info.power);
        if (!info.source.isBlank()) replacement.add("Used by: " + info.source);
        if (!info.age.isBlank()) replacement.add("When: " + info.age);
        lines.subList(start, end).clear();
        lines.addAll(start, replacement);
    }

    /**
     * Strips the prefix, takes the age after the last " - ", then the source after the last " from
     * " in what remains. Example: "Received: Telekinesis from Unknown - 2 hours ago" gives power
     * "Telekinesis", source "Unknown" and age "2 hours ago". Both matches here are case-sensitive.
     */
    private static PowerInfo parseReceived(String line) {
        String text = line.trim();
        if (text.regionMatches(true, 0, "Received:", 0, 9)) text = text.substring(9).trim();

        String age = "";
        int dash = text.lastIndexOf(" - ");
        if (dash >= 0) {
            age = text.substring(dash + 3).trim();
            text = text.substring(0, dash).trim();
        }

        String source = "";
        int from = text.lastIndexOf(" from ");
        if (from >= 0) {
            source = text.substring(from + 6).trim();
            text = text.substring(0, from).trim();
        }

        return new PowerInfo(text, source, age);
    }

    /**
     * Splits a residue line of the form "power from source - age" or
     * "power - source source - age"; lines starting with "Received:" go through parseReceived.
     */
    private static PowerInfo parseGenericResidue(String line) {
        String text = line == null ? "" : line.trim();
        if (text.isBlank()) return new PowerInfo("", "", "");

        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith("received:")) return parseReceived(text);

        String age = "";
        int dash = text.lastIndexOf(" - ");
        if (dash >= 0) {
            age = text.substring(dash + 3).trim();
            text = text.substring(0, dash).trim();
        }

        String source = "";
        String textLower = text.toLowerCase(Locale.ROOT);
        // Matched on a lower-cased copy, so the marker is case-insensitive; 10 is the length of "
        // - source ". Example: "Fire Blast - Source Unknown - 3 days ago" gives age "3 days ago",
        // source "Unknown" and power "Fire Blast".
        int sourceHeader = textLower.lastIndexOf(" - source ");
        if (sourceHeader >= 0) {
            source = text.substring(sourceHeader + 10).trim();
            text = text.substring(0, sourceHeader).trim();
        } else {
            // Unlike parseReceived, " from " is matched here regardless of case.
            int from = textLower.lastIndexOf(" from ");
            if (from >= 0) {
                source = text.substring(from + 6).trim();
                text = text.substring(0, from).trim();
            }
        }

        return new PowerInfo(text, source, age);
    }

    private static int indexOfHeader(List<String> lines, String header) {
        for (int i = 0; i < lines.size(); i++) {
            if (header.equalsIgnoreCase(safe(lines.get(i)).trim())) return i;
        }
        return -1;
    }

    /**
     * Returns the index of the next header at or after fromInclusive, or the list size, so
     * subList(start, end) covers the header plus its body.
     */
    private static int sectionEnd(List<String> lines, int fromInclusive) {
        for (int i = fromInclusive; i < lines.size(); i++) {
            if (isHeader(lines.get(i))) return i;
        }
        return lines.size();
    }

    private static boolean isHeader(String line) {
        return HEADERS.contains(safe(line).trim().toUpperCase(Locale.ROOT));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String fallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * The parsers never put null in any component; they use "" defaults and trimmed substrings, so
     * callers call isBlank directly.
     */
    private record PowerInfo(String power, String source, String age) {
    }
}
