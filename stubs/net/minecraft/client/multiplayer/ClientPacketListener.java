// Stand-in for Minecraft's client-side connection handler (the game is not served here), with
// NeoForge's hasChannel: a connection that knows which payload channels its server registered.
package net.minecraft.client.multiplayer;

import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A connection without a network; whoever plays the host installs one with Minecraft.setConnection. */
public class ClientPacketListener {
    private final Set<ResourceLocation> serverChannels;

    public ClientPacketListener(Set<ResourceLocation> serverChannels) {
        this.serverChannels = Set.copyOf(serverChannels);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return serverChannels.contains(type.id());
    }
}
