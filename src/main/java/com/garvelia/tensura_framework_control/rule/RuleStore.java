/*
 * Loads and saves a Rules value at one fixed path through a shared pretty-printing Gson. read
 * turns every parse problem into an IOException and never writes. write creates any missing parent
 * folders and replaces the file.
 */
package com.garvelia.tensura_framework_control.rule;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads and writes one rules file as JSON. */
public final class RuleStore {
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path path;

    public RuleStore(Path path) {
        this.path = path;
    }

    public Path path() {
        return path;
    }

    /** A missing file reads as empty rules. A file that does not parse is left alone and throws. */
    public Rules read() throws IOException {
        if (!Files.exists(path)) return Rules.empty();
        try {
            Rules rules = JSON.fromJson(Files.readString(path), Rules.class);
            // Gson returns null for blank text, so an empty file is refused instead of being read
            // as empty rules.
            if (rules == null) throw new IOException("Empty rules file " + path);
            return rules;
        } catch (RuntimeException invalid) {
            throw new IOException("Unreadable rules file " + path + ": " + invalid.getMessage(), invalid);
        }
    }

    public void write(Rules rules) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, JSON.toJson(rules));
    }
}
