/*
 * Hooks TensuraSkill learning and mastery so FrameworkHooks, LearningProgress and ProgressHooks
 * can control them. On the server, learning points follow a fixed sequence: created when a
 * learning instance is made, prepare at the start of each addLearnPoint* call, and committed only
 * when that call returns true. Mastery gain consults ProgressHooks before treating the skill as
 * mastered, and caps the gain with FrameworkHooks.maxMastery. A learning override from
 * FrameworkHooks replaces both the acquisition mastery and the learn-point requirement.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraSkill.class, remap = false)
public abstract class TensuraSkillMixin {
    @Inject(method = "createLearningInstance(Lnet/minecraft/world/entity/LivingEntity;)Lio/github/manasmods/tensura/ability/TensuraSkillInstance;",
            at = @At("RETURN"))
    private void frameworkControl$learningBaseline(
            LivingEntity entity, CallbackInfoReturnable<TensuraSkillInstance> returnable) {
        if (!entity.level().isClientSide) {
            // Records the freshly returned learning instance, and ignores client-side creation.
            LearningProgress.created(returnable.getReturnValue());
        }
    }

    @Inject(method = "addLearnPoint*", at = @At("HEAD"))
    private void frameworkControl$rebase(
            CallbackInfoReturnable<Boolean> returnable,
            @Local(argsOnly = true) ManasSkillInstance instance,
            @Local(argsOnly = true) LivingEntity entity) {
        if (!entity.level().isClientSide) {
            // This runs at HEAD before any point is added, so prepare sees the instance's state
            // before this call changes it.
            LearningProgress.prepare(instance);
        }
    }

    @Inject(method = "addLearnPoint*", at = @At("RETURN"))
    private void frameworkControl$learningCommit(
            CallbackInfoReturnable<Boolean> returnable,
            @Local(argsOnly = true) ManasSkillInstance instance,
            @Local(argsOnly = true) LivingEntity entity) {
        // Only a true return reaches committed. A false return leaves whatever prepare set up
        // without a commit.
        if (!entity.level().isClientSide && returnable.getReturnValue()) {
            LearningProgress.committed(instance);
        }
    }

    // The mastery reward is only granted while the instance still allows it.
    @ModifyExpressionValue(method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "isMastered", ordinal = 1))
    private boolean frameworkControl$once(
            boolean alreadyMastered,
            @Local(argsOnly = true) ManasSkillInstance instance) {
        // ordinal 1 targets the second isMastered call in the method. The value stays true only
        // when it was true and rewardAllowed agrees, so a mastered instance whose reward is no
        // longer allowed reads as not mastered at that point.
        return alreadyMastered && ProgressHooks.rewardAllowed(instance);
    }

    @Redirect(method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getMaxMastery()I"))
    private int frameworkControl$cap(TensuraSkill skill) {
        // Replaces the cap read inside addMasteryPoint with FrameworkHooks.maxMastery of the skill
        // and the skill's own getMaxMastery result.
        return FrameworkHooks.maxMastery(skill, skill.getMaxMastery());
    }

    @Inject(method = "getAcquirementMastery(Lnet/minecraft/world/entity/LivingEntity;)I",
            at = @At("RETURN"), cancellable = true)
    private void frameworkControl$learningStart(
            LivingEntity entity, CallbackInfoReturnable<Integer> returnable) {
        // A non-null override sets the acquisition mastery to its negation, so 50 becomes -50. A
        // null override keeps the native value.
        Integer required = FrameworkHooks.learningOverride((TensuraSkill) (Object) this);
        if (required != null) {
            returnable.setReturnValue(-required);
        }
    }

    @Inject(method = "getLearningPointRequirement(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;I)D",
            at = @At("RETURN"), cancellable = true)
    private void frameworkControl$learningRequired(
            ManasSkillInstance instance, LivingEntity entity, int mode,
            CallbackInfoReturnable<Double> returnable) {
        Integer required = FrameworkHooks.learningOverride((TensuraSkill) (Object) this);
        if (required != null) {
            // The same override becomes the requirement, so 50 gives 50.0 here. One number
            // therefore drives both the negated starting mastery and the requirement.
            returnable.setReturnValue(required.doubleValue());
        }
    }
}
