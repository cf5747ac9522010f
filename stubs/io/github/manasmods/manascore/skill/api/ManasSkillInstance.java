// Stand-in for ManasCore's skill instance (the library is not served here).
package io.github.manasmods.manascore.skill.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One entity's copy of a skill: mastery (negative while still being learned), a cooldown per
 * mode, a remove time (-1 permanent, a positive value counts down to removal), the toggle state
 * and a free-form tag. The callbacks forward to the skill.
 */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private final List<Integer> cooldowns = new ArrayList<>();
    private double mastery;
    private int removeTime = -1;
    private boolean toggled;
    private CompoundTag tag;
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
        for (int mode = 0; mode < skill.getModes(); mode++) cooldowns.add(0);
    }

    public ManasSkill getSkill() { return skill; }
    public ResourceLocation getSkillId() { return skill.getRegistryName(); }
    public int getModes() { return skill.getModes(); }

    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; markDirty(); }
    public int getMaxMastery() { return skill.getMaxMastery(); }
    public boolean isMastered(LivingEntity entity) { return skill.isMastered(this, entity); }
    public void onSkillMastered(LivingEntity entity) { skill.onSkillMastered(this, entity); }

    /** 0 for a mode without a slot. */
    public int getCoolDown(int mode) {
        return mode >= 0 && mode < cooldowns.size() ? cooldowns.get(mode) : 0;
    }

    /** Slots are added as needed for a mode past the current list. */
    public void setCoolDown(int cooldown, int mode) {
        if (mode < 0) throw new IllegalArgumentException("mode " + mode);
        while (cooldowns.size() <= mode) cooldowns.add(0);
        cooldowns.set(mode, cooldown);
        markDirty();
    }

    /** Sets every mode's cooldown. */
    public void setCoolDowns(int cooldown) {
        for (int mode = 0; mode < cooldowns.size(); mode++) cooldowns.set(mode, cooldown);
        markDirty();
    }

    public List<Integer> getCooldownList() { return Collections.unmodifiableList(cooldowns); }

    public int getRemoveTime() { return removeTime; }
    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; markDirty(); }
    public boolean isTemporarySkill() { return removeTime > 0; }

    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; markDirty(); }
    public boolean canBeToggled(LivingEntity entity) { return skill.canBeToggled(this, entity); }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }

    public boolean canTick(LivingEntity entity) { return skill.canTick(this, entity); }
    public void onTick(LivingEntity entity) { skill.onTick(this, entity); }
    public void onPressed(LivingEntity entity, int keyNumber, int mode) { skill.onPressed(this, entity, keyNumber, mode); }
    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) { return skill.onHeld(this, entity, heldTicks, mode); }
    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) { skill.onRelease(this, entity, heldTicks, keyNumber, mode); }

    /** May be null until getOrCreateTag is called. */
    public CompoundTag getTag() { return tag; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() { dirty = true; }

    /** Writes Mastery, CooldownList, RemoveTime, Toggled and (when present) a copy of the tag into nbt. */
    public CompoundTag serialize(CompoundTag nbt) {
        nbt.putDouble("Mastery", mastery);
        nbt.putIntArray("CooldownList", cooldowns.stream().mapToInt(Integer::intValue).toArray());
        nbt.putInt("RemoveTime", removeTime);
        nbt.putBoolean("Toggled", toggled);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    /** Reads what serialize wrote; absent keys give the defaults. */
    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        cooldowns.clear();
        for (int cooldown : nbt.getIntArray("CooldownList")) cooldowns.add(cooldown);
        while (cooldowns.size() < skill.getModes()) cooldowns.add(0);
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        toggled = nbt.getBoolean("Toggled");
        tag = nbt.contains("tag", Tag.TAG_COMPOUND) ? nbt.getCompound("tag").copy() : null;
    }

    /** serialize plus the skill id under "skill". */
    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        if (id != null) nbt.putString("skill", id.toString());
        return serialize(nbt);
    }

    /** The instance toNBT describes, or null when its skill is not registered. */
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    /** An independent instance of the same skill with the same state. */
    public ManasSkillInstance copy() {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.deserialize(serialize(new CompoundTag()));
        return copy;
    }
}
