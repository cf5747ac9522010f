/*
 * Provides the strict field readers that every panel message decoder uses. A decoder first calls
 * object to get exactly one JSON object under a length cap. It then checks the protocol with
 * version and the key set with fields. Finally it reads each field with integer, finite, text or
 * bool. Gson's own parse errors are rewrapped, so callers catch only IllegalArgumentException.
 */
package com.garvelia.tensura_framework_control.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

import com.garvelia.tensura_framework_control.rule.RuleStore;

/** Strict reading of the panel's JSON messages. Every failure is an IllegalArgumentException. */
public final class ProtocolJson {
    public static final int VERSION = 5;
    /**
     * The JSON tree is read through an adapter that RuleStore.JSON provides.
     */
    private static final TypeAdapter<JsonElement> ELEMENT = RuleStore.JSON.getAdapter(JsonElement.class);

    private ProtocolJson() {}

    /** One JSON object of at most maxLength characters, with nothing after it. */
    public static JsonObject object(String json, int maxLength) {
        // The length is checked before any parsing, so an oversized message is never read.
        if (json == null || json.length() > maxLength) throw new IllegalArgumentException("Message too long");
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            JsonElement element = ELEMENT.read(reader);
            // The END_DOCUMENT check rejects trailing content. For example, {}{} parses one object
            // and then fails here.
            if (reader.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject())
                throw new IllegalArgumentException("Message is not one JSON object");
            return element.getAsJsonObject();
        } catch (IOException | IllegalStateException malformed) {
            throw new IllegalArgumentException("Malformed message", malformed);
        }
    }

    /** A whole number that fits a long. */
    public static long integer(JsonObject object, String key) {
        try {
            // 3 and 3.0 both give 3. 3.5 and 1e30 fail longValueExact and are reported as not an
            // integer.
            return number(object, key).getAsBigDecimal().longValueExact();
        } catch (ArithmeticException | NumberFormatException notWhole) {
            throw new IllegalArgumentException("Not an integer: " + key);
        }
    }

    public static double finite(JsonObject object, String key) {
        double value = number(object, key).getAsDouble();
        // A literal such as 1e400 parses to Infinity and is refused here.
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Not a finite number: " + key);
        return value;
    }

    public static String text(JsonObject object, String key, int maxLength) {
        // The pattern match also handles a missing key, because null is not a JsonPrimitive.
        if (!(object.get(key) instanceof JsonPrimitive value) || !value.isString() || value.getAsString().length() > maxLength)
            throw new IllegalArgumentException("Not a text of at most " + maxLength + " characters: " + key);
        return value.getAsString();
    }

    /** A JSON true or false. */
    static boolean bool(JsonObject object, String key) {
        if (!(object.get(key) instanceof JsonPrimitive value) || !value.isBoolean())
            throw new IllegalArgumentException("Not a boolean: " + key);
        return value.getAsBoolean();
    }

    /** The object must have exactly these keys. */
    public static void fields(JsonObject object, Set<String> keys) {
        // A missing key and an extra key fail alike, because the two sets must be equal.
        if (!object.keySet().equals(keys)) throw new IllegalArgumentException("Unexpected fields " + object.keySet());
    }

    public static void version(JsonObject object) {
        // The number's text is compared, so the protocol matches only when written exactly as 5. A
        // value of 5.0 fails. The thrown message is a translation key.
        if (!(object.get("protocol") instanceof JsonPrimitive value) || !value.isNumber()
                || !value.getAsString().equals(Integer.toString(VERSION)))
            throw new IllegalArgumentException("tensura_framework_control.error.protocol");
    }

    private static JsonPrimitive number(JsonObject object, String key) {
        if (!(object.get(key) instanceof JsonPrimitive value) || !value.isNumber())
            throw new IllegalArgumentException("Not a number: " + key);
        return value;
    }
}
