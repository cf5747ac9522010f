/*
 * Reads and writes a one-field JSON preference file and caches the last good settings in memory.
 * Call load once at startup. update writes the file first and replaces the cached settings only
 * after the write succeeds.
 */
package com.garvelia.tensura_framework_control.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The client's own preference file, config/tensura_framework_control/ui.json. Only load (when the
 * file is missing) and update write it.
 */
public final class UiAccessConfig {
    public record Settings(boolean keybindEnabled) {}

    private final Path path;
    /**
     * volatile, so settings() read on another thread sees the last value assigned.
     */
    private volatile Settings settings = new Settings(true);

    public UiAccessConfig(Path configFolder) {
        path = configFolder.resolve("tensura_framework_control").resolve("ui.json");
    }

    public Path path() {
        return path;
    }

    /** The last settings read or written; the defaults until then. */
    public Settings settings() {
        return settings;
    }

    /** A missing file is created with the defaults. A malformed one throws and keeps the settings. */
    public Settings load() throws IOException {
        // A missing file is written with the current in-memory value, which is the default true
        // until something is set.
        if (!Files.exists(path)) {
            update(settings.keybindEnabled());
            return settings;
        }
        try {
            // A file whose top level is not an object makes getAsJsonObject throw. The catch below
            // turns that into an IOException.
            JsonElement value = JsonParser.parseString(Files.readString(path)).getAsJsonObject().get("keybindEnabled");
            // A missing key, a string "true" or a number all fail here, and the cached settings
            // stay unchanged.
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
                throw new IOException("No keybindEnabled boolean in " + path);
            return settings = new Settings(value.getAsBoolean());
        } catch (RuntimeException invalid) {
            throw new IOException("Unreadable " + path + ": " + invalid.getMessage(), invalid);
        }
    }

    public void update(boolean keybindEnabled) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("keybindEnabled", keybindEnabled);
        Files.createDirectories(path.getParent());
        // The file becomes {"keybindEnabled":true} or false, followed by a newline.
        Files.writeString(path, json + "\n");
        settings = new Settings(keybindEnabled);
    }
}
