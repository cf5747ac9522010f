/*
 * Exposes a statistics counter's private stat-to-count map so values can be read or changed
 * without the counter's own methods.
 */
package com.garvelia.tensura_framework_control.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.stats.Stat;
import net.minecraft.stats.StatsCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StatsCounter.class)
public interface FrameworkControlStatsAccess {
    @Accessor("stats")
    Object2IntMap<Stat<?>> frameworkControl$stats();
}
