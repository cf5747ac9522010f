// Stand-in for Minecraft's GUI lighting presets (the game is not served here).
package com.mojang.blaze3d.platform;

/** Nothing is rendered here, so the lighting presets do nothing. */
public class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }
}
