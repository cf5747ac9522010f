// Stand-in for Minecraft's first-start accessibility screen (the game is not served here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** An empty screen; the callers only test for its type. */
public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.literal("Accessibility onboarding"));
    }
}
