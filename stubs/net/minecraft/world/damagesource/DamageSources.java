// Stand-in for Minecraft's damage source factory (the engine is not served here).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }
}
