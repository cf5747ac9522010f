// Stand-in for Minecraft's create-world form state (the game is not served here).
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.world.Difficulty;

/** Holds what the form was given; the target folder is the world name. */
public class WorldCreationUiState {
    private String name = "New World";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private boolean allowCommands;
    /**
     * Null until set, where Minecraft's form starts at normal.
     */
    private Difficulty difficulty;
    private String seed = "";

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetFolder() {
        // The raw name; Minecraft derives a free, file-safe folder from it.
        return name;
    }

    public void setGameMode(SelectedGameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public enum SelectedGameMode {
        SURVIVAL,
        HARDCORE,
        CREATIVE
    }
}
