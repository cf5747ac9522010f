/*
 * Rules is the value that the other rule classes pass around. Its compact constructor normalises
 * whatever it is given: it drops null or empty property maps and null or empty policies, sorts
 * every map and makes each one unmodifiable. The change methods copy into fresh TreeMaps, edit the
 * copy and build a new Rules at revision + 1. They leave the removal of emptied entries to that
 * constructor.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * One immutable revision of the rules: numeric properties per entry key ("skill:", "race:" or
 * "mob:" and a registry id) and the future skill policies of races and mobs. Every change returns a
 * new Rules one revision up. The maps are kept sorted, so the JSON text depends only on the content.
 */
public record Rules(int schema, long revision, Map<String, Map<String, Double>> entries,
        Map<String, RaceSkillPolicy> raceSkills, Map<String, RaceSkillPolicy> mobSkills) {
    public Rules {
        TreeMap<String, Map<String, Double>> sortedEntries = new TreeMap<>();
        if (entries != null) entries.forEach((entry, properties) -> {
            // An entry whose properties were all reset arrives here as an empty map and is
            // dropped, which is how change removes entries.
            if (properties != null && !properties.isEmpty())
                sortedEntries.put(entry, Collections.unmodifiableSortedMap(new TreeMap<>(properties)));
        });
        entries = Collections.unmodifiableSortedMap(sortedEntries);
        raceSkills = policies(raceSkills);
        mobSkills = policies(mobSkills);
    }

    /**
     * Builds rules that have no mob skill policies.
     */
    public Rules(int schema, long revision, Map<String, Map<String, Double>> entries,
            Map<String, RaceSkillPolicy> raceSkills) {
        this(schema, revision, entries, raceSkills, Map.of());
    }

    public static Rules empty() {
        return new Rules(3, 0L, Map.of(), Map.of(), Map.of());
    }

    /** @return the stored value, or null when the entry has no such property. */
    public Double get(String entry, String property) {
        Map<String, Double> properties = entries.get(entry);
        return properties == null ? null : properties.get(property);
    }

    public double value(String entry, String property, double fallback) {
        Double value = get(entry, property);
        return value == null ? fallback : value;
    }

    public RaceSkillPolicy raceSkillPolicy(String entry) {
        // Entries without a policy all share RaceSkillPolicy.empty, so this never returns null.
        return raceSkills.getOrDefault(entry, RaceSkillPolicy.empty());
    }

    public RaceSkillPolicy mobSkillPolicy(String entry) {
        return mobSkills.getOrDefault(entry, RaceSkillPolicy.empty());
    }

    /** A null value resets the property, and an entry left without properties is removed. */
    public Rules change(String entry, String property, Double value) {
        Map<String, Map<String, Double>> next = new TreeMap<>(entries);
        Map<String, Double> properties = new TreeMap<>(entries.getOrDefault(entry, Map.of()));
        if (value == null) properties.remove(property);
        else properties.put(property, value);
        // The map is put back even when it is empty, and the constructor then drops the entry.
        next.put(entry, properties);
        // Each change raises the revision by exactly one, for example from 0 to 1, even when the
        // value was already stored.
        return new Rules(schema, revision + 1, next, raceSkills, mobSkills);
    }

    /** A null or empty policy removes the entry's policy. */
    public Rules changeRaceSkills(String entry, RaceSkillPolicy policy) {
        return new Rules(schema, revision + 1, entries, withPolicy(raceSkills, entry, policy), mobSkills);
    }

    /** A null or empty policy removes the entry's policy. */
    public Rules changeMobSkills(String entry, RaceSkillPolicy policy) {
        return new Rules(schema, revision + 1, entries, raceSkills, withPolicy(mobSkills, entry, policy));
    }

    private static Map<String, RaceSkillPolicy> withPolicy(Map<String, RaceSkillPolicy> policies, String entry,
            RaceSkillPolicy policy) {
        Map<String, RaceSkillPolicy> next = new TreeMap<>(policies);
        // An empty policy is stored here but then filtered out by policies, so it also removes the
        // entry.
        if (policy == null) next.remove(entry);
        else next.put(entry, policy);
        return next;
    }

    private static Map<String, RaceSkillPolicy> policies(Map<String, RaceSkillPolicy> policies) {
        TreeMap<String, RaceSkillPolicy> sorted = new TreeMap<>();
        if (policies != null) policies.forEach((entry, policy) -> {
            if (policy != null && !policy.isEmpty()) sorted.put(entry, policy);
        });
        return Collections.unmodifiableSortedMap(sorted);
    }
}
