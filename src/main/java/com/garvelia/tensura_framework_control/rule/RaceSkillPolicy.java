/*
 * Holds one race's or mob's four skill-id lists and checks every id on the way in. The compact
 * constructor passes each list through ids, which turns null into an empty list, rejects any id
 * that id refuses, and keeps an unmodifiable copy. The static raceKey and id checks return their
 * argument unchanged, so callers can validate a value inline.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Future skill changes of one race or mob: skill ids added to or removed from its intrinsic and
 * learnable lists, applied in list order. Every id must be a valid registry id.
 */
public record RaceSkillPolicy(List<String> intrinsicAdd, List<String> intrinsicRemove,
        List<String> learnableAdd, List<String> learnableRemove) {
    private static final RaceSkillPolicy EMPTY = new RaceSkillPolicy(List.of(), List.of(), List.of(), List.of());

    public RaceSkillPolicy {
        intrinsicAdd = ids(intrinsicAdd);
        intrinsicRemove = ids(intrinsicRemove);
        learnableAdd = ids(learnableAdd);
        learnableRemove = ids(learnableRemove);
    }

    public static RaceSkillPolicy empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return intrinsicAdd.isEmpty() && intrinsicRemove.isEmpty() && learnableAdd.isEmpty() && learnableRemove.isEmpty();
    }

    /** @return the key itself, when it is "race:" followed by a valid registry id. */
    public static String raceKey(String key) {
        // The prefix is five characters long, so for "race:tensura:human" the id that gets checked
        // is "tensura:human".
        if (key == null || !key.startsWith("race:")) throw new IllegalArgumentException("Invalid race key: " + key);
        id(key.substring(5));
        return key;
    }

    /** @return the id itself, when it parses to a registry id that prints back the same. */
    public static String id(String id) {
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        // Comparing the printed form refuses ids that parse only after a default is filled in. For
        // example, "stone" prints back as "minecraft:stone" and is refused.
        if (parsed == null || !parsed.toString().equals(id)) throw new IllegalArgumentException("Invalid registry ID: " + id);
        return id;
    }

    private static List<String> ids(List<String> ids) {
        if (ids == null) return List.of();
        ids.forEach(RaceSkillPolicy::id);
        return List.copyOf(ids);
    }
}
