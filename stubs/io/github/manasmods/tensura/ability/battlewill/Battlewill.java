// Stand-in for the host mod's battlewill class (the mod is not served here).
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
    public Battlewill(int maxMastery, String... modes) {
        super(maxMastery, modes);
    }
}
