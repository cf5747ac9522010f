// Stand-in for Minecraft's open-saved-world flow (the game is not served here).
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;

/** No world can be loaded here: openWorld runs the failure callback. */
public class WorldOpenFlows {
    public WorldOpenFlows(Minecraft minecraft) {
    }

    public void openWorld(String levelId, Runnable onFailure) {
        onFailure.run();
    }
}
