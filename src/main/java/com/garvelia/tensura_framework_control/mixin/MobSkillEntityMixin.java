/*
 * Attaches a MobSkillState to each living entity and persists it only for non-player entities,
 * together with the entity type's registry id. Saving runs after the entity's own data and only
 * once the state reports initialized. Loading runs before the entity's own data is read.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.framework.FrameworkControlMobSkillState;
import com.garvelia.tensura_framework_control.framework.MobSkillState;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MobSkillEntityMixin implements FrameworkControlMobSkillState {
    @Unique
    private final MobSkillState frameworkControl$mobSkills = new MobSkillState();

    @Override
    public MobSkillState frameworkControl$mobSkills() {
        return frameworkControl$mobSkills;
    }

    @Inject(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void frameworkControl$saveMobSkills(CompoundTag tag, CallbackInfo ci) {
        LivingEntity owner = (LivingEntity) (Object) this;
        // Players, and mobs whose state is not yet initialized, get no policy tag at all.
        if (!(owner instanceof Player) && frameworkControl$mobSkills.initialized()) {
            tag.put("tensura_framework_control_mob_skill_policy", frameworkControl$mobSkills.save(
                    BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType()).toString()));
        }
    }

    @Inject(method = "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"))
    private void frameworkControl$loadMobSkills(CompoundTag tag, CallbackInfo ci) {
        LivingEntity owner = (LivingEntity) (Object) this;
        if (!(owner instanceof Player)) {
            // Runs whether or not a policy tag is present. It passes the whole entity tag plus the
            // type id, so the state itself decides what to restore.
            frameworkControl$mobSkills.loaded(tag, BuiltInRegistries.ENTITY_TYPE
                    .getKey(owner.getType()).toString());
        }
    }
}
