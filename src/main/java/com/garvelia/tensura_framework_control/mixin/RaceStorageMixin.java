/*
 * Opens a race transition scope in EntityOverrides around each RaceStorage.setRace call for the
 * storage's owner. The scope is closed afterwards and setRace's own result is returned.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.impl.RaceStorage;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = RaceStorage.class, remap = false)
public abstract class RaceStorageMixin {
    /**
     * Shadow of the storage's own getOwner, giving the entity this storage belongs to.
     */
    @Shadow
    protected abstract LivingEntity getOwner();

    @WrapMethod(method = "setRace(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;ZZLnet/minecraft/network/chat/MutableComponent;)Z")
    private boolean frameworkControl$raceChanged(ManasRaceInstance race, boolean evolution,
                                                 boolean teleportToSpawn, MutableComponent message,
                                                 Operation<Boolean> original) {
        LivingEntity owner = getOwner();
        boolean scoped = EntityOverrides.beginRaceTransition(owner);
        try {
            return original.call(race, evolution, teleportToSpawn, message);
        } finally {
            // The owner is read once before the call, so end targets the same entity as begin. End
            // runs only if begin opened the scope, including when setRace throws.
            if (scoped) EntityOverrides.endRaceTransition(owner);
        }
    }
}
