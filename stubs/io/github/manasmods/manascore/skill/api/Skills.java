// Stand-in for ManasCore's per-entity skill storage API (the library is not served here).
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ResourceLocation id);

    Optional<ManasSkillInstance> getSkill(ManasSkill skill);

    /** False when a skill with the same id is already learned. */
    boolean learnSkill(ManasSkillInstance instance);

    /** As learnSkill(instance); on success a non-empty message is shown to a player owner. */
    boolean learnSkill(ManasSkillInstance instance, MutableComponent message);

    void forgetSkill(ManasSkillInstance instance);

    void markDirty();
}
