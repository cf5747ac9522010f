// Stand-in for the host mod's energy helper (the mod is not served here).
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/** Energy payments: each isOutOfEnergy answers true (out of energy, nothing paid) or false (paid). */
public final class EnergyHelper {
    private EnergyHelper() {}

    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return isOutOfEnergy(entity, instance, mode, 1F);
    }

    /** The skill's own payment for the mode; a skill that is no TensuraSkill costs nothing. */
    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode, float costMultiplier) {
        return instance.getSkill() instanceof TensuraSkill skill && skill.isOutOfEnergy(entity, instance, mode, costMultiplier);
    }

    /** Pays both amounts only when both can be paid. */
    public static boolean isOutOfEnergy(LivingEntity entity, double aura, double magicule) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < aura || existence.getMagicule() < magicule) return true;
        existence.setAura(existence.getAura() - aura);
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.markDirty();
        return false;
    }

    /** Takes as much of amount as the entity's magicule covers and returns the part left unpaid. */
    public static double isOutOfMagiculeConsuming(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double paid = Math.max(0D, Math.min(existence.getMagicule(), amount));
        existence.setMagicule(existence.getMagicule() - paid);
        existence.markDirty();
        return amount - paid;
    }

    /**
     * The EP a killer gains from target: the target's maximum aura plus maximum magicule, or 0 once
     * its EP was taken (skipping EP drop). The host's death-time reductions are not modelled, so
     * onDeath does not change the value.
     */
    public static double getEPGain(LivingEntity target, Player killer, boolean onDeath) {
        if (TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()) return 0D;
        return value(target, TensuraAttributes.MAX_AURA) + value(target, TensuraAttributes.MAX_MAGICULE);
    }

    private static double value(LivingEntity entity, Holder<Attribute> holder) {
        AttributeInstance attribute = entity.getAttribute(holder);
        return attribute == null ? 0D : attribute.getValue();
    }
}
