/*
 * Acts as the NeoForge entry point. It initialises the shared module, registers the payload type
 * and installs the sender that delivers server-to-player messages. It then starts the client
 * wiring, but only on a physical client. Incoming payloads go to FrameworkControlNetwork on the
 * side that receives them.
 */
package com.garvelia.tensura_framework_control.neoforge;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;

/** The mod's NeoForge entry: starts the common module and joins it to the payload channel. */
@Mod(FrameworkControl.ID)
public final class FrameworkControlNeoForge {
    public FrameworkControlNeoForge(IEventBus modBus, ModContainer container) {
        // Common initialisation runs before any listener or sender is installed.
        FrameworkControl.init();
        modBus.addListener(RegisterPayloadHandlersEvent.class, FrameworkControlNeoForge::registerPayloads);
        // Sends each payload to just the one player it is given.
        FrameworkControlNetwork.serverSender((player, payload) -> PacketDistributor.sendToPlayer(player, payload));
        // The client class is reached only behind this check, so its client-only imports are never
        // resolved on a dedicated server.
        if (FMLEnvironment.dist.isClient()) FrameworkControlNeoForgeClient.init(modBus, container);
    }

    /**
     * The channel is optional, so clients and servers without the mod still connect. NeoForge runs
     * play payload handlers on the main thread of the receiving side.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "1" is the channel version string that both sides compare. The first handler serves the
        // client side and the second serves the server side. On the server side the context player
        // is cast to ServerPlayer.
        event.registrar("1").optional().playBidirectional(FrameworkControlPayload.TYPE, FrameworkControlPayload.CODEC,
                new DirectionalPayloadHandler<>(
                        (payload, context) -> FrameworkControlNetwork.receiveClient(payload),
                        (payload, context) -> FrameworkControlNetwork.receiveServer((ServerPlayer) context.player(), payload)));
    }
}
