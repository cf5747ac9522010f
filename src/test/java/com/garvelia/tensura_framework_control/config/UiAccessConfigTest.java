package com.garvelia.tensura_framework_control.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiAccessConfigTest {
    @TempDir
    Path config;

    @Test
    void keybindingPreferenceIsSavedAndReadBackByAFreshInstance() throws IOException {
        UiAccessConfig first = new UiAccessConfig(config);
        assertTrue(first.load().keybindEnabled());
        assertEquals(config.resolve("tensura_framework_control/ui.json"), first.path());
        assertTrue(Files.isRegularFile(first.path()));

        first.update(false);
        assertFalse(first.settings().keybindEnabled());
        assertFalse(new UiAccessConfig(config).load().keybindEnabled());
    }

    @Test
    void aMalformedFileThrowsAndKeepsTheLastSettings() throws IOException {
        UiAccessConfig local = new UiAccessConfig(config);
        local.update(false);
        Files.writeString(local.path(), "{\"keybindEnabled\": \"yes\"}");
        assertThrows(IOException.class, local::load);
        assertFalse(local.settings().keybindEnabled());
    }
}
