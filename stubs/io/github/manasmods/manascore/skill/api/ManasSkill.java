// Stand-in for ManasCore's skill definition (the library is not served here).
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * A skill type, registered in SkillAPI.getSkillRegistry(). Entities hold ManasSkillInstances of
 * it. The on* and can* hooks do nothing by default; subclasses give the skill its behaviour.
 */
public class ManasSkill {
    private final int maxMastery;

    public ManasSkill() {
        this(100);
    }

    public ManasSkill(int maxMastery) {
        this.maxMastery = maxMastery;
    }

    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    /** The id this skill is registered under, or null before registration. */
    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getId(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "skill.unregistered" : id.getNamespace() + ".skill." + id.getPath());
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "icons/skills/" + id.getPath());
    }

    public int getMaxMastery() {
        return maxMastery;
    }

    /** Number of modes an instance offers; one cooldown slot per mode. */
    public int getModes() {
        return 1;
    }

    public boolean isMastered(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= getMaxMastery();
    }

    /**
     * Adds mastery: refused (false) once mastered. SKILL_MASTERY listeners may replace the
     * proposed new mastery (current + amount); the result, capped at getMaxMastery(), is stored,
     * and crossing into mastered calls onSkillMastered.
     */
    public boolean addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double amount) {
        if (isMastered(instance, entity)) return false;
        Changeable<Double> proposed = Changeable.of(instance.getMastery() + amount);
        SkillEvents.SKILL_MASTERY.invoker().master(instance, entity, proposed);
        instance.setMastery(Math.min(proposed.get(), getMaxMastery()));
        instance.markDirty();
        if (isMastered(instance, entity)) instance.onSkillMastered(entity);
        return true;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}
}
