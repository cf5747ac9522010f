// Stand-in for the host mod's race base class (the mod is not served here).
package io.github.manasmods.tensura.race;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * A race with base aura and magicule ranges and, besides its intrinsic skills, skills a holder
 * starts learning (getIntrinsicLearnable).
 */
public abstract class TensuraRace implements ManasRace {
    /** Id of the attribute modifiers races put on their holder. */
    public static final ResourceLocation DEFAULT_RACE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race");
    private final Difficulty difficulty;

    protected TensuraRace(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    /** Minimum and maximum base aura. */
    public abstract Pair<Double, Double> getBaseAuraRange();

    /** Minimum and maximum base magicule. */
    public abstract Pair<Double, Double> getBaseMagiculeRange();

    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity owner) {
        return List.of();
    }

    /** The intrinsic skills, then the learnable ones. */
    @Override
    public void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity owner) {
        ManasRace.super.learnIntrinsicSkills(instance, owner);
        gainIntrinsicLearnable(instance, owner);
    }

    /**
     * Gives the owner a learning instance of each of getIntrinsicLearnable it lacks, recording
     * each successful grant in the race instance.
     */
    public void gainIntrinsicLearnable(ManasRaceInstance instance, LivingEntity owner) {
        Skills skills = SkillAPI.getSkillsFrom(owner);
        for (TensuraSkill skill : getIntrinsicLearnable(instance, owner)) {
            if (skills.getSkill(skill).isEmpty() && skills.learnSkill(skill.createLearningInstance(owner)))
                instance.addIntrinsicSkill(skill);
        }
        instance.markDirty();
    }

    /**
     * Rolls the entity's base maximum aura and magicule within the base ranges and fills its
     * current aura and magicule to them.
     */
    public void resetExistenceData(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setAura(roll(entity, TensuraAttributes.MAX_AURA, getBaseAuraRange()));
        existence.setMagicule(roll(entity, TensuraAttributes.MAX_MAGICULE, getBaseMagiculeRange()));
        existence.markDirty();
    }

    private static double roll(LivingEntity entity, Holder<Attribute> holder, Pair<Double, Double> range) {
        double min = range.getFirst(), max = range.getSecond();
        double base = max > min ? ThreadLocalRandom.current().nextDouble(min, max) : min;
        AttributeInstance attribute = entity.getAttribute(holder);
        if (attribute == null) return base;
        attribute.setBaseValue(base);
        return attribute.getValue();
    }
}
