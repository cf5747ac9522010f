// Stand-in for Minecraft's entity-in-level callback (the engine is not served here): how a level learns that one of its entities was removed.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = reason -> {};

    /**
     * Minecraft's callback also has onMove, which this stub lacks.
     */
    void onRemove(Entity.RemovalReason reason);
}
