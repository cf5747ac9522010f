// Stand-in for Minecraft's render state entry point (the game is not served here).
package com.mojang.blaze3d.systems;

/**
 * Nothing is drawn. Only the scissor box is kept, so a test can read what a caller asked for:
 * scissorBox() is null while scissoring is off, else {x, y, width, height} in pixels.
 */
public class RenderSystem {
    private static int[] scissor;

    private RenderSystem() {
    }

    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() {
        scissor = null;
    }

    public static int[] scissorBox() {
        return scissor == null ? null : scissor.clone();
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void depthMask(boolean mask) {
    }

    public static void enableDepthTest() {
    }
}
