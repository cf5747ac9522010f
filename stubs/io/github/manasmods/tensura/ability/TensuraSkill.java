// Stand-in for the host mod's skill base class (the mod is not served here).
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * A skill with named modes, a learning stage (negative mastery rising to 0) and per-mode learning
 * progress kept in the instance tag under getModeId. Energy costs are 0 unless a subclass
 * overrides getAuraCost/getMagiculeCost.
 */
public class TensuraSkill extends ManasSkill {
    public static final AbilityConfig BASE_CONFIG = ConfigRegistry.getConfig(AbilityConfig.class);
    private final List<String> modes;

    /** modes are the mode ids in order; none gives a single mode "default". */
    public TensuraSkill(int maxMastery, String... modes) {
        super(maxMastery);
        this.modes = modes.length == 0 ? List.of("default") : List.of(modes);
    }

    @Override
    public TensuraSkillInstance createDefaultInstance() {
        return new TensuraSkillInstance(this);
    }

    /** A default instance in the learning stage: its mastery is getAcquirementMastery(entity). */
    public TensuraSkillInstance createLearningInstance(LivingEntity entity) {
        TensuraSkillInstance instance = createDefaultInstance();
        instance.setMastery(getAcquirementMastery(entity));
        return instance;
    }

    @Override
    public int getModes() {
        return modes.size();
    }

    /** The mode's id, also the tag key of its learning progress. */
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode >= 0 && mode < modes.size() ? modes.get(mode) : "mode_" + mode;
    }

    public MutableComponent getModeName(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        String skill = id == null ? "unregistered" : id.getNamespace() + "." + id.getPath();
        return Component.translatable("skill.mode." + skill + "." + getModeId(instance, mode));
    }

    /** Minus the configured learning requirement. */
    public int getAcquirementMastery(LivingEntity entity) {
        return -(int) BASE_CONFIG.Learning.learningPointRequirement;
    }

    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return BASE_CONFIG.Learning.learningPointRequirement;
    }

    public float getLearningCostMultiplier(int mode) {
        return 1F;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    /** Pays the mode's costs times costMultiplier; true (nothing paid) when the entity cannot. */
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode, float costMultiplier) {
        double aura = getAuraCost(entity, instance, mode) * costMultiplier;
        double magicule = getMagiculeCost(entity, instance, mode) * costMultiplier;
        return isOutOfEnergy(entity, instance, aura, magicule);
    }

    /** Pays both amounts at once (magicule is free for an instance tagged NoMagiculeCost). */
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double auraCost, double magiculeCost) {
        if (instance.getTag() != null && instance.getTag().getBoolean("NoMagiculeCost")) magiculeCost = 0D;
        return EnergyHelper.isOutOfEnergy(entity, auraCost, magiculeCost);
    }

    /** As ManasSkill.addMasteryPoint, but an instance still in its learning stage gains no mastery. */
    @Override
    public boolean addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double amount) {
        return instance.getMastery() >= 0D && super.addMasteryPoint(instance, entity, amount);
    }

    /**
     * Adds learning points in a mode after paying the mode's energy times
     * getLearningCostMultiplier (false when the entity cannot pay). In the learning stage the
     * points raise the mastery towards 0 (SKILL_LEARNING with previous 0); afterwards they go to
     * the mode's progress as in learnMode.
     */
    public boolean addLearnPoint(ManasSkillInstance instance, LivingEntity entity, int mode, double amount) {
        if (isOutOfEnergy(entity, instance, mode, getLearningCostMultiplier(mode))) return false;
        if (instance.getMastery() >= 0D) {
            learnModeProgress(instance, entity, mode, amount);
            return true;
        }
        Changeable<Double> proposed = Changeable.of(instance.getMastery() + amount);
        TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, entity, mode, 0D, proposed);
        instance.setMastery(proposed.get());
        instance.markDirty();
        return true;
    }

    /**
     * Adds amount to the mode's progress (tag key getModeId) through SKILL_LEARNING; notify only
     * matters for messages, which are not modelled here.
     */
    public void learnMode(ManasSkillInstance instance, LivingEntity entity, int mode, double amount, boolean notify) {
        learnModeProgress(instance, entity, mode, amount);
    }

    private void learnModeProgress(ManasSkillInstance instance, LivingEntity entity, int mode, double amount) {
        String key = getModeId(instance, mode);
        double previous = instance.getOrCreateTag().getDouble(key);
        Changeable<Double> proposed = Changeable.of(previous + amount);
        TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, entity, mode, previous, proposed);
        instance.getOrCreateTag().putDouble(key, proposed.get());
        instance.markDirty();
    }
}
