// Stand-in for Minecraft's game window (the game is not served here).
package com.mojang.blaze3d.platform;

/**
 * A window without a display: a pixel size, a screen size (the same here, no high-DPI scaling),
 * a GUI scale and a fullscreen flag. Minecraft sets the GUI scale; setWindowed sizes it.
 */
public class Window {
    private int width = 854;
    private int height = 480;
    private int screenWidth = 854;
    private int screenHeight = 480;
    private double guiScale;
    private boolean fullscreen;

    public Window() {
        // The window starts at the scale calculateScale gives for 854x480, which is 2; the game's
        // window keeps 0 until Minecraft sets one.
        guiScale = calculateScale(0, false);
    }

    /** Pixel width of the frame buffer. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        // The game's setGuiScale has no such check, so zero, a negative scale or NaN throws only
        // here.
        if (!(scale > 0)) throw new IllegalArgumentException("GUI scale must be positive: " + scale);
        guiScale = scale;
    }

    /** Pixel size divided by the GUI scale, rounded up. */
    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    /**
     * The largest whole scale up to the requested one (0 = no limit) that still leaves at least
     * 320x240 GUI units; forced Unicode text rounds an odd result up to even.
     */
    public int calculateScale(int requested, boolean forceUnicode) {
        int scale = 1;
        while (scale != requested && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    /** Leaves fullscreen and sets both the pixel and the screen size. */
    public void setWindowed(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid window size " + width + "x" + height);
        this.width = this.screenWidth = width;
        this.height = this.screenHeight = height;
        fullscreen = false;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleFullScreen() {
        // This only flips the flag; the game's window also switches display mode and size.
        fullscreen = !fullscreen;
    }
}
