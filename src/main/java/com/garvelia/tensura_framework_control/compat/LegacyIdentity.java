/*
 * Moves data stored under the old mod id to the current id. A world's old rules file is copied
 * once into the current rule store, and skill NBT entries with old-id-prefixed keys are renamed to
 * current-id keys. Reads of the applied EP bonus prefer the current key and fall back to the old
 * one.
 */
package com.garvelia.tensura_framework_control.compat;

import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

/** Migrates rules and stored tags from the former mod id. */
public final class LegacyIdentity {
    public static final String OLD_ID = "tensura_nexus";
    public static final String CURRENT_ID = "tensura_framework_control";

    private static final String[] SKILL_SUFFIXES = {
        "mastery_rewarded",
        "reward_tracking",
        "learning_required",
        "learning_excess"
    };

    private LegacyIdentity() {}

    public static boolean importRules(
        Path world,
        RuleStore currentStore,
        Consumer<Rules> validator
    ) throws IOException {
        // The import runs only while no current rules file exists, so an existing current file is
        // never overwritten.
        if (Files.exists(currentStore.path())) return false;
        Path legacy = world.resolve("serverconfig")
            .resolve(OLD_ID).resolve("rules.json");
        if (!Files.exists(legacy)) return false;
        Rules imported = new RuleStore(legacy).read();
        // The validator sees the imported rules before they are written, so if it throws, nothing
        // is stored.
        validator.accept(imported);
        currentStore.write(imported);
        return true;
    }

    /**
     * @return whether {@code tag} was changed.
     */
    public static boolean importSkillTag(CompoundTag tag) {
        boolean changed = false;
        for (String suffix : SKILL_SUFFIXES) {
            String oldKey = OLD_ID + "_" + suffix;
            String currentKey = CURRENT_ID + "_" + suffix;
            if (!tag.contains(oldKey)) continue;
            // An existing value under the current key wins. The old key is removed in both cases,
            // and that removal counts as a change.
            if (!tag.contains(currentKey)) {
                tag.put(currentKey, tag.get(oldKey).copy());
            }
            tag.remove(oldKey);
            changed = true;
        }
        return changed;
    }

    public static double readAppliedEP(CompoundTag tag) {
        String key = CURRENT_ID + "_ep_bonus";
        double value = tag.getDouble(tag.contains(key) ? key : OLD_ID + "_ep_bonus");
        // A missing key reads as 0 through getDouble, and NaN, infinite or negative values are
        // turned into 0.
        return Double.isFinite(value) && value >= 0 ? value : 0.0;
    }
}
