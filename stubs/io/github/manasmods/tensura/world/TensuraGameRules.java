// Stand-in for the host mod's game rules (the mod is not served here).
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;

public final class TensuraGameRules {
    /** Multiplier for the EP gained from kills. */
    public static final GameRules.Key<GameRules.IntegerValue> EP_GAIN_MULTIPLIER =
            GameRules.register("epGainMultiplier", GameRules.Category.MISC, GameRules.IntegerValue.create(1));

    private TensuraGameRules() {}
}
