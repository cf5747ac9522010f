/*
 * Routes skill mastery through FrameworkHooks: the reported maximum, the cap used while points are
 * added, the value stored, and the mastered check all consult configured settings. Inside
 * addMasteryPoint, a mastery reward also needs ProgressHooks.rewardAllowed for the skill instance.
 * The clamp and the mastered check leave native behaviour alone when no relevant setting exists.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkill.class, remap = false)
public abstract class ManasSkillMixin {
    @Inject(method = "getMaxMastery()I", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$nativeMaximum(CallbackInfoReturnable<Integer> cir) {
        // Every caller of getMaxMastery, including the clamp below, sees the value maxMastery
        // derives from the native one.
        cir.setReturnValue(FrameworkHooks.maxMastery((ManasSkill) (Object) this, cir.getReturnValue()));
    }

    @ModifyExpressionValue(
            method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "isMastered", ordinal = 1))
    private boolean frameworkControl$once(boolean mastered,
                                          @Local(argsOnly = true) ManasSkillInstance instance) {
        // Modifies the second isMastered call in addMasteryPoint. A false native result stays
        // false, and a true one becomes false when rewards are not allowed for this instance.
        return mastered && ProgressHooks.rewardAllowed(instance);
    }

    @ModifyArg(
            method = "addMasteryPoint*",
            at = @At(value = "INVOKE",
                     target = "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;setMastery(D)V"))
    private double frameworkControl$clamp(double proposed) {
        // Only clamp when a mastery override or multiplier is configured for this skill.
        if (FrameworkHooks.masteryOverride((ManasSkill) (Object) this) == null
                && FrameworkControl.rules().get(FrameworkHooks.key((ManasSkill) (Object) this),
                        "mastery_multiplier") == null) {
            return proposed;
        }
        // Caps the stored mastery at the configured maximum. For example, a proposal of 120
        // against a resulting maximum of 100 stores 100, while 80 stays 80.
        return Math.min(proposed, FrameworkHooks.maxMastery(
                (ManasSkill) (Object) this, ((ManasSkill) (Object) this).getMaxMastery()));
    }

    @Inject(method = "isMastered(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void frameworkControl$mastered(ManasSkillInstance instance, LivingEntity entity,
                                           CallbackInfoReturnable<Boolean> cir) {
        Integer limit = FrameworkHooks.masteryOverride((ManasSkill) (Object) this);
        // Only a configured override replaces the native check. With an override of 50, mastery 49
        // gives false and 50 gives true; without one the original method runs.
        if (limit != null) cir.setReturnValue(instance.getMastery() >= limit);
    }

    @Redirect(
            method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getMaxMastery()I"))
    private int frameworkControl$cap(ManasSkill skill) {
        // Every getMaxMastery call inside addMasteryPoint is replaced by this result.
        return FrameworkHooks.maxMastery(skill, skill.getMaxMastery());
    }
}
