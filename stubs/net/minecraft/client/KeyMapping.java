// Stand-in for Minecraft's key binding (the game is not served here).
package net.minecraft.client;

/**
 * A named key in a category. setDown(true) presses it (each press counts one click);
 * consumeClick() takes one counted click.
 */
public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setDown(boolean down) {
        // Here a press counts a click. Minecraft's setDown only sets the flag, and clicks are
        // counted by KeyMapping.click.
        if (down && !this.down) clicks++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
