/*
 * Network payload that carries one JSON string on the tensura_framework_control:panel channel; its
 * codec writes and reads that string with a maximum length of 30,000, on both the client and
 * server paths of FrameworkControlNetwork.
 */
package com.garvelia.tensura_framework_control.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FrameworkControlPayload(String json) implements CustomPacketPayload {
    public static final Type<FrameworkControlPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_framework_control", "panel"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FrameworkControlPayload> CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.json(), 30_000),
                    buffer -> new FrameworkControlPayload(buffer.readUtf(30_000)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
