// Stand-in for the host mod's magic shield entity (the mod is not served here).
package io.github.manasmods.tensura.entity.magic.shield;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A shield with health; its type needs default attributes (with max health) like any living entity. */
public class ShieldEntity extends LivingEntity {
    public ShieldEntity(EntityType<? extends ShieldEntity> type, Level level) {
        super(type, level);
    }
}
