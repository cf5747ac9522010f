// Stand-in for Minecraft's difficulty levels (the engine is not served here).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
}
