// Stand-in for Minecraft's single-player (integrated) server (the game is not served here).
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** A server run inside the client; a test installs one with Minecraft.setSingleplayerServer. */
public class IntegratedServer extends MinecraftServer {
}
