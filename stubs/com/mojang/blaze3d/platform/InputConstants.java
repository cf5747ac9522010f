// Stand-in for Minecraft's input key codes (the game is not served here).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_O = 79;

    private InputConstants() {}
}
