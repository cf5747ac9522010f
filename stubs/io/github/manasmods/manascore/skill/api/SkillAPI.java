// Stand-in for ManasCore's skill API entry point (the library is not served here).
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.SimpleRegistrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final Registrar<ManasSkill> SKILLS = new SimpleRegistrar<>();
    private static final Map<LivingEntity, SkillStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    private SkillAPI() {}

    public static Registrar<ManasSkill> getSkillRegistry() {
        return SKILLS;
    }

    /** The entity's skill storage, created empty on first use and kept while the entity lives. */
    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        return STORAGES.computeIfAbsent(entity, SkillStorage::new);
    }
}
