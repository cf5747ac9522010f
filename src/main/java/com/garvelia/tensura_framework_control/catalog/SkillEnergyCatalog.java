/*
 * Builds and checks the per-channel energy fields of a skill mode. add reads each channel's cost
 * and multiplier from the stored rules and appends two fields per channel, in channel order.
 * validate checks stored values and lets a paused energy value survive on a field that can no
 * longer be edited.
 */
package com.garvelia.tensura_framework_control.catalog;

import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.util.List;

/** The energy cost fields of a skill mode, and the check of stored rule values against a row's fields. */
public final class SkillEnergyCatalog {
    /**
     * Inclusive upper bounds of the cost and multiplier fields; both have a lower bound of 0.
     */
    private static final double MAX_COST = 1_000_000D, MAX_MULTIPLIER = 100D;

    private SkillEnergyCatalog() {}

    /**
     * Adds the fixed cost and multiplier of each channel for one mode. Without a rule a cost reads
     * "dynamic_energy" and a multiplier 1. The fields are editable only when payment is supported.
     */
    public static void add(List<CatalogEntry.Field> fields, String entry, Rules rules, int mode, boolean supported) {
        for (SkillEnergyHooks.Channel channel : SkillEnergyHooks.Channel.values()) {
            String cost = channel.field(mode), multiplier = channel.multiplierField(mode);
            // The label uses the cost key up to its first dot, so the key must contain one;
            // without it indexOf gives -1 and substring throws.
            String label = "tensura_framework_control.field." + cost.substring(0, cost.indexOf('.'));
            Double configuredCost = rules.get(entry, cost), configuredMultiplier = rules.get(entry, multiplier);
            // A stored cost shows as its Double text, e.g. 250.0; the multiplier field always
            // shows a number.
            fields.add(new CatalogEntry.Field(cost, label,
                    configuredCost == null ? "dynamic_energy" : configuredCost.toString(),
                    "tensura_framework_control.unit.energy_points", supported, 0D, MAX_COST, false));
            fields.add(new CatalogEntry.Field(multiplier, label + "_multiplier",
                    Double.toString(configuredMultiplier == null ? 1D : configuredMultiplier),
                    "tensura_framework_control.unit.multiplier", supported, 0D, MAX_MULTIPLIER, false));
        }
    }

    /**
     * An editable field checks the value itself. A stored energy value on a field that became
     * read-only is kept, paused, when inactive values are allowed, if it is finite and in range.
     */
    public static void validate(CatalogEntry.Field field, Double value, boolean allowInactive) {
        // Non-editable fields outside the energy_ prefix, or any field when inactive values are
        // not allowed, go to Field.validate, which rejects read-only ones.
        if (field.editable() || !allowInactive || !field.key().startsWith("energy_")) {
            field.validate(value);
        } else if (value == null || !Double.isFinite(value) || value < field.minimum() || value > field.maximum()) {
            throw new IllegalArgumentException("Invalid paused energy value for " + field.key() + ": " + value);
        }
    }
}
