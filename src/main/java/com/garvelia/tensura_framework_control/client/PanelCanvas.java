/*
 * Converts between GUI-scaled coordinates and canvas units through the window's pixel size. It
 * goes from GUI to pixels, then divides by scale to get units, and the reverse direction inverts
 * each step.
 */
package com.garvelia.tensura_framework_control.client;

/**
 * The panel's own coordinate space, derived only from the window's pixel size: each canvas unit
 * covers scale x scale pixels, whatever Minecraft's GUI scale is.
 */
public record PanelCanvas(int width, int height, int pixelWidth, int pixelHeight, int scale) {
    /**
     * The largest whole scale that keeps at least 320 x 180 units, but no more than needed for
     * about 360 units of height; windows of 640 x 360 pixels and up get at least 2.
     */
    public static PanelCanvas create(int pixelWidth, int pixelHeight) {
        // For example, 1920 x 1080 gives min(6, 6) = 6, capped by max(2, 3) = 3, so scale 3 and a
        // 640 x 360 canvas; a 300 x 150 window falls back to 1.
        int scale = Math.max(1, Math.min(Math.min(pixelWidth / 320, pixelHeight / 180), Math.max(2, pixelHeight / 360)));
        return new PanelCanvas(Math.max(1, pixelWidth / scale), Math.max(1, pixelHeight / scale), pixelWidth, pixelHeight, scale);
    }

    public double fromGuiX(double guiX, int guiScaledWidth) {
        // For example, GUI x 100 on a 640-wide GUI with 1920 pixels and scale 3 gives 100 * 1920 /
        // 640 / 3 = 100.
        return guiX * pixelWidth / guiScaledWidth / scale;
    }

    public double fromGuiY(double guiY, int guiScaledHeight) {
        return guiY * pixelHeight / guiScaledHeight / scale;
    }

    public double toGuiX(double panelX, int guiScaledWidth) {
        return panelX * scale * guiScaledWidth / pixelWidth;
    }

    public double toGuiY(double panelY, int guiScaledHeight) {
        return panelY * scale * guiScaledHeight / pixelHeight;
    }

    /** The factor that turns a GUI-scaled pose into canvas units. */
    public double renderRatio(double guiScale) {
        return scale / guiScale;
    }
}
