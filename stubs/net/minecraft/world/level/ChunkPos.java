// Stand-in for Minecraft's chunk position (the engine is not served here): a 16x16 column's x and z.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public long toLong() { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
}
