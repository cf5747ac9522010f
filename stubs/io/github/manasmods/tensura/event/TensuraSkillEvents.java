// Stand-in for the host mod's skill events (the mod is not served here).
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.LivingEntity;

public interface TensuraSkillEvents {
    /**
     * Fired when learning progress is added: previous is the mode's stored progress (0 while the
     * skill itself is being acquired) and proposed the new value (for acquisition, the new
     * negative-to-zero mastery).
     */
    Event<SkillLearningEvent> SKILL_LEARNING = EventFactory.createLoop(SkillLearningEvent.class);

    interface SkillLearningEvent {
        EventResult learn(ManasSkillInstance instance, LivingEntity entity, int mode, double previous, Changeable<Double> proposed);
    }
}
