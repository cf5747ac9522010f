/*
 * Keeps a reward ledger in each skill instance's tag: REWARDED records that the mastery reward was
 * granted, and TRACKED records that migrate has seen the instance. rewardAllowed reads the flag
 * and markRewarded sets it. migrate imports legacy tag data, then on first sight pre-marks skills
 * already at native maximum mastery. preserveRewards marks every mastered skill on loaded living
 * entities.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.garvelia.tensura_framework_control.validation.RuntimeSmoke;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Server ownership for mastery reward ledgers and compatibility observations. */
public final class ProgressHooks {
    public static final String REWARDED = "tensura_framework_control_mastery_rewarded";
    private static final String TRACKED = "tensura_framework_control_reward_tracking";

    private ProgressHooks() {}

    public static boolean rewardAllowed(ManasSkillInstance skill) {
        // An instance with no tag counts as never rewarded.
        return skill.getTag() == null || !skill.getTag().getBoolean(REWARDED);
    }

    public static void markRewarded(ManasSkillInstance skill) {
        // Boolean.getBoolean reads a JVM system property and is true only when that property is
        // set to "true".
        if (Boolean.getBoolean("tensura_framework_control.smoke")) {
            RuntimeSmoke.rewardObserved(skill);
        }
        skill.getOrCreateTag().putBoolean(REWARDED, true);
        skill.markDirty();
    }

    public static void track(ManasSkillInstance skill) {
        skill.getOrCreateTag().putBoolean(TRACKED, true);
        skill.markDirty();
    }

    public static void migrate(ManasSkillInstance skill) {
        if (skill.getTag() != null && LegacyIdentity
            .importSkillTag(skill.getTag())) skill.markDirty();
        // The legacy import above runs on every call, but once TRACKED is set the mastery check
        // below is skipped, so it runs once per instance.
        if (skill.getTag() != null && skill.getTag().getBoolean(TRACKED)) return;
        int max = FrameworkHooks.nativeMastery(skill.getSkill());
        // With a native maximum of 100, mastery 100 marks the skill rewarded. A maximum of zero or
        // less never marks it.
        if (max > 0 && skill.getMastery() >= max) markRewarded(skill);
        track(skill);
    }

    /** Marks every already mastered skill of the loaded living entities as rewarded. */
    public static void preserveRewards(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living)) continue;
                // The try wraps each entity separately, so one failing entity does not stop the
                // sweep; its warning is keyed by entity type.
                try {
                    for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(living).getLearnedSkills()) {
                        if (skill.isMastered(living)) markRewarded(skill);
                    }
                } catch (RuntimeException failure) {
                    FrameworkControl.warnOnce("reward-ledger:" + entity.getType(), failure);
                }
            }
        }
    }
}
