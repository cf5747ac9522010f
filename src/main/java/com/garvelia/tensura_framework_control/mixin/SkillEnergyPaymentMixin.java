/*
 * Routes Tensura skill energy checks through SkillEnergyHooks. In every method matching
 * isOutOfEnergy*, the results of getAuraCost and getMagiculeCost are replaced with per-channel
 * payment costs, and the nested isOutOfEnergy call can drop the magicule charge. The hooks read
 * the target's entity, instance, mode and cost multiplier through argsOnly locals, which
 * MixinExtras matches by type. Each matched overload must therefore have exactly one parameter of
 * each of those types.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEnergyBridge;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TensuraSkill.class, remap = false, priority = 500)
public abstract class SkillEnergyPaymentMixin implements FrameworkControlEnergyBridge {
    @Override
    @Unique
    public boolean frameworkControl$hasReplacementEnergyBridge() {
        // Returns a constant false for every TensuraSkill, so callers asking this bridge see no
        // replacement energy bridge.
        return false;
    }

    // When magic is rejected before the weapon payment, only the aura cost is charged.
    @WrapOperation(method = "isOutOfEnergy*",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkill;isOutOfEnergy"))
    private boolean frameworkControl$atomicMagicPayment(
            TensuraSkill skill, LivingEntity entity, ManasSkillInstance instance,
            double auraCost, double magiculeCost, Operation<Boolean> original,
            @Local(argsOnly = true) int mode) {
        // The rejection check receives the aura cost the caller requested. For example, with aura
        // 20 and magicules 80, a rejection forwards 20 and 0.0, otherwise 20 and 80.
        if (SkillEnergyHooks.rejectMagicBeforeWeaponPayment(skill, entity, instance, mode, auraCost)) {
            return original.call(skill, entity, instance, auraCost, 0.0D);
        }
        return original.call(skill, entity, instance, auraCost, magiculeCost);
    }

    @ModifyExpressionValue(method = "isOutOfEnergy*",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getAuraCost"))
    private double frameworkControl$auraPayment(
            double nativeCost, @Local(argsOnly = true) LivingEntity entity,
            @Local(argsOnly = true) ManasSkillInstance instance,
            @Local(argsOnly = true) int mode, @Local(argsOnly = true) float costMultiplier) {
        // Passes the native aura cost into paymentCost on the AURA channel, so the hook can scale
        // or keep it using the mode and cost multiplier. The cast of this is valid because the
        // mixin is applied onto TensuraSkill.
        return SkillEnergyHooks.paymentCost((TensuraSkill) (Object) this, entity, instance,
                mode, costMultiplier, SkillEnergyHooks.Channel.AURA, nativeCost);
    }

    @ModifyExpressionValue(method = "isOutOfEnergy*",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getMagiculeCost"))
    private double frameworkControl$magiculePayment(
            double nativeCost, @Local(argsOnly = true) LivingEntity entity,
            @Local(argsOnly = true) ManasSkillInstance instance,
            @Local(argsOnly = true) int mode, @Local(argsOnly = true) float costMultiplier) {
        // This is the same rewrite on the MAGICULE channel, so each energy pool's cost is derived
        // separately from its own native value.
        return SkillEnergyHooks.paymentCost((TensuraSkill) (Object) this, entity, instance,
                mode, costMultiplier, SkillEnergyHooks.Channel.MAGICULE, nativeCost);
    }
}
