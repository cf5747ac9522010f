/*
 * Unit tests of the catalog's value checks that need no running server. They cover a single
 * Field's validate, SkillEnergyCosts.paymentBase, the energy fields that SkillEnergyCatalog adds,
 * and Catalog.validate over whole Rules. Each test builds its fields and rules inline and checks
 * accepted and refused values at each limit and just past it.
 */
package com.garvelia.tensura_framework_control.catalog;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvelia.tensura_framework_control.framework.SkillEnergyCosts;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CatalogRulesTest {
    @Test
    void validateRefusesOutOfRangeNonFiniteFractionalAndReadOnlyValues() {
        // An editable cooldown field limited to 0 through 86,400 which, as the checks below show,
        // takes only whole numbers.
        CatalogEntry.Field cooldown = new CatalogEntry.Field("cd.0", "l", "dynamic", "u", true, 0, 86_400, true);
        // Null is accepted on an editable field, and both limits are inclusive.
        assertDoesNotThrow(() -> cooldown.validate(null));
        assertDoesNotThrow(() -> cooldown.validate(0D));
        assertDoesNotThrow(() -> cooldown.validate(86_400D));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(-1D));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(86_401D));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> cooldown.validate(1.5D));

        // A field whose fifth argument is false refuses every value, null included.
        CatalogEntry.Field readOnly = new CatalogEntry.Field("energy_aura.0", "l", "dynamic_energy", "u", false, 0, 1e6, false);
        assertThrows(IllegalArgumentException.class, () -> readOnly.validate(23D));
        assertThrows(IllegalArgumentException.class, () -> readOnly.validate(null));
    }

    @Test
    void paymentBaseReplacesAndScalesTheNativeCost() {
        // The second argument replaces the native cost of 30 and the third scales it. Null and
        // null keep 30, 30 × 1.5 gives 45, 24 × 2.5 gives 60, and a zero on either side gives 0.
        assertEquals(30D, SkillEnergyCosts.paymentBase(30, null, null));
        assertEquals(0D, SkillEnergyCosts.paymentBase(30, 0D, null));
        assertEquals(45D, SkillEnergyCosts.paymentBase(30, null, 1.5));
        assertEquals(60D, SkillEnergyCosts.paymentBase(30, 24D, 2.5));
        assertEquals(0D, SkillEnergyCosts.paymentBase(30, 24D, 0D));
        // A negative replacement or a NaN multiplier is refused rather than paid.
        assertThrows(IllegalArgumentException.class, () -> SkillEnergyCosts.paymentBase(30, -1D, null));
        assertThrows(IllegalArgumentException.class, () -> SkillEnergyCosts.paymentBase(30, null, Double.NaN));
    }

    @Test
    void energyFieldsShowRulesAndKeepPausedValuesOnlyWhenInactiveValuesAreAllowed() {
        List<CatalogEntry.Field> fields = new ArrayList<>();
        Rules rules = new Rules(3, 1, Map.of("skill:a:b", Map.of("energy_aura.0", 24D)), Map.of());
        SkillEnergyCatalog.add(fields, "skill:a:b", rules, 0, false);
        // Four fields are added, in this order.
        assertEquals(List.of("energy_aura.0", "energy_aura_multiplier.0", "energy_magicule.0", "energy_magicule_multiplier.0"),
                fields.stream().map(CatalogEntry.Field::key).toList());
        // The stored 24 shows as 24.0, unset multipliers show 1.0, and the unset magicule cost
        // shows the marker text dynamic_energy.
        assertEquals(List.of("24.0", "1.0", "dynamic_energy", "1.0"), fields.stream().map(CatalogEntry.Field::value).toList());

        CatalogEntry.Field paused = fields.getFirst();
        // 99,999 is kept only when the last flag allows inactive values, and NaN is refused either
        // way.
        assertDoesNotThrow(() -> SkillEnergyCatalog.validate(paused, 99_999D, true));
        assertThrows(IllegalArgumentException.class, () -> SkillEnergyCatalog.validate(paused, 99_999D, false));
        assertThrows(IllegalArgumentException.class, () -> SkillEnergyCatalog.validate(paused, Double.NaN, true));
        CatalogEntry.Field readOnly = new CatalogEntry.Field("mastery_required", "l", "5", "u", false, 1, 10, true);
        // A read-only field is refused even when inactive values are allowed.
        assertThrows(IllegalArgumentException.class, () -> SkillEnergyCatalog.validate(readOnly, 5D, true));
    }

    @Test
    void catalogValidationRefusesUnknownNonFiniteAndInvertedRules() {
        List<CatalogEntry> catalog = List.of(new CatalogEntry("race:a:b", "race", "a:b", "b", false, "a", "EASY",
                List.of(new CatalogEntry.Field("aura_min", "l", "10.0", "u", true, 0, 1e9, false),
                        new CatalogEntry.Field("aura_max", "l", "20.0", "u", true, 0, 1e9, false)),
                List.of(), "", new CatalogEntry.RaceSkillOptions(List.of(), List.of(), false, false)));
        // An aura_min of 30 exceeds the catalog's aura_max of 20, so the pair is inverted and
        // refused. Raising aura_max to 40 makes it valid.
        Rules inverted = Rules.empty().change("race:a:b", "aura_min", 30D);
        assertThrows(IllegalArgumentException.class, () -> Catalog.validate(inverted, catalog, true));
        assertDoesNotThrow(() -> Catalog.validate(inverted.change("race:a:b", "aura_max", 40D), catalog, true));
        // An entry missing from the catalog is refused by the two-argument check and passes only
        // when the third argument is true. NaN is refused even then.
        Rules inactive = Rules.empty().change("race:x:y", "aura_min", 1D);
        assertThrows(IllegalArgumentException.class, () -> Catalog.validate(inactive, catalog));
        assertDoesNotThrow(() -> Catalog.validate(inactive, catalog, true));
        assertThrows(IllegalArgumentException.class,
                () -> Catalog.validate(Rules.empty().change("race:x:y", "aura_min", Double.NaN), catalog, true));
        // A property that the catalog row does not offer is refused.
        assertThrows(IllegalArgumentException.class,
                () -> Catalog.validate(Rules.empty().change("race:a:b", "speed", 1D), catalog, true));
    }
}
