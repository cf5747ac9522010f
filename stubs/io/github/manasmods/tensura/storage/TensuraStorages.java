// Stand-in for the host mod's per-entity storages (the mod is not served here).
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.EntityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One storage of each kind per entity, kept in its persistent data ("tensura_existence",
 * "tensura_ability"), so they are saved and loaded with the entity.
 */
public final class TensuraStorages {
    private TensuraStorages() {}

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return EntityStorage.get(entity, "tensura_existence", Existence.class, Existence::load, Existence::save);
    }

    public static IAbility getAbilityFrom(LivingEntity entity) {
        return EntityStorage.get(entity, "tensura_ability", Ability.class, Ability::load, Ability::save);
    }

    private static final class Existence implements IExistence {
        private double aura, magicule;
        private boolean skippingEPDrop, dirty;

        @Override public synchronized double getAura() { return aura; }
        @Override public synchronized void setAura(double aura) { this.aura = aura; }
        @Override public synchronized double getMagicule() { return magicule; }
        @Override public synchronized void setMagicule(double magicule) { this.magicule = magicule; }
        @Override public synchronized boolean isSkippingEPDrop() { return skippingEPDrop; }
        @Override public synchronized void setSkippingEPDrop(boolean skipping) { skippingEPDrop = skipping; }
        @Override public synchronized void markDirty() { dirty = true; }

        synchronized CompoundTag save() {
            CompoundTag data = new CompoundTag();
            data.putDouble("Aura", aura);
            data.putDouble("Magicule", magicule);
            data.putBoolean("SkippingEPDrop", skippingEPDrop);
            return data;
        }

        static Existence load(CompoundTag data) {
            Existence existence = new Existence();
            existence.aura = data.getDouble("Aura");
            existence.magicule = data.getDouble("Magicule");
            existence.skippingEPDrop = data.getBoolean("SkippingEPDrop");
            return existence;
        }
    }

    /** Only one preset, the active one, is modelled. */
    private static final class Ability implements IAbility {
        private record Slot(ManasSkill skill, int mode) {}

        private final Map<Integer, Slot> activePreset = new LinkedHashMap<>();

        @Override
        public synchronized void setAbilitySlot(int slot, ManasSkill skill, int mode) {
            activePreset.put(slot, new Slot(skill, mode));
        }

        @Override
        public synchronized boolean isAbilityInActivePreset(ManasSkill skill) {
            return activePreset.values().stream().anyMatch(slot -> slot.skill() == skill);
        }

        @Override
        public synchronized void removeSkillFromPresets(ManasSkill skill) {
            activePreset.values().removeIf(slot -> slot.skill() == skill);
        }

        synchronized CompoundTag save() {
            ListTag slots = new ListTag();
            activePreset.forEach((index, slot) -> {
                if (slot.skill().getRegistryName() == null) return;
                CompoundTag entry = new CompoundTag();
                entry.putInt("Slot", index);
                entry.putString("Skill", slot.skill().getRegistryName().toString());
                entry.putInt("Mode", slot.mode());
                slots.add(entry);
            });
            CompoundTag data = new CompoundTag();
            data.put("Slots", slots);
            return data;
        }

        static Ability load(CompoundTag data) {
            Ability ability = new Ability();
            for (Tag element : data.getList("Slots", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) element;
                ResourceLocation id = ResourceLocation.tryParse(entry.getString("Skill"));
                ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                if (skill != null) ability.activePreset.put(entry.getInt("Slot"), new Slot(skill, entry.getInt("Mode")));
            }
            return ability;
        }
    }
}
