// Stand-in for Minecraft's game options (the game is not served here).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** Options kept in memory; save() writes no file. GUI scale 0 means "as large as fits". */
public class Options {
    public List<String> resourcePacks = new ArrayList<>();
    public List<String> incompatibleResourcePacks = new ArrayList<>();
    public String languageCode = "en_us";
    /**
     * This array is empty, unlike the game, which fills it with one mapping per control.
     */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>("options.fullscreen", false);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    public void save() {
    }
}
