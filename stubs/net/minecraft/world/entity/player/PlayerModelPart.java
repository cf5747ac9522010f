// Stand-in for Minecraft's player skin layers (the engine is not served here); each is one bit of the model customisation mask.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT;

    public int getMask() { return 1 << ordinal(); }
}
