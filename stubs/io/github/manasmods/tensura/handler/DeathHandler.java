// Stand-in for the host mod's death handler (the mod is not served here).
package io.github.manasmods.tensura.handler;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class DeathHandler {
    private DeathHandler() {}

    /**
     * The player gains gain EP from target: half raises maximum aura and current aura, half
     * maximum and current magicule; target is then marked as skipping its EP drop.
     */
    public static void gainEPEntity(Player player, LivingEntity target, double gain) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        AttributeInstance aura = player.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance magicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (aura != null) aura.setBaseValue(aura.getBaseValue() + gain / 2D);
        if (magicule != null) magicule.setBaseValue(magicule.getBaseValue() + gain / 2D);
        existence.setAura(existence.getAura() + gain / 2D);
        existence.setMagicule(existence.getMagicule() + gain / 2D);
        existence.markDirty();
        TensuraStorages.getExistenceFrom(target).setSkippingEPDrop(true);
    }
}
