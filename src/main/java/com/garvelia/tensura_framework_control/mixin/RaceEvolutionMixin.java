/*
 * Surrounds each call of the race helper's evolveRace with beginRaceTransition and
 * endRaceTransition from EntityOverrides, for the evolving entity.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.RaceHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Desc;

// Wraps the whole evolution in a race transition scope.
@Mixin(value = RaceHelper.class, remap = false)
public abstract class RaceEvolutionMixin {
    /**
     * The descriptor fixes the static evolveRace signature, which takes the entity, the race and
     * two flags and returns a boolean, so only that overload is wrapped.
     */
    @Desc(id = "framework_control_evolution", value = "evolveRace",
            ret = boolean.class, args = {LivingEntity.class, ManasRace.class, boolean.class, boolean.class})
    @WrapMethod(method = "@Desc(framework_control_evolution)")
    private static boolean frameworkControl$evolution(LivingEntity entity, ManasRace race,
                                                      boolean triggerRewards, boolean skipNextEvoCheck,
                                                      Operation<Boolean> original) {
        boolean scoped = EntityOverrides.beginRaceTransition(entity);
        try {
            return original.call(entity, race, triggerRewards, skipNextEvoCheck);
        } finally {
            // End is called only when begin reported that it opened the scope. Because it sits in
            // finally, it also runs if evolution throws. The original result is passed through
            // unchanged.
            if (scoped) EntityOverrides.endRaceTransition(entity);
        }
    }
}
