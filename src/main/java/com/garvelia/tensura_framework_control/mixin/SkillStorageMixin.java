/*
 * Brackets two SkillStorage operations with FrameworkHooks enter and exit: the static timer pass
 * over an entity's skills, and the start of a held skill. Each exit runs in a finally block, so
 * enter and exit stay paired even when the original throws.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "io/github/manasmods/manascore/skill/impl/SkillStorage", remap = false)
public abstract class SkillStorageMixin {
    @WrapMethod(
            method = "checkSkillTimers(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/Skills;)V")
    private static void frameworkControl$countdown(
            LivingEntity entity, Skills storage, Operation<Void> original) {
        // The timer pass uses enterCountdown rather than a per-instance enter, because it covers
        // the whole Skills storage and not one instance.
        FrameworkHooks.enterCountdown();
        try {
            original.call(entity, storage);
        } finally {
            FrameworkHooks.exit();
        }
    }

    @WrapMethod(
            method = "startHoldSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;II)Z")
    private boolean frameworkControl$activate(
            ManasSkillInstance instance, int key, int mode, Operation<Boolean> original) {
        // Enters with the instance and false, rather than one of the Invocation values used for
        // the instance callbacks, and returns the original's result unchanged.
        FrameworkHooks.enter(instance, false);
        try {
            return original.call(instance, key, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }
}
