// Stand-in for Minecraft's render state entry point (the game is not served here).
package com.mojang.blaze3d.systems;

/** Nothing is drawn, so every call here does nothing. */
public class RenderSystem {
    private RenderSystem() {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void depthMask(boolean mask) {
    }

    public static void enableDepthTest() {
    }
}
