// Stand-in for Minecraft's create-world screen (the game is not served here).
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Holds the form state; no world can be created here. Closing returns to the parent. */
public class CreateWorldScreen extends Screen {
    private final Screen parent;
    private final WorldCreationUiState uiState = new WorldCreationUiState();

    private CreateWorldScreen(Screen parent) {
        super(Component.literal("Create world"));
        this.parent = parent;
    }

    public static void openFresh(Minecraft minecraft, Screen parent) {
        // Sets the screen at once; Minecraft first loads the world data it needs.
        minecraft.setScreen(new CreateWorldScreen(parent));
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
