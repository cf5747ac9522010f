/*
 * Encodes and strictly decodes a two-key message that carries one keybinding flag.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonObject;

import java.util.Set;

/**
 * The keybinding policy that servers once sent. Clients still recognise it, and keep their own
 * preference.
 */
public record UiAccessPolicy(boolean keybindEnabled) {
    /**
     * A 128-character cap, which comfortably fits the two short keys.
     */
    private static final int MAX_LENGTH = 128;

    public static String encode(UiAccessPolicy policy) {
        JsonObject message = new JsonObject();
        message.addProperty("protocol", ProtocolJson.VERSION);
        message.addProperty("keybindEnabled", policy.keybindEnabled());
        return message.toString();
    }

    public static UiAccessPolicy decode(String json) {
        JsonObject message = ProtocolJson.object(json, MAX_LENGTH);
        ProtocolJson.version(message);
        // Exactly these two keys are allowed, and a message carrying any other key is refused.
        ProtocolJson.fields(message, Set.of("protocol", "keybindEnabled"));
        return new UiAccessPolicy(ProtocolJson.bool(message, "keybindEnabled"));
    }
}
