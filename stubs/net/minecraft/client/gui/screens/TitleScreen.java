// Stand-in for Minecraft's title (main menu) screen (the game is not served here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** An empty main menu. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        // Literal title, where Minecraft's title screen uses a translatable one.
        super(Component.literal("Title screen"));
    }
}
