// Stand-in for ManasCore's skill storage (the library is not served here).
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The skills one entity has learned, keyed by skill id in learning order. */
public class SkillStorage implements Skills {
    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private boolean dirty;

    public SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    /** Writes {"skills": [each instance's toNBT()]} into data. */
    public synchronized CompoundTag save(CompoundTag data) {
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : skills.values()) list.add(instance.toNBT());
        data.put("skills", list);
        return data;
    }

    /** Replaces the learned skills with what save wrote; unregistered skills are dropped. */
    public synchronized SkillStorage load(CompoundTag data) {
        skills.clear();
        for (Tag element : data.getList("skills", Tag.TAG_COMPOUND)) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT((CompoundTag) element);
            if (instance != null) skills.put(instance.getSkillId(), instance);
        }
        return this;
    }

    @Override
    public synchronized Collection<ManasSkillInstance> getLearnedSkills() {
        return Collections.unmodifiableCollection(new ArrayList<>(skills.values()));
    }

    @Override
    public synchronized Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : skills.get(id));
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return getSkill(skill.getRegistryName());
    }

    @Override
    public boolean learnSkill(ManasSkillInstance instance) {
        return learnSkill(instance, null);
    }

    @Override
    public boolean learnSkill(ManasSkillInstance instance, MutableComponent message) {
        ResourceLocation id = instance.getSkillId();
        synchronized (this) {
            if (id == null || skills.containsKey(id)) return false;
            skills.put(id, instance);
        }
        instance.markDirty();
        markDirty();
        if (message != null && !message.getString().isEmpty() && owner instanceof Player player)
            player.displayClientMessage(message, false);
        return true;
    }

    /** Removes the instance if it is the one held for its skill id. */
    @Override
    public synchronized void forgetSkill(ManasSkillInstance instance) {
        if (skills.remove(instance.getSkillId(), instance)) markDirty();
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    /**
     * Starts using a learned skill in a mode: refused while that mode cools down; otherwise the
     * press callback runs and the hold has begun.
     */
    public boolean startHoldSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        if (getSkill(instance.getSkillId()).orElse(null) != instance || instance.getCoolDown(mode) > 0) return false;
        instance.onPressed(owner, keyNumber, mode);
        return true;
    }

    /**
     * One timer pass: every positive cooldown drops by one, and a positive remove time drops by
     * one, forgetting the skill when it reaches zero.
     */
    public static void checkSkillTimers(LivingEntity entity, Skills storage) {
        boolean changed = false;
        for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
            List<Integer> cooldowns = instance.getCooldownList();
            for (int mode = 0; mode < cooldowns.size(); mode++) {
                int cooldown = cooldowns.get(mode);
                if (cooldown <= 0) continue;
                instance.setCoolDown(cooldown - 1, mode);
                changed = true;
            }
            if (instance.getRemoveTime() > 0) {
                instance.setRemoveTime(instance.getRemoveTime() - 1);
                if (instance.getRemoveTime() == 0) storage.forgetSkill(instance);
                changed = true;
            }
        }
        if (changed) storage.markDirty();
    }
}
