// Stand-in for Minecraft's difficulty levels (the engine is not served here).
package net.minecraft.world;

import java.util.Locale;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() { return ordinal(); }
    public String getKey() { return name().toLowerCase(Locale.ROOT); }
}
