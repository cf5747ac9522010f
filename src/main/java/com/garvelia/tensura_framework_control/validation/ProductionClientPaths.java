/*
 * Keeps the client fixtures from running outside a prepared game copy. Both verify methods compare
 * a normalised absolute path with the folder named by the system property. They also require that
 * resolving links gives back the same path. Nothing is cached, so a change to the property takes
 * effect on the next call.
 */
package com.garvelia.tensura_framework_control.validation;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The game folder of a disposable production client copy, set with the system property
 * tensura_framework_control.production.client. The client fixtures run only inside it.
 */
public final class ProductionClientPaths {
    private static final String PROPERTY = "tensura_framework_control.production.client";

    private ProductionClientPaths() {}

    public static boolean configured() {
        return !System.getProperty(PROPERTY, "").isBlank();
    }

    /** The configured copy, or the working folder when none is set. */
    public static Path expected() {
        return Path.of(System.getProperty(PROPERTY, "")).toAbsolutePath().normalize();
    }

    /** Throws unless the game folder is the configured copy, reached without links. */
    public static void verify(Path gameDirectory) throws IOException {
        Path actual = gameDirectory.toAbsolutePath().normalize();
        // toRealPath resolves links and throws an IOException when the folder does not exist, so a
        // missing folder also aborts.
        if (!configured() || !actual.equals(expected()) || !actual.toRealPath().equals(actual))
            throw new IllegalStateException("Not the configured production client copy: " + actual);
    }

    /** Throws unless the world is a framework-control-* world directly in the copy's saves folder. */
    public static void verifyWorld(Path world) throws IOException {
        Path actual = world.toAbsolutePath().normalize();
        // The parent must be exactly saves, so a world nested one level deeper is refused.
        if (!configured() || !expected().resolve("saves").equals(actual.getParent())
                || !actual.getFileName().toString().startsWith("framework-control-") || !actual.toRealPath().equals(actual))
            throw new IllegalStateException("Not a fixture world of the production client copy: " + actual);
    }
}
