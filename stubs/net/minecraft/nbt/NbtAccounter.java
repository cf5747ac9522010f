// Stand-in for Minecraft's NBT read quota (the engine is not served here): counts the bytes read and
// fails once a limit is passed.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        // Throws IllegalStateException here; Minecraft throws NbtAccounterException.
        if (bytes < 0 || usage + bytes > quota)
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                    + usage + " + " + bytes + " bytes where max allowed: " + quota);
        usage += bytes;
    }
}
