// Stand-in for NeoForge's two-sided payload handler (networking is not served here).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Hands each payload to the handler of the side that receives it. */
public record DirectionalPayloadHandler<T extends CustomPacketPayload>(IPayloadHandler<T> clientSide,
        IPayloadHandler<T> serverSide) implements IPayloadHandler<T> {
    @Override
    public void handle(T payload, IPayloadContext context) {
        (context.flow().isServerbound() ? serverSide : clientSide).handle(payload, context);
    }
}
