/*
 * Decodes and checks one client panel message. It verifies the protocol version, the action and
 * the exact set of keys allowed for that action. A query decodes with a null mutation; every other
 * action carries a Mutation. dispatchMutation then checks the permission level before handing that
 * mutation to the caller's handler. Every rejection surfaces as an IllegalArgumentException from
 * ProtocolJson or from the checks here.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** One decoded client request: a query, or a mutation of the rules. */
public record PanelRequest(String action, long request, Mutation mutation) {
    /** The fields that do not belong to the action are null; a null value on an edit is a reset. */
    public record Mutation(String action, long revision, String entry, String field, Double value, String kind,
            String operation, String skill) {}

    /** Carries out a mutation; an IOException is a failed save. */
    @FunctionalInterface
    public interface Handler {
        void apply(Mutation mutation) throws IOException;
    }

    /**
     * Caps each text field at 2048 characters, except action, which is capped at 32.
     */
    private static final int MAX_TEXT = 2048;

    /** Checks the protocol and the exact field set of the action. */
    public static PanelRequest decode(JsonObject message) {
        ProtocolJson.version(message);
        String action = ProtocolJson.text(message, "action", 32);
        long request = ProtocolJson.integer(message, "request");
        List<String> keys = switch (action) {
            case "query" -> List.of();
            // An edit carries either reset or value, never both. If both are present, value is not
            // expected and the field check fails.
            case "edit" -> List.of("revision", "entry", "field", message.has("reset") ? "reset" : "value");
            case "race_skill", "mob_skill" -> List.of("revision", "entry", "kind", "operation", "skill");
            case "race_skills_reset", "mob_skills_reset" -> List.of("revision", "entry");
            default -> throw new IllegalArgumentException("Unknown action: " + action);
        };
        Set<String> expected = new HashSet<>(keys);
        // Every action also needs these three keys, so a missing or extra key fails the fields
        // check.
        expected.addAll(Set.of("protocol", "request", "action"));
        ProtocolJson.fields(message, expected);
        if (action.equals("query")) return new PanelRequest(action, request, null);
        // reset is only ever true, so any other value is refused. A reset then shows up as a null
        // value in the Mutation.
        if (message.has("reset") && !ProtocolJson.bool(message, "reset"))
            throw new IllegalArgumentException("reset must be true");
        // Keys that do not belong to the action are absent at this point, so optional returns null
        // for them. For example, a race_skill message has a null field and value.
        return new PanelRequest(action, request, new Mutation(action, ProtocolJson.integer(message, "revision"),
                ProtocolJson.text(message, "entry", MAX_TEXT), optional(message, "field"),
                message.has("value") ? ProtocolJson.finite(message, "value") : null,
                optional(message, "kind"), optional(message, "operation"), optional(message, "skill")));
    }

    /** Hands the mutation to the handler; a permission below 2 is refused before it runs. */
    public void dispatchMutation(int permission, Handler handler) throws IOException {
        // A query has no mutation, so dispatching it is an error.
        if (mutation == null) throw new IllegalArgumentException("Not a mutation: " + action);
        // Permission is checked here, before the handler runs, so a level-0 or level-1 sender
        // never reaches apply.
        if (permission < 2) throw new IllegalArgumentException("tensura_framework_control.error.permission");
        handler.apply(mutation);
    }

    private static String optional(JsonObject message, String key) {
        return message.has(key) ? ProtocolJson.text(message, key, MAX_TEXT) : null;
    }
}
