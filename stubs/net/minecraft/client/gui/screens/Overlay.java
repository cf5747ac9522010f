// Stand-in for Minecraft's loading overlay (the game is not served here).
package net.minecraft.client.gui.screens;

/** A full-window overlay such as the resource loading screen; it has no behaviour here. */
public class Overlay {
}
