// Stand-in for the host mod's skill class with a skill type (the mod is not served here).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Skill extends TensuraSkill {
    private final SkillType type;

    public Skill(SkillType type, int maxMastery, String... modes) {
        super(maxMastery, modes);
        this.type = type;
    }

    public SkillType getType() {
        return type;
    }

    /** Declared here so the skill-level maximum is a hook of its own; the value is the base one. */
    @Override
    public int getMaxMastery() {
        return super.getMaxMastery();
    }

    public enum SkillType {
        COMMON, EXTRA, INTRINSIC, RESISTANCE, UNIQUE, ULTIMATE;

        /** Lower-case name, used for the category's texture. */
        public String getNamespace() {
            return name().toLowerCase(Locale.ROOT);
        }

        public MutableComponent getName() {
            return Component.translatable("skill.type." + getNamespace());
        }
    }
}
