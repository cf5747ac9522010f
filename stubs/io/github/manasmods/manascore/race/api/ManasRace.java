// Stand-in for ManasCore's race definition (the library is not served here).
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A race, registered in RaceAPI.getRaceRegistry(); entities hold a ManasRaceInstance of it. */
public interface ManasRace {
    /** Attribute modifiers the race puts on its holder. */
    Map<Holder<Attribute>, AttributeTemplate> getAttributeModifiers();

    Difficulty getDifficulty();

    /** The id this race is registered under, or null before registration. */
    default ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getId(this);
    }

    default MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "race.unregistered" : id.getNamespace() + ".race." + id.getPath());
    }

    default ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    /** Skills a holder of this race is given when the race is set (owner may be null for the plain list). */
    default List<ManasSkill> getIntrinsicSkills(LivingEntity owner) {
        return List.of();
    }

    /**
     * Learns each of instance.getIntrinsicSkills(owner) the owner lacks as a default instance and
     * records every successful grant with instance.addIntrinsicSkill.
     */
    default void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity owner) {
        Skills skills = SkillAPI.getSkillsFrom(owner);
        for (ManasSkill skill : instance.getIntrinsicSkills(owner)) {
            if (skills.getSkill(skill).isEmpty() && skills.learnSkill(skill.createDefaultInstance()))
                instance.addIntrinsicSkill(skill);
        }
        instance.markDirty();
    }

    record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        public AttributeModifier create() {
            return new AttributeModifier(id, amount, operation);
        }
    }

    enum Difficulty {
        EASY, INTERMEDIATE, HARD, EXTREME;

        public MutableComponent asText() {
            return Component.translatable("manascore.race.difficulty." + name().toLowerCase(Locale.ROOT));
        }
    }
}
