// Stand-in for ManasCore's race API entry point (the library is not served here).
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.SimpleRegistrar;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final Registrar<ManasRace> RACES = new SimpleRegistrar<>();
    private static final Map<LivingEntity, RaceStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    private RaceAPI() {}

    public static Registrar<ManasRace> getRaceRegistry() {
        return RACES;
    }

    /** The entity's race storage (a RaceStorage), created without a race on first use. */
    public static Races getRaceFrom(LivingEntity entity) {
        return STORAGES.computeIfAbsent(entity, RaceStorage::new);
    }
}
