// Stand-in for Minecraft's attribute supplier (the engine is not served here): which attributes an
// entity type has and their base values.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }

    public Set<Holder<Attribute>> attributes() { return baseValues.keySet(); }

    /** A fresh instance at the supplied base value, or null when the attribute is not supplied. */
    public AttributeInstance createInstance(Holder<Attribute> attribute, java.util.function.Consumer<AttributeInstance> onDirty) {
        if (!hasAttribute(attribute)) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.setBaseValue(baseValues.get(attribute));
        return instance;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        public Builder() {}

        /** Starts from the attributes of an existing supplier. */
        public Builder(AttributeSupplier copy) {
            baseValues.putAll(copy.baseValues);
        }

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double baseValue) {
            baseValues.put(attribute, baseValue);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(baseValues); }
    }
}
