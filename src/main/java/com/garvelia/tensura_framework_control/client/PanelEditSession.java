/*
 * Keeps drafts per field across selections and tracks at most one edit in flight; submit replaces
 * any earlier pending edit. The server answers by request id through reject or acknowledge, and
 * snapshots arrive through synchronizedRevision. reject, a successful synchronizedRevision and
 * timeout each clear the pending edit, so the next one can be sent.
 */
package com.garvelia.tensura_framework_control.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The panel's typed drafts per entry and field, and the one edit in flight. An edit completes when
 * its save is acknowledged and a snapshot at or past that revision has arrived, in either order.
 */
public final class PanelEditSession {
    /** One field of one catalog entry. */
    public record Target(String entry, String field) {}

    /** The edit in flight, with the revision the server acknowledged for it, if any yet. */
    public static final class Pending {
        private final long request;
        private final Target target;
        private final String text;
        private final boolean reset;
        private final long started;
        /**
         * Null until acknowledge stores the server's revision for this request.
         */
        private Long acknowledged;

        private Pending(long request, Target target, String text, boolean reset, long started) {
            this.request = request;
            this.target = target;
            this.text = text;
            this.reset = reset;
            this.started = started;
        }

        public Target target() {
            return target;
        }
    }

    private static final long TIMEOUT_NANOS = 10_000_000_000L;
    private final Map<Target, String> drafts = new HashMap<>();
    private Pending pending;

    /** A null target, when nothing is selected, keeps no draft. */
    public void draft(Target target, String text) {
        if (target != null) drafts.put(target, text);
    }

    public String draft(Target target) {
        return target == null ? null : drafts.get(target);
    }

    public boolean dirty(Target target) {
        // Any stored draft counts as dirty, even one equal to the value on the server.
        return draft(target) != null;
    }

    public void submit(long request, Target target, String text, boolean reset, long nowNanos) {
        pending = new Pending(request, target, text, reset, nowNanos);
    }

    public Pending pending() {
        return pending;
    }

    /** A rejection ends the edit only when it answers that edit's request; the draft stays. */
    public void reject(long request) {
        if (pending != null && pending.request == request) pending = null;
    }

    public void acknowledge(long request, long revision) {
        // Answers for other requests are ignored, so a late reply to a replaced edit changes
        // nothing.
        if (pending != null && pending.request == request) pending.acknowledged = revision;
    }

    /**
     * True once, when the acknowledged edit is matched by a snapshot revision. The draft is then
     * dropped if it still holds the text that was sent, and always after a reset.
     */
    public boolean synchronizedRevision(long snapshotRevision) {
        // A snapshot before the acknowledgement, or one below its revision, leaves the edit
        // pending; e.g. with 7 acknowledged, snapshot 6 waits while 7 or 8 completes.
        if (pending == null || pending.acknowledged == null || snapshotRevision < pending.acknowledged) return false;
        // A draft typed after sending differs from the sent text and is kept, unless the edit was
        // a reset.
        if (pending.reset || pending.text.equals(drafts.get(pending.target))) drafts.remove(pending.target);
        pending = null;
        return true;
    }

    /** True once, when the edit in flight has waited 10 s; it is then given up. */
    public boolean timeout(long nowNanos) {
        // Exactly 10 s is not yet a timeout; the wait must exceed it.
        if (pending == null || nowNanos - pending.started <= TIMEOUT_NANOS) return false;
        pending = null;
        return true;
    }
}
