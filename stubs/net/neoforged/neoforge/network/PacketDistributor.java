// Stand-in for NeoForge's payload sending (networking is not served here). There is no connection:
// a payload sent to a player is written and read back with its channel's codec and handed to that
// player's client, which the program playing the host attaches with connect.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static final Map<ServerPlayer, Consumer<CustomPacketPayload>> CLIENTS = new WeakHashMap<>();

    private PacketDistributor() {}

    /** Attaches the receiving end of a player's connection; without one, payloads to the player are dropped. */
    public static synchronized void connect(ServerPlayer player, Consumer<CustomPacketPayload> client) {
        CLIENTS.put(player, client);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Consumer<CustomPacketPayload> client;
        synchronized (PacketDistributor.class) {
            client = CLIENTS.get(player);
        }
        if (client == null) return;
        client.accept(NetworkRegistry.transmit(payload));
        for (CustomPacketPayload more : payloads) client.accept(NetworkRegistry.transmit(more));
    }
}
