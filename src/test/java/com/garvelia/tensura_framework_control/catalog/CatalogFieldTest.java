package com.garvelia.tensura_framework_control.catalog;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CatalogFieldTest {
    @Test
    void validateRefusesOutOfRangeNonFiniteFractionalAndReadOnlyValues() {
        CatalogEntry.Field cooldown = new CatalogEntry.Field("cd.0", "l", "dynamic", "u", true, 0, 86_400, true);
        assertDoesNotThrow(() -> cooldown.validate(null));
        assertDoesNotThrow(() -> cooldown.validate(0D));
        assertDoesNotThrow(() -> cooldown.validate(86_400D));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(-1D));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(86_401D));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(1.5D));

        CatalogEntry.Field readOnly = new CatalogEntry.Field("energy_aura.0", "l", "dynamic_energy", "u", false, 0, 1e6, false);
        assertThrows(IllegalArgumentException.class, () -> readOnly.validate(23D));
        assertThrows(IllegalArgumentException.class, () -> readOnly.validate(null));
    }
}
