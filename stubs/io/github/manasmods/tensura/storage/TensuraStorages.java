// Stand-in for the host mod's per-entity storages (the mod is not served here).
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

/** Storages are created empty on first use and kept while the entity lives. */
public final class TensuraStorages {
    private static final Map<LivingEntity, Existence> EXISTENCE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<LivingEntity, Ability> ABILITY = Collections.synchronizedMap(new WeakHashMap<>());

    private TensuraStorages() {}

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return EXISTENCE.computeIfAbsent(entity, ignored -> new Existence());
    }

    public static IAbility getAbilityFrom(LivingEntity entity) {
        return ABILITY.computeIfAbsent(entity, ignored -> new Ability());
    }

    private static final class Existence implements IExistence {
        private double aura, magicule;
        private boolean skippingEPDrop, dirty;

        @Override public double getAura() { return aura; }
        @Override public void setAura(double aura) { this.aura = aura; }
        @Override public double getMagicule() { return magicule; }
        @Override public void setMagicule(double magicule) { this.magicule = magicule; }
        @Override public boolean isSkippingEPDrop() { return skippingEPDrop; }
        @Override public void setSkippingEPDrop(boolean skipping) { skippingEPDrop = skipping; }
        @Override public void markDirty() { dirty = true; }
    }

    /** Only one preset, the active one, is modelled. */
    private static final class Ability implements IAbility {
        private record Slot(ManasSkill skill, int mode) {}

        private final Map<Integer, Slot> activePreset = new HashMap<>();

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
    }
}
