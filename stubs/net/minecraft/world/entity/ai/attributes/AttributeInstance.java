// Stand-in for Minecraft's attribute instance (the engine is not served here): one entity's base value
// and modifiers for an attribute; getValue() applies them. Not final: the project's mixin accessor casts it.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new LinkedHashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        baseValue = value;
        setDirty();
    }

    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }

    /** Not saved with the entity. Throws when a modifier with the same id is already present. */
    public void addTransientModifier(AttributeModifier modifier) {
        add(modifier);
    }

    /** Saved with the entity. Throws when a modifier with the same id is already present. */
    public void addPermanentModifier(AttributeModifier modifier) {
        add(modifier);
        permanent.add(modifier.id());
    }

    private void add(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        setDirty();
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        boolean removed = modifiers.remove(id) != null;
        if (removed) setDirty();
        return removed;
    }

    private void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public double getValue() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = baseValue;
        for (AttributeModifier modifier : modifiers.values())
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) base += modifier.amount();
        double total = base;
        for (AttributeModifier modifier : modifiers.values())
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += base * modifier.amount();
        for (AttributeModifier modifier : modifiers.values())
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1.0 + modifier.amount();
        return attribute.value().sanitizeValue(total);
    }

    /** The attribute id, the base value and the permanent modifiers. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
        if (id != null) tag.putString("id", id.toString());
        tag.putDouble("base", baseValue);
        ListTag list = new ListTag();
        for (ResourceLocation modifierId : permanent) list.add(modifiers.get(modifierId).save());
        if (!list.isEmpty()) tag.put("modifiers", list);
        return tag;
    }

    /** Takes the base value and replaces the permanent modifiers with the saved ones. */
    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        for (ResourceLocation id : Set.copyOf(permanent)) modifiers.remove(id);
        permanent.clear();
        for (Tag element : tag.getList("modifiers", Tag.TAG_COMPOUND)) {
            AttributeModifier modifier = AttributeModifier.load((CompoundTag) element);
            if (modifier == null) continue;
            modifiers.put(modifier.id(), modifier);
            permanent.add(modifier.id());
        }
        setDirty();
    }
}
