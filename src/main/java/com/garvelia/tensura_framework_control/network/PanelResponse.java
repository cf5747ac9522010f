/*
 * Decodes one server reply into a single record. The message shape decides the kind: an error
 * text, a saved revision number, or one chunk of a snapshot. Fields that do not belong to that
 * kind are null or zero.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;

import java.util.Set;

/** One decoded server reply: an error, a saved revision, or one chunk of a snapshot. */
public record PanelResponse(long request, String error, Long saved, long id, int total, int index, boolean open,
        String data) {
    /**
     * Caps the whole message, and also the error or data text within it, at 30,000 characters.
     */
    private static final int MAX_LENGTH = 30_000;

    public static PanelResponse decode(String json) {
        JsonObject message = ProtocolJson.object(json, MAX_LENGTH);
        ProtocolJson.version(message);
        long request = ProtocolJson.integer(message, "request");
        // A message with an error key is read as an error reply first, so it may carry nothing but
        // protocol, request and error.
        if (message.has("error")) {
            ProtocolJson.fields(message, Set.of("protocol", "request", "error"));
            return new PanelResponse(request, ProtocolJson.text(message, "error", MAX_LENGTH), null, 0L, 0, 0, false, null);
        }
        if (message.has("saved")) {
            ProtocolJson.fields(message, Set.of("protocol", "request", "saved"));
            return new PanelResponse(request, null, ProtocolJson.integer(message, "saved"), 0L, 0, 0, false, null);
        }
        // Any other message is a snapshot chunk. toIntExact throws ArithmeticException for counts
        // beyond int, and SnapshotAssembler checks the index and total ranges.
        ProtocolJson.fields(message, Set.of("protocol", "request", "id", "index", "total", "open", "data"));
        return new PanelResponse(request, null, null, ProtocolJson.integer(message, "id"),
                Math.toIntExact(ProtocolJson.integer(message, "total")), Math.toIntExact(ProtocolJson.integer(message, "index")),
                ProtocolJson.bool(message, "open"), ProtocolJson.text(message, "data", MAX_LENGTH));
    }
}
