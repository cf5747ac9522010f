// Stand-in for Minecraft's mob path navigation (the engine is not served here). This world has no
// blocks, so a destination is stable when the block below it lies within the level's build height.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean isStableDestination(BlockPos pos) {
        // Minecraft instead requires a solid block below the position.
        return !level.isOutsideBuildHeight(pos.getY() - 1);
    }
}
