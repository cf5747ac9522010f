/*
 * Rebuilds snapshot documents from chunk messages and keeps partial assemblies keyed by snapshot
 * id. Each accept call first drops assemblies older than the expiry and validates the chunk. It
 * then files the chunk and returns the joined document once every index is filled. reset drops
 * everything.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the chunks of each snapshot id until all have arrived. A snapshot still incomplete 10 s
 * after its first chunk is dropped.
 */
public final class SnapshotAssembler {
    /** A whole snapshot document and whether it asks to open the panel. */
    public record Document(String json, boolean open) {}

    /**
     * 10 seconds expressed in nanoseconds, the unit of the nowNanos argument.
     */
    private static final long EXPIRY_NANOS = 10_000_000_000L;

    private static final class Pending {
        final int total;
        final boolean open;
        final long request;
        final long started;
        final String[] parts;
        /**
         * Counts distinct indexes filled, so a repeated chunk does not count twice.
         */
        int received;

        Pending(int total, boolean open, long request, long started) {
            this.total = total;
            this.open = open;
            this.request = request;
            this.started = started;
            parts = new String[total];
        }
    }

    private final Map<Long, Pending> pending = new HashMap<>();

    /** @return the whole document once the last chunk of the id is in, otherwise null. */
    public Document accept(long id, int total, int index, String data, boolean open, long request, long nowNanos) {
        // Expiry runs only when a chunk arrives, so a stale assembly stays until the next call.
        // Subtracting the two times, rather than comparing them, keeps the test correct if the
        // nanosecond clock wraps.
        pending.values().removeIf(old -> nowNanos - old.started > EXPIRY_NANOS);
        if (total < 1 || total > SnapshotChunks.MAX_PARTS || index < 0 || index >= total || data == null)
            throw new IllegalArgumentException("Invalid snapshot chunk " + index + "/" + total);
        // The first chunk of an id fixes total, open and request for the rest.
        Pending assembly = pending.computeIfAbsent(id, ignored -> new Pending(total, open, request, nowNanos));
        // A chunk that disagrees with its assembly discards the whole assembly, not just that
        // chunk.
        if (assembly.total != total || assembly.open != open || assembly.request != request) {
            pending.remove(id);
            throw new IllegalArgumentException("Snapshot chunk does not match its snapshot " + id);
        }
        // A repeated index keeps the first data and is otherwise ignored.
        if (assembly.parts[index] == null) {
            assembly.parts[index] = data;
            assembly.received++;
        }
        // For total 3 and chunks arriving as 2, 0, 0, 1, received goes 1, 2, 2, 3, so only the
        // fourth call returns a document.
        if (assembly.received < total) return null;
        pending.remove(id);
        // The parts are joined in index order, whatever order the chunks arrived in.
        return new Document(String.join("", assembly.parts), open);
    }

    public void reset() {
        pending.clear();
    }
}
