// Stand-in for the host mod's ability preset storage API (the mod is not served here).
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

/** Ability presets: numbered slots, each holding a skill and the mode to use. */
public interface IAbility {
    /** Puts skill (in mode) into slot of the active preset. */
    void setAbilitySlot(int slot, ManasSkill skill, int mode);

    boolean isAbilityInActivePreset(ManasSkill skill);

    void removeSkillFromPresets(ManasSkill skill);
}
