// Stand-in for Minecraft's packet direction (the engine is not served here).
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isServerbound() {
        return this == SERVERBOUND;
    }
}
