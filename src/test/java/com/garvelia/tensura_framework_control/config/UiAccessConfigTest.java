/*
 * Tests that a failed load of the UI access file leaves the last settings in place.
 */
package com.garvelia.tensura_framework_control.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiAccessConfigTest {
    @TempDir
    Path config;

    @Test
    void aMalformedFileThrowsAndKeepsTheLastSettings() throws IOException {
        UiAccessConfig local = new UiAccessConfig(config);
        local.update(false);
        // A string where keybindEnabled expects a boolean makes load throw IOException, and
        // settings() still shows false from update.
        Files.writeString(local.path(), "{\"keybindEnabled\": \"yes\"}");
        assertThrows(IOException.class, local::load);
        assertFalse(local.settings().keybindEnabled());
    }
}
