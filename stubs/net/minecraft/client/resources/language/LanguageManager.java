// Stand-in for Minecraft's language selection (the game is not served here).
package net.minecraft.client.resources.language;

/** Holds the selected language code ("en_us" at start); no translations are loaded. */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        selected = code;
    }
}
