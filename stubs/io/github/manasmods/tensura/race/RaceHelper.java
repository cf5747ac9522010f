// Stand-in for the host mod's race helper (the mod is not served here).
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.world.entity.LivingEntity;

public final class RaceHelper {
    private RaceHelper() {}

    /**
     * Sets race on the entity as an evolution. Evolution rewards and the follow-up evolution
     * check are not modelled, so the two flags change nothing here.
     */
    public static boolean evolveRace(LivingEntity entity, ManasRace race, boolean triggerRewards, boolean skipNextEvoCheck) {
        return RaceAPI.getRaceFrom(entity).setRace(race, true);
    }
}
