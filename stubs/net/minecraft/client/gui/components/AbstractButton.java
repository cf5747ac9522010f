// Stand-in for Minecraft's base button widget (the game is not served here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget pressed by a left click, or by Enter/Space/keypad Enter while it has focus. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        // GLFW key codes: 257 Enter, 32 Space, 335 keypad Enter.
        if (key == 257 || key == 32 || key == 335) {
            // No click sound plays here, unlike the game, which plays the button sound before
            // onPress.
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
