/*
 * Ledger of attribute-modifier overrides that one race has applied to a living entity, kept per
 * attribute id in insertion order. Each entry remembers the modifier that was there before (and
 * whether it was permanent), the override that was written, and the exact object the attribute
 * held afterwards. refresh applies or withdraws an override, and release rolls all of them back. A
 * modifier that no longer matches by both identity and equality is treated as someone else's and
 * is never overwritten on rollback. save and load persist the ledger.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class RaceOverrideState {
    public static final String KEY = "tensura_framework_control_race_overrides";
    /**
     * race clears entries without touching the entity's attributes. Only release and refresh with
     * a null value put native modifiers back.
     */
    private String race = "";
    private final Map<ResourceLocation, Entry> entries = new LinkedHashMap<>();

    private static final class Entry {
        AttributeModifier nativeModifier;
        AttributeModifier applied;
        /**
         * This is the exact object the attribute held after the override was written. Later checks
         * compare it by identity as well as equality.
         */
        AttributeModifier appliedReference;
        boolean nativePermanent;

        Entry(AttributeModifier nativeModifier, boolean nativePermanent,
              AttributeModifier applied, AttributeModifier appliedReference) {
            this.nativeModifier = nativeModifier;
            this.nativePermanent = nativePermanent;
            this.applied = applied;
            this.appliedReference = appliedReference;
        }
    }

    public boolean isEmpty() { return entries.isEmpty(); }
    public void clear() { entries.clear(); race = ""; }
    public void race(String value) { if (!race.equals(value)) { entries.clear(); race = value; } }

    /** Restores native modifiers where the applied override is still unchanged, then forgets all entries. */
    public void release(LivingEntity living) {
        entries.forEach((attribute, entry) -> BuiltInRegistries.ATTRIBUTE.getHolder(attribute)
            .map(living::getAttribute).ifPresent(current -> {
                AttributeModifier existing = current.getModifier(entry.applied.id());
                // Both tests must pass. For example, a modifier with the same id and amount but a
                // different object fails the identity test, so the native modifier is not restored
                // over it.
                if (existing == entry.appliedReference && Objects.equals(existing, entry.applied)) restore(current, entry);
            }));
        clear();
    }

    private static void restore(AttributeInstance current, Entry entry) {
        // The native modifier shares the override's id, so the override is removed first. The
        // native one is then re-added as permanent or transient, as recorded.
        current.removeModifier(entry.applied.id());
        if (entry.nativeModifier != null) {
            if (entry.nativePermanent) current.addPermanentModifier(entry.nativeModifier);
            else current.addTransientModifier(entry.nativeModifier);
        }
    }

    public void refresh(ResourceLocation attributeId, AttributeInstance current, AttributeModifier modifier, Double value) {
        Entry entry = entries.get(attributeId);
        // The lookup uses the requested modifier's id, which is also the override's id, so what it
        // finds is either an earlier override or the native modifier.
        AttributeModifier actual = current.getModifier(modifier.id());
        if (value == null) {
            if (entry == null) return;
            if (actual == entry.appliedReference && Objects.equals(actual, entry.applied)) restore(current, entry);
            // The entry is dropped even when restore was skipped, leaving a changed modifier in
            // place.
            entries.remove(attributeId);
            return;
        }

        // An entry whose override id differs from the requested id is replaced without restoring
        // anything.
        if (entry == null || !entry.applied.id().equals(modifier.id())) {
            // No entry for this modifier yet: remember the current one as the native modifier.
            entry = new Entry(actual, permanent(current, actual), null, null);
            entries.put(attributeId, entry);
        } else if (actual != entry.appliedReference || !Objects.equals(actual, entry.applied)) {
            // The modifier changed since it was last applied; treat it as the new native one.
            entry.nativeModifier = actual;
            entry.nativePermanent = permanent(current, actual);
        }

        AttributeModifier desired = new AttributeModifier(modifier.id(), value, modifier.operation());
        // When the current modifier already equals the desired one, for example a native amount of
        // 2.0 with value 2.0 and the same operation, it is left untouched and becomes the
        // reference.
        if (!desired.equals(actual)) {
            current.removeModifier(desired.id());
            // The override is always added as permanent, whatever kind the native modifier was.
            current.addPermanentModifier(desired);
        }
        entry.applied = desired;
        // The reference is read back from the attribute, because later identity checks need the
        // object the attribute actually holds.
        entry.appliedReference = current.getModifier(desired.id());
    }

    /**
     * A null modifier counts as not permanent.
     */
    private static boolean permanent(AttributeInstance attribute, AttributeModifier modifier) {
        // AttributeInstance.save writes only permanent modifiers, so presence by id there means
        // permanent.
        return modifier != null && attribute.save().getList("modifiers", Tag.TAG_COMPOUND).stream()
            .anyMatch(tag -> ((CompoundTag) tag).getString("id").equals(modifier.id().toString()));
    }

    public CompoundTag save(LivingEntity living) {
        CompoundTag tag = new CompoundTag();
        tag.putString("race", race);
        ListTag values = new ListTag();
        entries.forEach((attributeId, entry) -> {
            Optional<AttributeInstance> current = BuiltInRegistries.ATTRIBUTE.getHolder(attributeId).map(living::getAttribute);
            AttributeModifier actual = current.map(value -> value.getModifier(entry.applied.id())).orElse(null);
            // As in refresh, a modifier that differs from the recorded reference becomes the new
            // native record; this is null when the modifier or the attribute is gone.
            // appliedReference is not updated, so release will still leave that modifier in place.
            if (actual != entry.appliedReference || !Objects.equals(actual, entry.applied)) {
                entry.nativeModifier = actual;
                entry.nativePermanent = current.map(value -> permanent(value, actual)).orElse(false);
            }
            CompoundTag item = new CompoundTag();
            item.putString("attribute", attributeId.toString());
            // A null native modifier is omitted, and load reads its absence back as null.
            if (entry.nativeModifier != null) item.put("native", entry.nativeModifier.save());
            item.putBoolean("native_permanent", entry.nativePermanent);
            item.put("applied", entry.applied.save());
            values.add(item);
        });
        tag.put("entries", values);
        return tag;
    }

    public void load(CompoundTag tag, LivingEntity living) {
        clear();
        race = tag.getString("race");
        for (Tag value : tag.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) value;
            try {
                // An invalid id makes parse throw, and the catch below skips only this entry.
                ResourceLocation id = ResourceLocation.parse(item.getString("attribute"));
                AttributeModifier applied = AttributeModifier.load(item.getCompound("applied"));
                AttributeModifier nativeModifier = item.contains("native", Tag.TAG_COMPOUND) ? AttributeModifier.load(item.getCompound("native")) : null;
                // Skip entries with missing or non-finite modifier amounts.
                if (applied == null || !Double.isFinite(applied.amount())
                    || nativeModifier != null && !Double.isFinite(nativeModifier.amount())) continue;
                AttributeInstance current = BuiltInRegistries.ATTRIBUTE.getHolder(id).map(living::getAttribute).orElse(null);
                AttributeModifier currentModifier = current == null ? null : current.getModifier(applied.id());
                // The reference is kept only when the attribute currently holds an equal modifier.
                // Otherwise it is null, and since a null reference never equals the non-null
                // applied modifier, nothing is restored later.
                AttributeModifier appliedReference = applied.equals(currentModifier) ? currentModifier : null;
                entries.put(id, new Entry(nativeModifier, item.getBoolean("native_permanent"), applied, appliedReference));
            } catch (RuntimeException failure) {
                FrameworkControl.warnOnce("race-ledger:" + item.getString("attribute"), failure);
            }
        }
    }
}
