// Stand-in for Minecraft's equipment slots (the engine is not served here).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Minecraft also has a BODY slot, missing here.
     */
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
