// Stand-in for the host mod's data-described race (the mod is not served here).
package io.github.manasmods.tensura.race.template;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.TensuraRace;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * A race given by values: base ranges, attribute modifiers, and the ids of its intrinsic and
 * learnable skills (looked up in the skill registry when needed; unknown ids are skipped).
 */
public class DefaultRace extends TensuraRace {
    private final Pair<Double, Double> auraRange, magiculeRange;
    private final Map<Holder<Attribute>, AttributeTemplate> attributes;
    private final List<ResourceLocation> intrinsicSkills, learnableSkills;

    public DefaultRace(Difficulty difficulty, Pair<Double, Double> auraRange, Pair<Double, Double> magiculeRange,
                       Map<Holder<Attribute>, AttributeTemplate> attributes,
                       List<ResourceLocation> intrinsicSkills, List<ResourceLocation> learnableSkills) {
        super(difficulty);
        this.auraRange = auraRange;
        this.magiculeRange = magiculeRange;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        this.intrinsicSkills = List.copyOf(intrinsicSkills);
        this.learnableSkills = List.copyOf(learnableSkills);
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        return auraRange;
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return magiculeRange;
    }

    @Override
    public Map<Holder<Attribute>, AttributeTemplate> getAttributeModifiers() {
        return attributes;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(LivingEntity owner) {
        return intrinsicSkills.stream().map(SkillAPI.getSkillRegistry()::get).filter(Objects::nonNull).toList();
    }

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity owner) {
        return learnableSkills.stream().map(SkillAPI.getSkillRegistry()::get)
                .filter(TensuraSkill.class::isInstance).map(TensuraSkill.class::cast).toList();
    }
}
