// Stand-in for the host mod's entity events (the mod is not served here).
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface TensuraEntityEvents {
    /** A freshly generated entity is being set up for a level. */
    Event<AddFreshEvent> ADD_FRESH = EventFactory.createLoop(AddFreshEvent.class);

    interface AddFreshEvent {
        EventResult add(Entity entity, ServerLevel level);
    }
}
