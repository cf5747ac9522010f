/*
 * Calls EntityOverrides.beforeRaceReset when resetExistenceData starts and afterRaceReset when it
 * returns, for the same entity.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Brackets resetExistenceData so overrides can be handled before and after the reset.
@Mixin(targets = "io.github.manasmods.tensura.race.TensuraRace", remap = false)
public abstract class RaceResetMixin {
    @Inject(method = "resetExistenceData(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"))
    private void frameworkControl$reset(LivingEntity entity, CallbackInfo ci) {
        EntityOverrides.beforeRaceReset(entity);
    }

    /**
     * A RETURN injection does not fire if the reset throws, so in that case beforeRaceReset has
     * run but afterRaceReset does not.
     */
    @Inject(method = "resetExistenceData(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("RETURN"))
    private void frameworkControl$initialized(LivingEntity entity, CallbackInfo ci) {
        EntityOverrides.afterRaceReset(entity);
    }
}
