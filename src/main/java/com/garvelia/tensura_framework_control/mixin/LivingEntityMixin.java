/*
 * Gives every living entity an applied EP value and a race override holder, both reached through
 * FrameworkControlEntityState. Both are written after the entity's own save data and restored
 * after its own load. Each tick ends by handing the entity to EntityOverrides.tick.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.RaceOverrideState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin implements FrameworkControlEntityState {
    @Unique private double frameworkControl$appliedEP;
    /**
     * One holder per entity, created with it and never reassigned, so callers may keep the
     * returned reference.
     */
    @Unique private final RaceOverrideState frameworkControl$raceOverrides = new RaceOverrideState();

    @Override public double frameworkControl$getAppliedEP() {
        return frameworkControl$appliedEP;
    }

    @Override public void frameworkControl$setAppliedEP(double value) {
        frameworkControl$appliedEP = value;
    }

    @Override public RaceOverrideState frameworkControl$raceOverrides() {
        return frameworkControl$raceOverrides;
    }

    @Inject(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void frameworkControl$save(CompoundTag tag, CallbackInfo ci) {
        tag.putDouble("tensura_framework_control_ep_bonus", frameworkControl$appliedEP);
        // An empty override set removes the key instead of writing an empty compound.
        if (!frameworkControl$raceOverrides.isEmpty()) {
            tag.put("tensura_framework_control_race_overrides", frameworkControl$raceOverrides.save((LivingEntity) (Object) this));
        } else {
            tag.remove("tensura_framework_control_race_overrides");
        }
    }

    @Inject(method = "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void frameworkControl$load(CompoundTag tag, CallbackInfo ci) {
        // The EP value is read back through LegacyIdentity rather than straight from the key
        // written in save.
        frameworkControl$appliedEP = LegacyIdentity.readAppliedEP(tag);
        // getCompound returns an empty compound when the key is missing, so load still runs, with
        // empty data, for entities saved without overrides.
        frameworkControl$raceOverrides.load(tag.getCompound("tensura_framework_control_race_overrides"), (LivingEntity) (Object) this);
    }

    @Inject(method = "tick()V", at = @At("RETURN"))
    private void frameworkControl$tick(CallbackInfo ci) {
        EntityOverrides.tick((LivingEntity) (Object) this);
    }
}
