/*
 * Applies a per-entity-type skill policy once to each non-player living entity on the server,
 * either when it is added to a level or, on start, when it is already loaded. The policy flags
 * live on the entity itself, reached by casting it to FrameworkControlMobSkillState. fresh and
 * loadedFromDisk set those flags first, so initialized acts only on entities that have no saved
 * state. initialized records the snapshot, removes learned skills named in the remove lists, then
 * grants skills from the add lists through add. Failures go to FrameworkControl.warnOnce, keyed by
 * scope.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Server ownership boundary for persistent monster/entity skill policy snapshots. */
public final class MobSkillHooks {
    /**
     * Client-side levels and non-living entities are ignored. The listener always returns pass, so
     * the add itself goes ahead.
     */
    private static final EntityEvent.Add ADDED = (entity, level) -> {
        if (entity instanceof LivingEntity living && !level.isClientSide()) initialized(living);
        return EventResult.pass();
    };

    private MobSkillHooks() {}

    /** Registers the add listener and applies the skill policy to every already loaded entity. */
    public static void start(MinecraftServer server) {
        // Unregistering first means a repeated start still leaves exactly one registration of this
        // listener.
        EntityEvent.ADD.unregister(ADDED);
        EntityEvent.ADD.register(ADDED);
        // The sweep covers entities that were already in a level before the listener existed;
        // initialized skips those it has already handled.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) initialized(living);
            }
        }
    }

    public static void stop() { EntityEvent.ADD.unregister(ADDED); }

    /** Persistent NBT signals an existing entity; otherwise vanilla creates a fresh spawn. */
    public static void fresh(Entity entity) {
        // MobSkillState.fresh resets only when the entity has not been marked existing, so a
        // snapshot that was captured or loaded survives this call.
        if (entity instanceof LivingEntity living && !(living instanceof Player) && !living.level().isClientSide()) {
            ((FrameworkControlMobSkillState) living).frameworkControl$mobSkills().fresh();
        }
    }

    public static void loadedFromDisk(Entity entity) {
        // Marks the state initialized, so a later initialized call returns at once and the skills
        // saved with the entity stay as they are.
        if (entity instanceof LivingEntity living && !(living instanceof Player) && !living.level().isClientSide()) {
            ((FrameworkControlMobSkillState) living).frameworkControl$mobSkills().existing();
        }
    }

    /**
     * The result is empty until a snapshot is captured or loaded. The cast requires the entity to
     * implement FrameworkControlMobSkillState.
     */
    public static RaceSkillPolicy snapshot(LivingEntity living) {
        return ((FrameworkControlMobSkillState) living).frameworkControl$mobSkills().policy();
    }

    public static void initialized(LivingEntity living) {
        // Nothing happens while FrameworkControl.server() is null, which leaves the state
        // uninitialized for a later attempt.
        if (living instanceof Player || living.level().isClientSide() || FrameworkControl.server() == null) return;
        MobSkillState state = ((FrameworkControlMobSkillState) living).frameworkControl$mobSkills();
        if (state.initialized()) return;
        // A zombie, for example, gives the scope "mob:minecraft:zombie".
        String scope = "mob:" + BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
        RaceSkillPolicy snapshot = FrameworkControl.rules().mobSkillPolicy(scope);
        // The snapshot is captured before any skill changes, so the state counts as initialized
        // even if the loop below throws, and the policy is never applied twice.
        state.capture(snapshot);
        try {
            Skills skills = SkillAPI.getSkillsFrom(living);
            // The loop runs over a copy, so forgetSkill can change the learned set without
            // disturbing the iteration.
            for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) {
                String id = instance.getSkillId().toString();
                // Negative mastery means the instance is checked against learnableRemove; zero or
                // above means it is checked against intrinsicRemove. For example, mastery -50 with
                // its id in learnableRemove is removed.
                boolean remove = instance.getMastery() < 0
                    ? snapshot.learnableRemove().contains(id)
                    : snapshot.intrinsicRemove().contains(id);
                if (remove) {
                    skills.forgetSkill(instance);
                    // If the skill is still present after forgetSkill, the removal was cancelled:
                    // a warning is logged once per scope and id, and the race is left alone.
                    if (skills.getSkill(instance.getSkillId()).isPresent()) {
                        FrameworkControl.warnOnce("mob-remove-cancelled:" + scope + "/" + id,
                            new IllegalStateException("Native framework listener cancelled fresh-spawn removal"));
                    } else {
                        // The skill is also dropped from the race's intrinsic list. The race and
                        // the entity's race holder are marked dirty only if that removal
                        // succeeded.
                        RaceAPI.getRaceFrom(living).getRace().ifPresent(race -> {
                            if (race.removeIntrinsicSkill(instance.getSkill())) {
                                race.markDirty();
                                RaceAPI.getRaceFrom(living).markDirty();
                            }
                        });
                    }
                }
            }
            // Intrinsic adds run before learnable adds. Because add skips ids the entity already
            // holds, an id listed in both ends up intrinsic.
            for (String id : snapshot.intrinsicAdd()) add(living, skills, id, false);
            for (String id : snapshot.learnableAdd()) add(living, skills, id, true);
        } catch (RuntimeException failure) {
            FrameworkControl.warnOnce("mob-skill-initialization:" + scope, failure);
        }
    }

    /**
     * Returns without doing anything when the id does not parse, no skill is registered under it,
     * a learnable id is not a TensuraSkill, or the entity already has the skill.
     */
    private static void add(LivingEntity entity, Skills skills, String id, boolean learnable) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(location);
        // Both name checks require the looked-up skill to report the requested id, so a skill
        // found under a different id is ignored.
        if (skill == null || !location.equals(skill.getRegistryName())
            || !location.equals(SkillAPI.getSkillRegistry().getId(skill))
            || learnable && !(skill instanceof TensuraSkill)
            || skills.getSkill(location).isPresent()) return;
        ManasSkillInstance instance = learnable
            ? ((TensuraSkill) skill).createLearningInstance(entity)
            : skill.createDefaultInstance();
        // Every granted instance is flagged NoMagiculeCost before it is learned.
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // Intrinsic skills are toggled on where allowed. onToggleOn runs only when learnSkill
        // reports success and the instance is still toggled.
        if (!learnable && instance.canBeToggled(entity)) instance.setToggled(true);
        if (skills.learnSkill(instance) && !learnable && instance.isToggled()) instance.onToggleOn(entity);
    }
}
