// Stand-in for ManasCore's skill API entry point (the library is not served here).
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.SimpleRegistrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final Registrar<ManasSkill> SKILLS = new SimpleRegistrar<>();

    private SkillAPI() {}

    public static Registrar<ManasSkill> getSkillRegistry() {
        return SKILLS;
    }

    /**
     * The entity's skill storage: one object per entity, kept in its persistent data under
     * "manascore_skills", so it is saved and loaded with the entity.
     */
    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        return EntityStorage.get(entity, "manascore_skills", SkillStorage.class,
                saved -> new SkillStorage(entity).load(saved), storage -> storage.save(new CompoundTag()));
    }
}
