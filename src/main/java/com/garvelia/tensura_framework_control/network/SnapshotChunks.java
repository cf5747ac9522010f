/*
 * Cuts a document into consecutive substrings whose JSON-escaped length stays within a fixed
 * budget. Joining the parts in order gives back the document.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a snapshot document into parts that each fit one payload once escaped into a chunk
 * message, whose other fields take at most a few hundred characters.
 */
public final class SnapshotChunks {
    /** The most parts a snapshot may have; the assembler accepts no more. */
    public static final int MAX_PARTS = 256;
    /** Escaped characters per part, below the payload's 30,000 characters. */
    private static final int PART_BUDGET = 29_000;

    private SnapshotChunks() {}

    /** Throws for a document that would need more than MAX_PARTS parts. */
    public static List<String> split(String document) {
        List<String> parts = new ArrayList<>();
        // start marks where the current part begins; cost is the escaped length taken up so far.
        int start = 0, cost = 0;
        for (int index = 0; index < document.length(); index++) {
            int next = escapedLength(document.charAt(index));
            // A surrogate pair is never cut in two.
            if (cost + next > PART_BUDGET && !Character.isLowSurrogate(document.charAt(index))) {
                parts.add(document.substring(start, index));
                start = index;
                cost = 0;
            }
            cost += next;
        }
        // The last part is always added, so an empty document gives one empty part. 30,000 plain
        // characters give parts of 29,000 and 1,000.
        parts.add(document.substring(start));
        // The size is checked only after splitting, against the limit that SnapshotAssembler also
        // enforces.
        if (parts.size() > MAX_PARTS)
            throw new IllegalArgumentException("Snapshot too large to send: " + document.length() + " characters");
        return parts;
    }

    /** The length of the character once written as a JSON string character. */
    private static int escapedLength(char character) {
        return switch (character) {
            // Each of these is written as a backslash and one letter.
            case '"', '\\', '\n', '\r', '\t', '\b', '\f' -> 2;
            case '\u2028', '\u2029' -> 6;
            default -> character < 0x20 ? 6 : 1;
        };
    }
}
