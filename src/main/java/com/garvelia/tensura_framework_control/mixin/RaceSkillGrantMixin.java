/*
 * Hands the intrinsic-skill grant inside RaceStorage.setRace to RaceSkillHooks.change. That method
 * receives the race instance, the owner and the native grant wrapped as a runnable.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.impl.RaceStorage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;

// Runs the intrinsic skill grant inside setRace through RaceSkillHooks.
@Mixin(value = RaceStorage.class, remap = false)
public abstract class RaceSkillGrantMixin {
    /**
     * The descriptor targets learnIntrinsicSkills(LivingEntity) on ManasRaceInstance, and the wrap
     * applies only to that call within this setRace overload.
     */
    @Desc(id = "framework_control_native_race_grant",
            owner = ManasRaceInstance.class, value = "learnIntrinsicSkills",
            args = LivingEntity.class, ret = void.class)
    @WrapOperation(
            method = "setRace(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;ZZLnet/minecraft/network/chat/MutableComponent;)Z",
            at = @At(value = "INVOKE", target = "@Desc(framework_control_native_race_grant)"))
    private void frameworkControl$grant(ManasRaceInstance race, LivingEntity owner,
                                        Operation<Void> original) {
        // The native grant runs only when change invokes the supplied lambda, so change controls
        // whether, when and how often the grant happens.
        RaceSkillHooks.change(race, owner, () -> original.call(race, owner));
    }
}
