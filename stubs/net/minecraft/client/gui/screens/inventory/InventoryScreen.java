// Stand-in for Minecraft's inventory screen entity preview helper (the game is not served here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    private InventoryScreen() {
    }

    /** Nothing is rendered here. */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale,
            Vector3f translation, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
