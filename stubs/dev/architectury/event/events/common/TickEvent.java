// Stand-in for Architectury's tick events (the library is not served here).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public interface TickEvent<T> {
    /** Fired at the end of each server tick. */
    Event<Server> SERVER_POST = EventFactory.createLoop(Server.class);

    void tick(T instance);

    interface Server extends TickEvent<MinecraftServer> {
    }
}
