// Stand-in for Minecraft's attribute modifier (the engine is not served here): an id, an amount and how it applies.
package net.minecraft.world.entity.ai.attributes;

import java.util.Locale;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    /** Null when the tag holds no valid modifier. */
    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Operation operation = Operation.bySerializedName(tag.getString("operation"));
        return id == null || operation == null ? null : new AttributeModifier(id, tag.getDouble("amount"), operation);
    }

    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** Multiplied by the base plus all ADD_VALUE amounts, then added. */
        ADD_MULTIPLIED_BASE,
        /** Multiplies the running total by (1 + amount). */
        ADD_MULTIPLIED_TOTAL;

        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

        public static Operation bySerializedName(String name) {
            for (Operation operation : values()) if (operation.getSerializedName().equals(name)) return operation;
            return null;
        }
    }
}
