// Stand-in for ManasCore's skill events (the library is not served here).
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    /** Fired by addMasteryPoint with the proposed new mastery. */
    Event<SkillMasteryEvent> SKILL_MASTERY = EventFactory.createLoop(SkillMasteryEvent.class);

    interface SkillMasteryEvent {
        EventResult master(ManasSkillInstance instance, LivingEntity entity, Changeable<Double> proposedMastery);
    }
}
