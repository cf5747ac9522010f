// Stand-in for Minecraft's widget tooltip (the game is not served here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Holds the tooltip text; Screen draws getMessage() over a hovered widget. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component getMessage() {
        return message;
    }
}
