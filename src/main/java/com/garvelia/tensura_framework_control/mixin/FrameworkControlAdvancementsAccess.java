/*
 * Exposes a player's advancement tracker internals as getters and setters, plus a call into its
 * listener registration. Other code can then read or rebuild progress, visible and changed
 * entries, roots awaiting update, the selected tab and the first-packet flag directly.
 */
package com.garvelia.tensura_framework_control.mixin;

import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerAdvancements.class)
public interface FrameworkControlAdvancementsAccess {
    @Accessor("progress") Map<AdvancementHolder, AdvancementProgress> frameworkControl$progress();
    @Accessor("visible") Set<AdvancementHolder> frameworkControl$visible();
    @Accessor("progressChanged") Set<AdvancementHolder> frameworkControl$changed();
    @Accessor("rootsToUpdate") Set<AdvancementNode> frameworkControl$roots();
    @Accessor("lastSelectedTab") AdvancementHolder frameworkControl$selected();
    /**
     * Setter counterpart of the getter above; both are bound to the same lastSelectedTab field.
     */
    @Accessor("lastSelectedTab") void frameworkControl$selected(AdvancementHolder value);
    @Accessor("isFirstPacket") boolean frameworkControl$firstPacket();
    @Accessor("isFirstPacket") void frameworkControl$firstPacket(boolean value);
    /**
     * Invokes the tracker's private registerListeners with the given manager instead of
     * reproducing its logic.
     */
    @Invoker("registerListeners") void frameworkControl$registerListeners(ServerAdvancementManager manager);
}
