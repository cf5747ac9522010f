/*
 * Carries control-panel traffic between client and server as JSON text inside
 * FrameworkControlPayload, with the actual transport plugged in through serverSender,
 * clientSender, clientAvailability and clientReceiver. On the client, each action method builds a
 * JSON object and hands it to send, which stamps the protocol and a rising request number and
 * returns that number, or -1 when no transport is ready. On the server, receiveServer parses the
 * message and throttles each player through LAST_QUERY. It then either streams a chunked snapshot
 * for a query, or applies a mutation through FrameworkControl and replies with the saved revision
 * or an error code that echoes the request number.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.validation.ConcurrentServerSmoke;
import com.garvelia.tensura_framework_control.validation.LinkServerSmoke;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class FrameworkControlNetwork {
    /**
     * Server-to-client sender; while it is null, deliver returns false and snapshot sends nothing.
     */
    private static BiConsumer<ServerPlayer, FrameworkControlPayload> toPlayer;
    /**
     * Client-to-server sender; while it is null, available() is false and every client action
     * returns -1.
     */
    private static Consumer<FrameworkControlPayload> toServer;
    /**
     * Defaults to false, so sending stays off until a real check is installed.
     */
    private static BooleanSupplier clientAvailability = () -> false;
    /**
     * Defaults to a no-op, so payloads that arrive before a receiver is set are dropped.
     */
    private static Consumer<FrameworkControlPayload> clientReceiver = payload -> {};
    /**
     * System.nanoTime of each player's last request that passed the busy check; an entry lasts
     * until forget or clear removes it.
     */
    private static final Map<UUID, Long> LAST_QUERY = new HashMap<>();
    /**
     * Snapshot counter; it is pre-incremented, so the first snapshot gets id 1 and all chunks of
     * one snapshot share an id.
     */
    private static long serial;
    /**
     * Client request counter; it is pre-incremented, so real ids start at 1 and never collide with
     * -1 (not sent) or the 0 used for unrequested snapshots.
     */
    private static long requestSerial;

    private FrameworkControlNetwork() {
    }

    public static void serverSender(BiConsumer<ServerPlayer, FrameworkControlPayload> sender) {
        toPlayer = sender;
    }

    public static void clientSender(Consumer<FrameworkControlPayload> sender) {
        toServer = sender;
    }

    public static void clientAvailability(BooleanSupplier available) {
        clientAvailability = available;
    }

    /**
     * Both a sender and a true availability check are needed; send returns -1 without touching
     * requestSerial otherwise.
     */
    public static boolean available() {
        return toServer != null && clientAvailability.getAsBoolean();
    }

    public static void clientReceiver(Consumer<FrameworkControlPayload> receiver) {
        clientReceiver = receiver;
    }

    public static void receiveClient(FrameworkControlPayload payload) {
        clientReceiver.accept(payload);
    }

    public static void clear() {
        LAST_QUERY.clear();
    }

    /**
     * Removing the entry lets this player's next request skip the busy check.
     */
    public static void forget(UUID player) {
        LAST_QUERY.remove(player);
    }

    public static long query() {
        JsonObject message = new JsonObject();
        message.addProperty("action", "query");
        return send(message);
    }

    /**
     * A null value sends "reset": true instead of a value property; the result is the request id,
     * or -1 if nothing was sent.
     */
    public static long edit(long revision, String entry, String field, Double value) {
        JsonObject message = new JsonObject();
        message.addProperty("action", "edit");
        message.addProperty("revision", revision);
        message.addProperty("entry", entry);
        message.addProperty("field", field);
        if (value == null) {
            message.addProperty("reset", true);
        } else {
            message.addProperty("value", value);
        }
        return send(message);
    }

    public static long editRaceSkill(long revision, String entry, String kind, String operation,
                                     String skill) {
        JsonObject message = new JsonObject();
        message.addProperty("action", "race_skill");
        message.addProperty("revision", revision);
        message.addProperty("entry", entry);
        message.addProperty("kind", kind);
        message.addProperty("operation", operation);
        message.addProperty("skill", skill);
        return send(message);
    }

    public static long resetRaceSkills(long revision, String entry) {
        JsonObject message = new JsonObject();
        message.addProperty("action", "race_skills_reset");
        message.addProperty("revision", revision);
        message.addProperty("entry", entry);
        return send(message);
    }

    public static long editMobSkill(long revision, String entry, String kind, String operation,
                                    String skill) {
        JsonObject message = new JsonObject();
        message.addProperty("action", "mob_skill");
        message.addProperty("revision", revision);
        message.addProperty("entry", entry);
        message.addProperty("kind", kind);
        message.addProperty("operation", operation);
        message.addProperty("skill", skill);
        return send(message);
    }

    public static long resetMobSkills(long revision, String entry) {
        JsonObject message = new JsonObject();
        message.addProperty("action", "mob_skills_reset");
        message.addProperty("revision", revision);
        message.addProperty("entry", entry);
        return send(message);
    }

    /**
     * Availability is checked before the increment, so refused sends consume no number; for
     * example, two sent messages followed by one refused one leave the next successful send
     * returning 3.
     */
    private static long send(JsonObject message) {
        if (!available()) return -1L;
        long request = ++requestSerial;
        message.addProperty("protocol", ProtocolJson.VERSION);
        message.addProperty("request", request);
        toServer.accept(new FrameworkControlPayload(message.toString()));
        return request;
    }

    public static void receiveServer(ServerPlayer player, FrameworkControlPayload payload) {
        // Stays 0 until a request number is read, so errors raised during parsing are answered as
        // request 0.
        long requestId = 0L;
        try {
            JsonObject message = ProtocolJson.object(payload.json(), 2048);
            try {
                // A negative number is clamped to 0, and a missing or malformed one is ignored so
                // that an error reply can still go out.
                requestId = Math.max(0L, ProtocolJson.integer(message, "request"));
            } catch (RuntimeException ignored) {
            }
            long now = System.nanoTime();
            Long previous = LAST_QUERY.get(player.getUUID());
            // 250,000,000 ns is 250 ms, and the check runs before decoding. A rejected request
            // throws before the timestamp is updated: requests at 0 s and 0.1 s fail the second,
            // but a third at 0.26 s passes.
            if (previous != null && now - previous < 250_000_000L) {
                throw new IllegalArgumentException("tensura_framework_control.error.busy");
            }
            // The timestamp is recorded before decoding and dispatch, so a request that fails
            // later still starts a new 250 ms window.
            LAST_QUERY.put(player.getUUID(), now);
            PanelRequest request = PanelRequest.decode(message);
            // A query is answered only with a snapshot opened on the client, echoing the request
            // id, and no "saved" reply.
            if (request.action().equals("query")) {
                snapshot(player, true, request.request());
                return;
            }
            // Level 0 or 2 is handed to both dispatchMutation and FrameworkControl, depending on
            // whether the player has permission level 2.
            int permission = player.hasPermissions(2) ? 2 : 0;
            request.dispatchMutation(permission, mutation -> {
                String actor = player.getGameProfile().getName();
                switch (mutation.action()) {
                    case "race_skill" -> FrameworkControl.editRaceSkill(
                            permission, mutation.revision(), mutation.entry(), mutation.kind(),
                            mutation.operation(), mutation.skill(), actor);
                    case "race_skills_reset" -> FrameworkControl.resetRaceSkills(
                            permission, mutation.revision(), mutation.entry(), actor);
                    case "mob_skill" -> FrameworkControl.editMobSkill(
                            permission, mutation.revision(), mutation.entry(), mutation.kind(),
                            mutation.operation(), mutation.skill(), actor);
                    case "mob_skills_reset" -> FrameworkControl.resetMobSkills(
                            permission, mutation.revision(), mutation.entry(), actor);
                    case "edit" -> FrameworkControl.edit(
                            permission, mutation.revision(), mutation.entry(), mutation.field(),
                            mutation.value(), actor);
                    // This exception lands in the catch below and reaches the client as
                    // invalid_request.
                    default -> throw new IllegalArgumentException("Unknown mutation");
                }
            });
            JsonObject saved = response(request.request());
            // Reports the rules revision read after the mutation ran.
            saved.addProperty("saved", FrameworkControl.rules().revision());
            deliver(player, saved);
            // These system properties switch on validation hooks; they stay off unless the
            // property is set to "true".
            if (Boolean.getBoolean("tensura_framework_control.link.smoke"))
                LinkServerSmoke.edited(player);
            if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke"))
                ConcurrentServerSmoke.edited(player);
        } catch (Exception e) {
            String reason = Objects.toString(e.getMessage(), "");
            // Only these four codes reach the client unchanged; any other message becomes
            // save_failure for an IOException or invalid_request otherwise, so raw exception text
            // is never sent.
            if (!Set.of("tensura_framework_control.error.permission",
                    "tensura_framework_control.error.revision",
                    "tensura_framework_control.error.busy",
                    "tensura_framework_control.error.protocol").contains(reason)) {
                reason = e instanceof IOException
                        ? "tensura_framework_control.error.save_failure"
                        : "tensura_framework_control.error.invalid_request";
            }
            JsonObject error = response(requestId);
            error.addProperty("error", reason);
            // Only save failures are logged; other rejections are answered silently.
            if (e instanceof IOException)
                FrameworkControl.LOG.warn("Framework Control could not save a rule change", e);
            deliver(player, error);
            if (Boolean.getBoolean("tensura_framework_control.link.smoke"))
                LinkServerSmoke.rejected(player, e.getMessage());
            if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke"))
                ConcurrentServerSmoke.rejected(player, e.getMessage());
        }
    }

    /**
     * Snapshots not tied to a client request carry request 0.
     */
    public static void snapshot(ServerPlayer player, boolean open) {
        snapshot(player, open, 0L);
    }

    /**
     * Accepts exactly one of "concurrent" or "link", and only while the matching system property
     * is on; anything else throws IllegalStateException. A link message is checked against the
     * field set protocol, link and revision, and its link value must be ready or race_ready with a
     * revision of at least 0. A failed delivery also throws.
     */
    public static void validationMessage(ServerPlayer player, String message) {
        JsonObject json = ProtocolJson.object(message, 1024);
        ProtocolJson.version(json);
        if (json.has("concurrent") && !json.has("link")
                && Boolean.getBoolean("tensura_framework_control.concurrent.smoke")) {
            ProtocolJson.text(json, "concurrent", 16);
        } else if (json.has("link") && !json.has("concurrent")
                && Boolean.getBoolean("tensura_framework_control.link.smoke")) {
            ProtocolJson.fields(json, Set.of("protocol", "link", "revision"));
            if (!Set.of("ready", "race_ready").contains(ProtocolJson.text(json, "link", 16))
                    || ProtocolJson.integer(json, "revision") < 0)
                throw new IllegalArgumentException("Invalid link baseline barrier");
        } else {
            throw new IllegalStateException("Validation messages are disabled for this test");
        }
        if (!deliver(player, json))
            throw new IllegalStateException("Validation participant could not receive its barrier");
    }

    /**
     * Shared envelope for replies, errors and snapshot chunks, so each one carries the protocol
     * and the request id.
     */
    private static JsonObject response(long request) {
        JsonObject message = new JsonObject();
        message.addProperty("protocol", ProtocolJson.VERSION);
        message.addProperty("request", request);
        return message;
    }

    /**
     * Returns false when no sender is set or when the sender throws a RuntimeException, which is
     * logged at debug level.
     */
    private static boolean deliver(ServerPlayer player, JsonObject message) {
        if (toPlayer == null) return false;
        try {
            toPlayer.accept(player, new FrameworkControlPayload(message.toString()));
            return true;
        } catch (RuntimeException exception) {
            FrameworkControl.LOG.debug("Framework Control panel delivery stopped for {}",
                    player.getUUID(), exception);
            return false;
        }
    }

    /**
     * Does nothing without a sender or a running server. The document includes the rules, whether
     * the player has permission level 2, and the current catalog.
     */
    private static void snapshot(ServerPlayer player, boolean open, long request) {
        if (toPlayer == null || FrameworkControl.server() == null) return;
        String document = PanelSnapshot.encode(new PanelSnapshot(
                FrameworkControl.rules(), player.hasPermissions(2),
                Catalog.build(FrameworkControl.server())));
        List<String> parts = SnapshotChunks.split(document);
        int total = parts.size();
        long id = ++serial;
        // A three-part document goes out as index 0, 1 and 2, each with total 3 and the same id,
        // so the client can reassemble it. The first failed delivery stops the loop and leaves the
        // client with a partial set.
        for (int index = 0; index < total; index++) {
            JsonObject chunk = response(request);
            chunk.addProperty("id", id);
            chunk.addProperty("index", index);
            chunk.addProperty("total", total);
            chunk.addProperty("open", open);
            chunk.addProperty("data", parts.get(index));
            if (!deliver(player, chunk)) return;
        }
    }
}
