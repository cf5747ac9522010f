/*
 * Lets RaceSkillHooks shape a race instance's intrinsic skills. getIntrinsicSkills computes its
 * list natively and passes it through intrinsic, while isIntrinsicSkill asks intrinsicDecision
 * before anything else.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ManasRaceInstance.class, remap = false)
public abstract class RaceSkillInstanceMixin {
    @WrapMethod(method = "getIntrinsicSkills(Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/List;")
    private List<ManasSkill> frameworkControl$intrinsic(LivingEntity owner,
                                                        Operation<List<ManasSkill>> original) {
        // The native list is always computed first and handed in; whatever intrinsic returns goes
        // to the caller.
        return RaceSkillHooks.intrinsic(
                (ManasRaceInstance) (Object) this, owner, original.call(owner));
    }

    // A configured decision takes precedence over the native classification.
    @WrapMethod(
            method = "isIntrinsicSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z")
    private boolean frameworkControl$classification(
            LivingEntity owner, ManasSkill skill, Operation<Boolean> original) {
        Boolean configured = RaceSkillHooks.intrinsicDecision(
                (ManasRaceInstance) (Object) this, skill);
        // Null means no decision is configured, and only then does the native check run. For
        // example, a configured false is returned even where the native check would say true.
        return configured == null ? original.call(owner, skill) : configured;
    }
}
