// Stand-in for the host mod's projectile base class (the mod is not served here).
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A projectile cast by a skill: its owner, the skill instance, damage and the energy it cost. */
public class TensuraProjectile extends Entity {
    private Entity owner;
    private ManasSkillInstance skill;
    private float damage, secondaryDamage;
    private double apCost, mpCost;

    public TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }
    public ManasSkillInstance getSkill() { return skill; }
    public void setSkill(ManasSkillInstance skill) { this.skill = skill; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getSecondaryDamage() { return secondaryDamage; }
    public double getApCost() { return apCost; }
    public double getMpCost() { return mpCost; }
}
