// Stand-in for Minecraft's registry-aware packet buffer (the engine is not served here).
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** A buffer holding the given bytes, ready to be read. */
    public RegistryFriendlyByteBuf(byte[] contents, RegistryAccess registryAccess) {
        super(contents);
        this.registryAccess = registryAccess;
    }

    /** Takes over the readable bytes of another buffer. */
    public RegistryFriendlyByteBuf(FriendlyByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() { return registryAccess; }
}
