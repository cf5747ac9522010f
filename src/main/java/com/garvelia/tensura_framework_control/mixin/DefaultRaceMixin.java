/*
 * Replaces the base aura and magicule ranges that the targeted race template returns. Each getter
 * runs unchanged, then its result goes to EntityOverrides.range along with the race and a stat
 * key, and what that returns becomes the method's result.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.mojang.datafixers.util.Pair;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import io.github.manasmods.manascore.race.api.ManasRace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.manasmods.tensura.race.template.DefaultRace", remap = false)
public abstract class DefaultRaceMixin {
    @Inject(method = "getBaseAuraRange()Lcom/mojang/datafixers/util/Pair;", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$aura(CallbackInfoReturnable<Pair<Double, Double>> cir) {
        // At runtime the mixin instance is the race object itself, so casting this to ManasRace
        // passes that race; the string key picks which configured range applies.
        cir.setReturnValue(EntityOverrides.range((ManasRace) this, cir.getReturnValue(), "aura"));
    }

    @Inject(method = "getBaseMagiculeRange()Lcom/mojang/datafixers/util/Pair;", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$magicule(CallbackInfoReturnable<Pair<Double, Double>> cir) {
        cir.setReturnValue(EntityOverrides.range((ManasRace) this, cir.getReturnValue(), "magicule"));
    }
}
