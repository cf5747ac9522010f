// Stand-in for Minecraft's NBT list tag: a plain list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public String getString(int index) {
        return index >= 0 && index < size() && get(index) instanceof ValueTag tag
                && tag.value() instanceof String text ? text : "";
    }

    public double getDouble(int index) {
        // Reads any number; Minecraft gives 0 unless the element is a double tag.
        return index >= 0 && index < size() && get(index) instanceof ValueTag tag && tag.value() instanceof Number value
                ? value.doubleValue() : 0D;
    }

    public float getFloat(int index) {
        return (float) getDouble(index);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
