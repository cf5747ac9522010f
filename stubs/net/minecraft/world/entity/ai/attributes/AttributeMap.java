// Stand-in for Minecraft's attribute map (the engine is not served here): one entity's attribute
// instances, created on first use from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** Null when the entity does not have this attribute. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // The dirty callback does nothing here, so changes are not tracked; Minecraft's map
        // records changed attributes so they can be synced to clients.
        return attributes.computeIfAbsent(attribute, key -> supplier.createInstance(key, instance -> {}));
    }

    public double getValue(Holder<Attribute> attribute) { return require(attribute).getValue(); }

    public double getBaseValue(Holder<Attribute> attribute) { return require(attribute).getBaseValue(); }

    private AttributeInstance require(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance;
    }

    public Collection<AttributeInstance> getInstances() {
        // Every supplied attribute is created first, so save() writes all of them; Minecraft's map
        // saves only instances already created.
        supplier.attributes().forEach(this::getInstance);
        return attributes.values();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : getInstances()) list.add(instance.save());
        return list;
    }

    /** Loads every saved attribute this entity has; unknown ids are skipped. */
    public void load(ListTag list) {
        for (Tag element : list) {
            CompoundTag tag = (CompoundTag) element;
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            BuiltInRegistries.ATTRIBUTE.getHolder(id).map(this::getInstance).ifPresent(instance -> instance.load(tag));
        }
    }
}
