// Stand-in for Minecraft's single-player (integrated) server (the game is not served here).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

/** A server run inside the client. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder) {
        super(worldFolder);
    }

    public IntegratedServer(Path worldFolder, RegistryAccess.Frozen registries) {
        super(worldFolder, registries);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
