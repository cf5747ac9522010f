/*
 * Checks mob skill rules against the live entity and skill registries, and in the catalog overload
 * also against per-entry support for removing native skills. Skill checks are delegated to
 * RaceSkillValidator. The allowInactive flag chooses between throwing on unknown ids and keeping
 * them with a warning through inactive. An unregistered mob skips all of its skill checks.
 */
package com.garvelia.tensura_framework_control.rule;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class MobSkillValidator {
    private MobSkillValidator() {
    }

    /**
     * True only for a parseable id that is present in the entity registry, is not the player type,
     * maps back to the same key, and has default attributes.
     */
    public static boolean registeredMob(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
        return type != EntityType.PLAYER && key.equals(BuiltInRegistries.ENTITY_TYPE.getKey(type))
                && DefaultAttributes.hasSupplier(type);
    }

    public static boolean registeredSkill(String id) {
        return RaceSkillValidator.registeredSkill(id);
    }

    public static boolean learnableSkill(String id) {
        return RaceSkillValidator.learnableSkill(id);
    }

    public static void validate(Rules rules, boolean allowInactive) {
        rules.mobSkills().forEach((entry, policy) -> {
            MobSkillEdits.mobKey(entry);
            // The first four characters of the entry key are dropped before the registry lookup.
            if (!registeredMob(entry.substring(4))) {
                inactive(entry, allowInactive);
                return;
            }
            // Every id in all four lists must be registered; each unregistered id either throws or
            // is warned about, depending on allowInactive.
            for (List<String> ids : List.of(policy.intrinsicAdd(), policy.intrinsicRemove(),
                    policy.learnableAdd(), policy.learnableRemove())) {
                for (String id : ids) {
                    if (!registeredSkill(id)) inactive(entry + "/" + id, allowInactive);
                }
            }
            // A registered learnable addition must also be learnable, and this rule throws even
            // when allowInactive is true. Unregistered ids were already handled above.
            for (String id : policy.learnableAdd()) {
                if (registeredSkill(id) && !learnableSkill(id)) {
                    throw new IllegalArgumentException("Skill has no common learning stage: " + id);
                }
            }
        });
    }

    /**
     * Runs the registry checks first, then matches each rule entry to the catalog row with the
     * same key; if keys repeat, the last row wins. Any non-empty removal list needs the matching
     * removal support, and a missing options object counts as no support.
     */
    public static void validate(Rules rules, List<CatalogEntry> catalog, boolean allowInactive) {
        validate(rules, allowInactive);
        Map<String, CatalogEntry> known = new HashMap<>();
        catalog.forEach(row -> known.put(row.key(), row));
        rules.mobSkills().forEach((entry, policy) -> {
            CatalogEntry row = known.get(entry);
            if (row == null) {
                if (!allowInactive) throw new IllegalArgumentException("Unknown monster catalog entry");
                return;
            }
            CatalogEntry.RaceSkillOptions options = row.raceSkillOptions();
            if ((!policy.intrinsicRemove().isEmpty() && (options == null || !options.intrinsicRemovalSupported()))
                    || (!policy.learnableRemove().isEmpty() && (options == null
                    || !options.learnableRemovalSupported()))) {
                throw new IllegalArgumentException("Native monster skill removal is unsupported");
            }
        });
    }

    /**
     * Throws when inactive entries are not allowed; otherwise passes a key prefixed with
     * inactive-mob-skill: to FrameworkControl.warnOnce.
     */
    private static void inactive(String entry, boolean allowed) {
        if (!allowed) throw new IllegalArgumentException("Unknown monster/skill registry ID: " + entry);
        FrameworkControl.warnOnce("inactive-mob-skill:" + entry,
                new IllegalArgumentException("Not registered; retained without applying"));
    }
}
