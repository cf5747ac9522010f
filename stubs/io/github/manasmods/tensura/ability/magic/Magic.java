// Stand-in for the host mod's magic class (the mod is not served here).
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import java.util.Locale;
import net.minecraft.world.entity.LivingEntity;

public class Magic extends TensuraSkill {
    public static final MagicConfigType MAGIC_CONFIG = ConfigRegistry.getConfig(MagicConfigType.class);
    private final MagicType type;

    public Magic(MagicType type, int maxMastery, String... modes) {
        super(maxMastery, modes);
        this.type = type;
    }

    public MagicType getType() {
        return type;
    }

    /** An unlearnt instance (remove time -3) pays both costs times MAGIC_CONFIG.unlearntCostMultiplier. */
    @Override
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double auraCost, double magiculeCost) {
        double multiplier = instance.getRemoveTime() == -3 ? MAGIC_CONFIG.unlearntCostMultiplier : 1D;
        return super.isOutOfEnergy(entity, instance, auraCost * multiplier, magiculeCost * multiplier);
    }

    public static class MagicConfigType {
        public double unlearntCostMultiplier = 2D;
    }

    public enum MagicType {
        ELEMENTAL, SPIRITUAL, SUMMONING, HOLY;

        /** Lower-case name, used for the category's texture. */
        public String getNamespace() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
