// Stand-in for the host mod's possession skill (the mod is not served here).
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public class PossessionSkill extends Skill {
    public PossessionSkill(SkillType type, int maxMastery, String... modes) {
        super(type, maxMastery, modes);
    }

    /**
     * The player takes over the source body: copies of the source's skills the player lacks, and
     * the source's maximum aura and magicule (capped at maxAura and maxMagicule) with full current
     * energy. Other stats are not modelled.
     */
    public static void copyStatsAndSkills(LivingEntity source, ServerPlayer player, double maxAura, double maxMagicule) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(source).getLearnedSkills())
            if (skills.getSkill(instance.getSkill()).isEmpty()) skills.learnSkill(instance.copy());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        AttributeInstance aura = player.getAttribute(TensuraAttributes.MAX_AURA);
        if (aura != null) {
            aura.setBaseValue(Math.min(maxAura, source.getAttributeBaseValue(TensuraAttributes.MAX_AURA)));
            existence.setAura(aura.getValue());
        }
        AttributeInstance magicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (magicule != null) {
            magicule.setBaseValue(Math.min(maxMagicule, source.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE)));
            existence.setMagicule(magicule.getValue());
        }
        existence.markDirty();
    }
}
