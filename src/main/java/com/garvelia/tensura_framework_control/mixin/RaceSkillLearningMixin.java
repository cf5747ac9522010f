/*
 * Intercepts the getIntrinsicLearnable call made by gainIntrinsicLearnable and passes its list,
 * with the race instance and owner, through RaceSkillHooks.learnable. The native code then
 * continues with the returned list.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;

// The native learning list is filtered at the call site.
@Mixin(value = TensuraRace.class, remap = false)
public abstract class RaceSkillLearningMixin {
    /**
     * The descriptor fixes owner, name, arguments and List return, so only this call inside
     * gainIntrinsicLearnable is wrapped; other callers still get the native list.
     */
    @Desc(id = "framework_control_native_learning_list", owner = TensuraRace.class,
            value = "getIntrinsicLearnable", args = {ManasRaceInstance.class, LivingEntity.class}, ret = List.class)
    @WrapOperation(
            method = "gainIntrinsicLearnable(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At(value = "INVOKE", target = "@Desc(framework_control_native_learning_list)"))
    private List<TensuraSkill> frameworkControl$learning(TensuraRace definition, ManasRaceInstance race,
                                                         LivingEntity owner,
                                                         Operation<List<TensuraSkill>> original) {
        // definition is the receiver of the original call and must be passed back first to the
        // operation.
        return RaceSkillHooks.learnable(race, owner, original.call(definition, race, owner));
    }
}
