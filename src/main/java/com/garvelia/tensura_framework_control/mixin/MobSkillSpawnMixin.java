/*
 * Feeds entities entering the server level into MobSkillHooks. A single added entity is reported
 * as fresh before insertion. World-generation batches report each entity and passenger as fresh
 * while the stream is consumed. Afterwards, only the living ones the level actually holds are
 * marked initialized.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class MobSkillSpawnMixin {

    @Inject(method = "addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"))
    private void frameworkControl$freshMob(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        MobSkillHooks.fresh(entity);
    }

    // Record every entity and passenger as the stream is consumed, then finish
    // setup only for the living ones that actually ended up in the level.
    @WrapMethod(method = "addWorldGenChunkEntities(Ljava/util/stream/Stream;)V")
    private void frameworkControl$worldGenMobs(Stream<Entity> entities, Operation<Void> original) {
        List<Entity> consumed = new ArrayList<>();
        // peek is lazy, so recording happens only as the original method pulls each entity.
        // getSelfAndPassengers includes the entity itself.
        original.call(entities.peek(entity -> entity.getSelfAndPassengers().forEach(passenger -> {
            MobSkillHooks.fresh(passenger);
            consumed.add(passenger);
        })));
        ServerLevel level = (ServerLevel) (Object) this;
        for (Entity entity : consumed) {
            // The UUID lookup must return this same object, so entities that were rejected, or
            // that lost their UUID to another, are skipped.
            if (entity instanceof LivingEntity owner && level.getEntity(entity.getUUID()) == entity) {
                MobSkillHooks.initialized(owner);
            }
        }
    }
}
