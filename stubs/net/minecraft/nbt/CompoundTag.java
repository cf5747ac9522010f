// Stand-in for Minecraft's NBT compound tag: named tags in insertion order. Missing or mistyped
// keys read as the type's zero value, as the callers expect.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, but Minecraft's CompoundTag uses a HashMap, so code must not
     * rely on the order of getAllKeys().
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Type 99 matches any number, as the numeric getters accept any number. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == 99 && number(key) != null);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putBoolean(String key, boolean value) { tags.put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0))); }
    public void putInt(String key, int value) { tags.put(key, new ValueTag(TAG_INT, value)); }
    public void putLong(String key, long value) { tags.put(key, new ValueTag(TAG_LONG, value)); }
    public void putFloat(String key, float value) { tags.put(key, new ValueTag(TAG_FLOAT, value)); }
    public void putDouble(String key, double value) { tags.put(key, new ValueTag(TAG_DOUBLE, value)); }
    public void putString(String key, String value) { tags.put(key, new ValueTag(TAG_STRING, value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new ValueTag(TAG_INT_ARRAY, value.clone())); }

    /** Stored as four ints, most significant first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value() instanceof int[] array && array.length == 4;
    }

    public UUID getUUID(String key) {
        int[] array = getIntArray(key);
        if (array.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + array.length);
        return new UUID((long) array[0] << 32 | array[1] & 0xFFFFFFFFL, (long) array[2] << 32 | array[3] & 0xFFFFFFFFL);
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value() instanceof Number value ? value : null;
    }

    public boolean getBoolean(String key) { Number value = number(key); return value != null && value.byteValue() != 0; }
    public int getInt(String key) { Number value = number(key); return value == null ? 0 : value.intValue(); }
    public long getLong(String key) { Number value = number(key); return value == null ? 0L : value.longValue(); }
    public float getFloat(String key) { Number value = number(key); return value == null ? 0F : value.floatValue(); }
    public double getDouble(String key) { Number value = number(key); return value == null ? 0D : value.doubleValue(); }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value() instanceof String text ? text : "";
    }

    /**
     * Returns a copy, so writing into the array leaves the tag unchanged; Minecraft returns the
     * tag's own array, and its putIntArray stores the given array where this one copies it.
     */
    public int[] getIntArray(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value() instanceof int[] array ? array.clone() : new int[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getFirst().getId() == elementType))
            return list;
        return new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java map syntax, not the SNBT text that Minecraft's toString gives.
        return tags.toString();
    }
}
