// Stand-in for ManasCore's race instance (the library is not served here).
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** One entity's race: the race, the intrinsic skills it granted, and a free-form tag. */
public class ManasRaceInstance {
    private final ManasRace race;
    private final List<ManasSkill> obtainedIntrinsicSkills = new ArrayList<>();
    private CompoundTag tag;
    private boolean dirty;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() { return race; }
    public ResourceLocation getRaceId() { return race.getRegistryName(); }

    public List<ManasSkill> getIntrinsicSkills(LivingEntity owner) {
        return race.getIntrinsicSkills(owner);
    }

    /** A skill this race granted, or one it lists as intrinsic. */
    public boolean isIntrinsicSkill(LivingEntity owner, ManasSkill skill) {
        return obtainedIntrinsicSkills.contains(skill) || getIntrinsicSkills(owner).contains(skill);
    }

    public void learnIntrinsicSkills(LivingEntity owner) {
        race.learnIntrinsicSkills(this, owner);
    }

    public List<ManasSkill> getObtainedIntrinsicSkills() {
        return Collections.unmodifiableList(obtainedIntrinsicSkills);
    }

    public void addIntrinsicSkill(ManasSkill skill) {
        if (!obtainedIntrinsicSkills.contains(skill)) obtainedIntrinsicSkills.add(skill);
    }

    public boolean removeIntrinsicSkill(ManasSkill skill) {
        return obtainedIntrinsicSkills.remove(skill);
    }

    /** May be null until getOrCreateTag is called. */
    public CompoundTag getTag() { return tag; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() { dirty = true; }

    /** {"race": id, "IntrinsicSkills": [ids], "tag": {...} when present}. */
    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getRaceId();
        if (id != null) nbt.putString("race", id.toString());
        ListTag skills = new ListTag();
        for (ManasSkill skill : obtainedIntrinsicSkills)
            if (skill.getRegistryName() != null) skills.add(StringTag.valueOf(skill.getRegistryName().toString()));
        nbt.put("IntrinsicSkills", skills);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    /** The instance toNBT describes, or null when its race is not registered; unknown skills are dropped. */
    public static ManasRaceInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("race"));
        ManasRace race = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        if (race == null) return null;
        ManasRaceInstance instance = race.createDefaultInstance();
        ListTag skills = nbt.getList("IntrinsicSkills", Tag.TAG_STRING);
        for (int i = 0; i < skills.size(); i++) {
            ResourceLocation skillId = ResourceLocation.tryParse(skills.getString(i));
            ManasSkill skill = skillId == null ? null : SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) instance.addIntrinsicSkill(skill);
        }
        if (nbt.contains("tag", Tag.TAG_COMPOUND)) instance.tag = nbt.getCompound("tag").copy();
        return instance;
    }
}
