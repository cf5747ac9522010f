// Stand-in for Minecraft's hands (the engine is not served here).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
