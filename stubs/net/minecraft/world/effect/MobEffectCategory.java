// Stand-in for Minecraft's effect categories (the engine is not served here).
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
