/*
 * Checks race skill rules against the race and skill registries, and in the catalog overload also
 * against per-entry support for removing native skills. Its registeredSkill and learnableSkill
 * checks are shared with MobSkillValidator. Unknown ids either throw or are kept with a warning,
 * depending on allowInactive.
 */
package com.garvelia.tensura_framework_control.rule;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class RaceSkillValidator {
    private RaceSkillValidator() {
    }

    /**
     * The race must exist, and the registry must map it back to the same id.
     */
    public static boolean registeredRace(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return false;
        ManasRace race = RaceAPI.getRaceRegistry().get(key);
        return race != null && key.equals(RaceAPI.getRaceRegistry().getId(race));
    }

    /**
     * Same round trip as registeredRace, but against the skill registry.
     */
    public static boolean registeredSkill(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(key);
        return skill != null && key.equals(SkillAPI.getSkillRegistry().getId(skill));
    }

    /**
     * True only for a registered skill that is a TensuraSkill. parse cannot fail here because &&
     * runs it only after registeredSkill has already parsed the id.
     */
    public static boolean learnableSkill(String id) {
        return registeredSkill(id) && SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id))
                instanceof TensuraSkill;
    }

    public static void validate(Rules rules, boolean allowInactive) {
        rules.raceSkills().forEach((entry, policy) -> {
            // The first five characters of the entry key are dropped before the race lookup; an
            // unregistered race skips all of its skill checks.
            if (!registeredRace(entry.substring(5))) {
                inactive(entry, allowInactive);
                return;
            }
            for (List<String> ids : List.of(policy.intrinsicAdd(), policy.intrinsicRemove(),
                    policy.learnableAdd(), policy.learnableRemove())) {
                for (String id : ids) {
                    if (!registeredSkill(id)) inactive(entry + "/" + id, allowInactive);
                }
            }
            // A registered learnable addition that is not a TensuraSkill throws regardless of
            // allowInactive.
            for (String id : policy.learnableAdd()) {
                if (registeredSkill(id) && !learnableSkill(id)) {
                    throw new IllegalArgumentException("Skill has no common learning stage: " + id);
                }
            }
        });
    }

    /**
     * A missing catalog row throws unless inactive entries are allowed. Intrinsic or learnable
     * removals require the row's options to support them, and null options count as no support.
     */
    public static void validate(Rules rules, List<CatalogEntry> catalog, boolean allowInactive) {
        validate(rules, allowInactive);
        Map<String, CatalogEntry> known = new HashMap<>();
        catalog.forEach(row -> known.put(row.key(), row));
        rules.raceSkills().forEach((entry, policy) -> {
            CatalogEntry row = known.get(entry);
            if (row == null) {
                if (!allowInactive) throw new IllegalArgumentException("Unknown race catalog entry");
                return;
            }
            CatalogEntry.RaceSkillOptions options = row.raceSkillOptions();
            if ((!policy.intrinsicRemove().isEmpty() && (options == null || !options.intrinsicRemovalSupported()))
                    || (!policy.learnableRemove().isEmpty() && (options == null
                    || !options.learnableRemovalSupported()))) {
                throw new IllegalArgumentException("Native race skill removal is unsupported");
            }
        });
    }

    /**
     * Throws when inactive entries are not allowed; otherwise passes a key prefixed with
     * inactive-race-skill: to FrameworkControl.warnOnce.
     */
    private static void inactive(String entry, boolean allowed) {
        if (!allowed) throw new IllegalArgumentException("Unknown race/skill registry ID: " + entry);
        FrameworkControl.warnOnce("inactive-race-skill:" + entry,
                new IllegalArgumentException("Not registered; retained without applying"));
    }
}
