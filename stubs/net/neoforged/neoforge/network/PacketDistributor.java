// Stand-in for NeoForge's payload sending (networking is not served here). There is no connection:
// a payload is written and read back with its channel's codec; one sent to a player is handed to
// that player's client, which the program playing the host attaches with connect, and one the game
// client sends reaches the server's handler on the server's next tick, as the player the host
// joined the client as with joinClient.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static final Map<ServerPlayer, Consumer<CustomPacketPayload>> CLIENTS = new WeakHashMap<>();
    private static ServerPlayer clientPlayer;

    private PacketDistributor() {}

    /** Attaches the receiving end of a player's connection; without one, payloads to the player are dropped. */
    public static synchronized void connect(ServerPlayer player, Consumer<CustomPacketPayload> client) {
        CLIENTS.put(player, client);
    }

    /** The server player that this process's game client is connected as. */
    public static synchronized void joinClient(ServerPlayer player) {
        clientPlayer = player;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player;
        synchronized (PacketDistributor.class) {
            player = clientPlayer;
        }
        if (player == null) throw new IllegalStateException("The client is not connected to a server");
        IPayloadContext context = IPayloadContext.of(player, PacketFlow.SERVERBOUND);
        for (CustomPacketPayload sent : Stream.concat(Stream.of(payload), Stream.of(payloads)).toList()) {
            CustomPacketPayload received = NetworkRegistry.transmit(sent);
            player.server.tell(() -> NetworkRegistry.handle(received, context));
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Consumer<CustomPacketPayload> client;
        synchronized (PacketDistributor.class) {
            client = CLIENTS.get(player);
        }
        if (client == null) return;
        // The client gets each payload at once on the calling thread, before this method returns;
        // over NeoForge's real connection it arrives later.
        client.accept(NetworkRegistry.transmit(payload));
        for (CustomPacketPayload more : payloads) client.accept(NetworkRegistry.transmit(more));
    }
}
