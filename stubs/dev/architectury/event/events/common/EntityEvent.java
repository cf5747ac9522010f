// Stand-in for Architectury's entity events (the library is not served here).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public interface EntityEvent {
    /** An entity joins a level. */
    Event<Add> ADD = EventFactory.createLoop(Add.class);

    interface Add {
        EventResult add(Entity entity, Level level);
    }
}
