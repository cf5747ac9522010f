// Stand-in for NeoForge's table of payload channels (networking is not served here).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload transmit(CustomPacketPayload payload) {
            // Only the built-in registries back this buffer, not the world's dynamic registries
            // that a real connection's buffer carries.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
            codec.encode(buffer, (T) payload);
            return codec.decode(buffer);
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (CHANNELS.putIfAbsent(type.id(), new Channel<>(codec, handler)) != null)
            throw new IllegalStateException("Payload channel registered twice: " + type.id());
    }

    public static Set<ResourceLocation> channels() {
        return Set.copyOf(CHANNELS.keySet());
    }

    /** Writes the payload with its channel's codec and reads it back, as a connection would. */
    public static CustomPacketPayload transmit(CustomPacketPayload payload) {
        return channel(payload).transmit(payload);
    }

    /** Hands a received payload to its channel's handler. */
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        channel(payload).handle(payload, context);
    }

    private static Channel<?> channel(CustomPacketPayload payload) {
        Channel<?> channel = CHANNELS.get(payload.type().id());
        if (channel == null) throw new IllegalStateException("Unknown payload channel: " + payload.type().id());
        return channel;
    }
}
