// Stand-in for Minecraft's client-side world (the game is not served here).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The overworld as the client sees it. It tracks no entities (getEntity gives null);
 * disconnect() only marks it as left.
 */
public class ClientLevel extends Level {
    private boolean disconnected;

    /** A client level over the built-in registries. */
    public ClientLevel() {
        this(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    public ClientLevel(RegistryAccess registryAccess) {
        super(Level.OVERWORLD, registryAccess, true);
    }

    @Override
    public Entity getEntity(int id) {
        return null;
    }

    public void disconnect() {
        disconnected = true;
    }
}
