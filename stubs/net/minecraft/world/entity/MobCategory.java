// Stand-in for Minecraft's mob categories (the engine is not served here).
package net.minecraft.world.entity;

import java.util.Locale;

public enum MobCategory {
    /**
     * Minecraft also has AXOLOTLS and UNDERGROUND_WATER_CREATURE, and spawn caps per category.
     */
    MONSTER, CREATURE, AMBIENT, WATER_CREATURE, WATER_AMBIENT, MISC;

    public String getName() { return name().toLowerCase(Locale.ROOT); }
}
