// Stand-in for Minecraft's GUI input listener interface (the game is not served here).
package net.minecraft.client.gui.components.events;

/** Input callbacks of a screen element; each returns true when it consumed the event. */
public interface GuiEventListener {
    default void mouseMoved(double x, double y) {
    }

    default boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    default boolean mouseReleased(double x, double y, int button) {
        return false;
    }

    default boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return false;
    }

    default boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char character, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double x, double y) {
        return false;
    }

    /**
     * These focus methods have default bodies here that keep no focus, unlike the game, where both
     * are abstract.
     */
    default void setFocused(boolean focused) {
    }

    default boolean isFocused() {
        return false;
    }
}
