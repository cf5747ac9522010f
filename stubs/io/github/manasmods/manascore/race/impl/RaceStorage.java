// Stand-in for ManasCore's race storage (the library is not served here).
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.Races;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/** The race of one entity. */
public class RaceStorage implements Races {
    private final LivingEntity owner;
    private ManasRaceInstance race;
    private boolean dirty;

    public RaceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    protected LivingEntity getOwner() {
        return owner;
    }

    @Override
    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    @Override
    public boolean setRace(ManasRace race, boolean evolution) {
        return setRace(race.createDefaultInstance(), evolution, false, null);
    }

    /**
     * Replaces the race: the previous race's attribute modifiers are removed and the new ones
     * added as permanent modifiers, the new race's intrinsic skills are learned, and a non-empty
     * message is shown to a player owner. False for an unregistered race. Evolution-specific
     * behaviour and teleporting are not modelled, so evolution and teleportToSpawn change nothing.
     */
    public boolean setRace(ManasRaceInstance instance, boolean evolution, boolean teleportToSpawn, MutableComponent message) {
        if (instance.getRaceId() == null) return false;
        if (race != null) {
            for (Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry : race.getRace().getAttributeModifiers().entrySet()) {
                AttributeInstance attribute = owner.getAttribute(entry.getKey());
                if (attribute != null) attribute.removeModifier(entry.getValue().id());
            }
        }
        race = instance;
        for (Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry : instance.getRace().getAttributeModifiers().entrySet()) {
            AttributeInstance attribute = owner.getAttribute(entry.getKey());
            if (attribute == null) continue;
            attribute.removeModifier(entry.getValue().id());
            attribute.addPermanentModifier(entry.getValue().create());
        }
        instance.learnIntrinsicSkills(owner);
        if (message != null && !message.getString().isEmpty() && owner instanceof Player player)
            player.displayClientMessage(message, false);
        markDirty();
        return true;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    /** Writes {"race_key": race.toNBT()} into data when a race is set. */
    public CompoundTag save(CompoundTag data) {
        if (race != null) data.put("race_key", race.toNBT());
        return data;
    }

    /** Reads what save wrote, without side effects on the owner; no or an unknown race clears it. */
    public void load(CompoundTag data) {
        race = data.contains("race_key", Tag.TAG_COMPOUND) ? ManasRaceInstance.fromNBT(data.getCompound("race_key")) : null;
    }
}
