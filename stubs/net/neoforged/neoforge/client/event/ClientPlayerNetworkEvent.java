// Stand-in for NeoForge's client connection events (the loader is not served here).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * NeoForge's event also carries the player, game mode and connection.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves a world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
