// Stand-in for Mojang's DataFixerUpper JSON operations (the library is not served here), over Gson trees.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }
    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach((key, value) -> object.add(key.getAsString(), value));
        return object;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // Only string primitives pass here; DataFixerUpper's JsonOps also accepts a number
        // primitive and returns its text.
        return input instanceof JsonPrimitive primitive && primitive.isString()
                ? DataResult.success(primitive.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a JSON object: " + input);
        // JsonNull values are passed on unchanged here; DataFixerUpper's JsonOps turns them into
        // null.
        return DataResult.success(object.entrySet().stream()
                .map(entry -> Pair.<JsonElement, JsonElement>of(new JsonPrimitive(entry.getKey()), entry.getValue())));
    }

    @Override
    public String toString() { return "JSON"; }
}
