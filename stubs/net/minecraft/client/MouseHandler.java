// Stand-in for Minecraft's mouse input handler (the game is not served here).
package net.minecraft.client;

/** The pointer position in window screen coordinates; a test moves it with setPos. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
