/*
 * Holds the immutable data of one catalog row and its nested parts; the only behaviour is the
 * range and whole-number check of a field value.
 */
package com.garvelia.tensura_framework_control.catalog;

import java.util.List;

/**
 * One catalog row: a skill, race or mob ("kind") with its editable and informative fields. The key
 * is "kind:id"; name is a translation key when translated is true and literal text otherwise.
 * raceSkillOptions is null for skill rows.
 */
public record CatalogEntry(String key, String kind, String id, String name, boolean translated, String source,
        String category, List<Field> fields, List<RelatedSkill> relatedSkills, String relatedSkillsNote,
        RaceSkillOptions raceSkillOptions) {

    /** One property of a row. value is display text: a number, or a marker such as "dynamic". */
    public record Field(String key, String label, String value, String unit, boolean editable, double minimum,
            double maximum, boolean integer) {
        /**
         * Accepts a finite value within the range, a whole one for integer fields, or null for a
         * reset; a read-only field accepts nothing.
         */
        public void validate(Double value) {
            // Read-only is checked first, so a read-only field refuses even null, which is a
            // reset.
            if (!editable) throw new IllegalArgumentException("Read-only field: " + key);
            if (value == null) return;
            // NaN and infinities fail isFinite, and the bounds are inclusive, e.g. with 0..100,
            // 100 passes and 100.5 fails.
            if (!Double.isFinite(value) || value < minimum || value > maximum)
                throw new IllegalArgumentException("Value outside " + minimum + ".." + maximum + " for " + key + ": " + value);
            // rint gives the nearest whole value, so 3.0 passes on an integer field and 3.5 fails.
            if (integer && value != Math.rint(value))
                throw new IllegalArgumentException("Whole number required for " + key + ": " + value);
        }
    }

    /** A skill a race or mob declares or may receive; source says where the relation comes from. */
    public record RelatedSkill(String id, String source, boolean conditional, String description) {}

    /** The native skills of a race or mob and whether each list supports removals. */
    public record RaceSkillOptions(List<String> nativeIntrinsic, List<String> nativeLearnable,
            boolean intrinsicRemovalSupported, boolean learnableRemovalSupported) {}
}
