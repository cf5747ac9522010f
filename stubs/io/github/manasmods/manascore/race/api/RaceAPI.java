// Stand-in for ManasCore's race API entry point (the library is not served here).
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.SimpleRegistrar;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final Registrar<ManasRace> RACES = new SimpleRegistrar<>();

    private RaceAPI() {}

    public static Registrar<ManasRace> getRaceRegistry() {
        return RACES;
    }

    /**
     * The entity's race storage (a RaceStorage): one object per entity, kept in its persistent data
     * under "manascore_race", so it is saved and loaded with the entity.
     */
    public static Races getRaceFrom(LivingEntity entity) {
        return EntityStorage.get(entity, "manascore_race", RaceStorage.class, saved -> {
            RaceStorage storage = new RaceStorage(entity);
            storage.load(saved);
            return storage;
        }, storage -> storage.save(new CompoundTag()));
    }
}
