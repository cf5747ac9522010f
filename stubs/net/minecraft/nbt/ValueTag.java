// Stand-in for Minecraft's single-value NBT tags (byte, int, long, float, double, string, int array).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

/** One immutable value with its tag id. Arrays are copied in and out. */
public record ValueTag(byte getId, Object value) implements Tag {
    @Override
    public Tag copy() {
        return value instanceof int[] array ? new ValueTag(getId, array.clone()) : this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.getId == getId && Objects.deepEquals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return value instanceof int[] array ? Arrays.hashCode(array) : Objects.hash(getId, value);
    }

    @Override
    public String toString() {
        return value instanceof int[] array ? Arrays.toString(array) : String.valueOf(value);
    }
}
