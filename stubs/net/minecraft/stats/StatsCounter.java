// Stand-in for Minecraft's statistics counter (the engine is not served here). The field is named
// "stats": the project's mixin accessor reads it.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Object2IntMap<Stat<?>> stats = Object2IntMaps.synchronize(new Object2IntOpenHashMap<>());

    public void setValue(Player player, Stat<?> stat, int value) { stats.put(stat, value); }
}
