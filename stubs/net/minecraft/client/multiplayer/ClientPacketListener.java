// Stand-in for Minecraft's client-side connection handler (the game is not served here).
package net.minecraft.client.multiplayer;

/** A connection marker without a network; a test installs one with Minecraft.setConnection. */
public class ClientPacketListener {
}
