// Stand-in for Minecraft's mouse input handler (the game is not served here).
package net.minecraft.client;

/** The pointer position in window screen coordinates; nothing moves it here, so it stays at 0, 0. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
