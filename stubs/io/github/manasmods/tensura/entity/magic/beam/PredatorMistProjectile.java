// Stand-in for the host mod's predation mist projectile (the mod is not served here).
package io.github.manasmods.tensura.entity.magic.beam;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Damages what it hits on behalf of its owner; a body it kills is devoured into the skill's tag. */
public class PredatorMistProjectile extends TensuraProjectile {
    public PredatorMistProjectile(EntityType<? extends PredatorMistProjectile> type, Level level) {
        super(type, level);
    }

    /** Deals getDamage() to a living target other than the owner and devours it if that kills it. */
    private boolean hitEntity(Entity target, EntityEvents.ProjectileHitResult result) {
        if (!(target instanceof LivingEntity living) || !(getOwner() instanceof LivingEntity owner) || target == owner) return false;
        if (!living.hurt(new DamageSource("predator_mist", owner, this), getDamage())) return false;
        if (!living.isAlive()) devourTarget(living, owner);
        return true;
    }

    /**
     * Devours a dead target into the skill instance's tag: its entity type is recorded in the
     * "predationList" compound, and unless its EP was already taken its magicule is added to
     * "MpStomach" and the body is marked as skipping its EP drop.
     */
    private boolean devourTarget(LivingEntity target, LivingEntity owner) {
        ManasSkillInstance skill = getSkill();
        if (skill == null || target.isAlive()) return false;
        CompoundTag tag = skill.getOrCreateTag();
        CompoundTag predationList = tag.getCompound("predationList");
        predationList.putBoolean(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())), true);
        tag.put("predationList", predationList);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (!existence.isSkippingEPDrop()) {
            tag.putDouble("MpStomach", tag.getDouble("MpStomach") + existence.getMagicule());
            existence.setMagicule(0D);
            existence.setSkippingEPDrop(true);
            existence.markDirty();
        }
        skill.markDirty();
        return true;
    }
}
