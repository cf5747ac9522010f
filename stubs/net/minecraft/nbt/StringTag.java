// Stand-in for Minecraft's NBT string tag.
package net.minecraft.nbt;

public final class StringTag {
    private StringTag() {}

    public static Tag valueOf(String value) {
        // Accepts null here; Minecraft's valueOf throws on null.
        return new ValueTag(Tag.TAG_STRING, value);
    }
}
