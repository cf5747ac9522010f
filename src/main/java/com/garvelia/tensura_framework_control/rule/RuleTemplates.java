/*
 * Owns the global defaults file under the config folder and copies it into a world's store.
 * ensureGlobal either creates that file or proves that it parses. seedWorld reads it, gives the
 * validator a chance to throw, and only then writes the world's file.
 */
package com.garvelia.tensura_framework_control.rule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/** The global default rules in the config folder, copied into each new world. */
public final class RuleTemplates {
    private final RuleStore global;

    public RuleTemplates(Path configFolder) {
        global = new RuleStore(configFolder.resolve("tensura_framework_control").resolve("defaults.json"));
    }

    public RuleStore globalStore() {
        return global;
    }

    /** Creates empty global defaults when there are none, and otherwise checks that they read. */
    public void ensureGlobal() throws IOException {
        if (Files.exists(global.path())) global.read();
        else global.write(Rules.empty());
    }

    /** A world that has no rules file yet gets the global defaults, once the validator accepts them. */
    public void seedWorld(RuleStore world, Consumer<Rules> validator) throws IOException {
        // An existing world file is never overwritten, and nothing is copied when there are no
        // global defaults.
        if (Files.exists(world.path()) || !Files.exists(global.path())) return;
        Rules defaults = global.read();
        validator.accept(defaults);
        world.write(defaults);
    }
}
