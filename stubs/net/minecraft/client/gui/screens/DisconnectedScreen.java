// Stand-in for Minecraft's "connection lost" screen (the game is not served here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Goes back to its parent when closed. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        // The reason is not kept here, unlike the game, which shows it on the screen.
        super(title);
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
