/*
 * Hooks ManasSkillInstance so FrameworkHooks and ProgressHooks can adjust cooldowns and maximum
 * mastery, record mastery rewards and migrate progress after loading. Each press, hold, release
 * and tick callback is bracketed by FrameworkHooks.enter and exit, so the hooks know which
 * instance and kind of call is running. Exit sits in a finally block, so every enter is matched
 * even when the callback throws. Reward marking runs only on the server side.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class SkillInstanceMixin {
    @Inject(method = "deserialize(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void frameworkControl$migrate(CompoundTag tag, CallbackInfo ci) {
        // This runs at RETURN, so migration sees the fields just read from the tag rather than the
        // state before loading.
        ProgressHooks.migrate((ManasSkillInstance) (Object) this);
    }

    @Inject(method = "onSkillMastered(Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At("HEAD"))
    private void frameworkControl$recordReward(LivingEntity entity, CallbackInfo ci) {
        // The reward is marked at HEAD, before the original mastery handling runs, and client-side
        // entities are skipped.
        if (!entity.level().isClientSide) {
            ProgressHooks.markRewarded((ManasSkillInstance) (Object) this);
        }
    }

    @Inject(method = "setCoolDown(II)V", at = @At("HEAD"), cancellable = true)
    private void frameworkControl$cooldown(int cooldown, int mode, CallbackInfo ci) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        // Asks FrameworkHooks for this mode's cooldown. If it differs, for example 100 requested
        // and 60 returned, setCoolDown(60, mode) is called inside FrameworkHooks.rewritten and the
        // original call is cancelled, so only the adjusted value is stored. An unchanged value
        // lets the original run untouched.
        int value = FrameworkHooks.cooldown(instance, cooldown, mode);
        if (value != cooldown) {
            FrameworkHooks.rewritten(() -> instance.setCoolDown(value, mode));
            ci.cancel();
        }
    }

    @Inject(method = "setCoolDowns(I)V", at = @At("HEAD"), cancellable = true)
    private void frameworkControl$cooldowns(int cooldown, CallbackInfo ci) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        // One adjusted cooldown is computed per entry of the cooldown list. If any mode differs,
        // every mode is set individually and the bulk call is cancelled. For example, with three
        // modes and only mode 2 changed, modes 0 and 1 still receive the requested value. An empty
        // list leaves changed false, so the original runs.
        int[] values = new int[instance.getCooldownList().size()];
        boolean changed = false;
        for (int mode = 0; mode < values.length; mode++) {
            values[mode] = FrameworkHooks.cooldown(instance, cooldown, mode);
            changed |= values[mode] != cooldown;
        }
        if (changed) {
            FrameworkHooks.rewritten(() -> {
                for (int mode = 0; mode < values.length; mode++) {
                    instance.setCoolDown(values[mode], mode);
                }
            });
            ci.cancel();
        }
    }

    @Inject(method = "getMaxMastery()I", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$maximum(CallbackInfoReturnable<Integer> returnable) {
        // Unconditionally replaces the native maximum with FrameworkHooks.maxMastery of this
        // instance's skill and that native value.
        returnable.setReturnValue(FrameworkHooks.maxMastery(
                ((ManasSkillInstance) (Object) this).getSkill(), returnable.getReturnValue()));
    }

    @WrapMethod(method = "onPressed(Lnet/minecraft/world/entity/LivingEntity;II)V")
    private void frameworkControl$pressed(
            LivingEntity entity, int key, int mode, Operation<Void> original) {
        // Marks this instance as running a PRESSED invocation for the whole original call.
        FrameworkHooks.enter((ManasSkillInstance) (Object) this,
                FrameworkHooks.Invocation.PRESSED);
        try {
            original.call(entity, key, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }

    @WrapMethod(method = "onHeld(Lnet/minecraft/world/entity/LivingEntity;II)Z")
    private boolean frameworkControl$held(
            LivingEntity entity, int ticks, int mode, Operation<Boolean> original) {
        // This is the same bracket for HELD, and the original's boolean result is returned
        // unchanged.
        FrameworkHooks.enter((ManasSkillInstance) (Object) this,
                FrameworkHooks.Invocation.HELD);
        try {
            return original.call(entity, ticks, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }

    @WrapMethod(method = "onRelease(Lnet/minecraft/world/entity/LivingEntity;III)V")
    private void frameworkControl$release(
            LivingEntity entity, int ticks, int key, int mode, Operation<Void> original) {
        // This is the same bracket for RELEASED.
        FrameworkHooks.enter((ManasSkillInstance) (Object) this,
                FrameworkHooks.Invocation.RELEASED);
        try {
            original.call(entity, ticks, key, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }

    @WrapMethod(method = "onTick(Lnet/minecraft/world/entity/LivingEntity;)V")
    private void frameworkControl$tick(LivingEntity entity, Operation<Void> original) {
        // Ticks are entered as PASSIVE rather than as a key-driven invocation.
        FrameworkHooks.enter((ManasSkillInstance) (Object) this,
                FrameworkHooks.Invocation.PASSIVE);
        try {
            original.call(entity);
        } finally {
            FrameworkHooks.exit();
        }
    }
}
