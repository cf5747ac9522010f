// Stand-in for the host mod's skill instance (the mod is not served here).
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

public class TensuraSkillInstance extends ManasSkillInstance {
    public TensuraSkillInstance(TensuraSkill skill) {
        super(skill);
    }
}
