/*
 * Makes Skill.getMaxMastery unconditionally return FrameworkHooks.maxMastery of this skill and its
 * native maximum. The value is recomputed on every call, so any reader of a skill's threshold sees
 * the adjusted value, not only skill instances.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.framework.FrameworkHooks;

import io.github.manasmods.tensura.ability.skill.Skill;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Skill.class, remap = false)
public abstract class SkillMasteryMixin {
    @Inject(method = "getMaxMastery()I", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$liveThreshold(CallbackInfoReturnable<Integer> returnable) {
        returnable.setReturnValue(FrameworkHooks.maxMastery(
                (Skill) (Object) this, returnable.getReturnValue()));
    }
}
