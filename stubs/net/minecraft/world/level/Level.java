// Stand-in for Minecraft's level (the engine is not served here): a dimension of one side (server or
// client) with its registries, game time and game rules. Subclasses keep the entities.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int MAX_BUILD_HEIGHT = 320;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources = new DamageSources();
    private final GameRules gameRules = new GameRules();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public DamageSources damageSources() { return damageSources; }

    /** The level's own rules; a server level uses its server's. */
    public GameRules getGameRules() { return gameRules; }

    public long getGameTime() { return gameTime; }
    protected void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /**
     * Uses the same fixed bounds for every dimension; Minecraft's level takes them from its
     * dimension type.
     */
    public boolean isOutsideBuildHeight(int y) { return y < MIN_BUILD_HEIGHT || y >= MAX_BUILD_HEIGHT; }

    /** The entity in this level with the given network id, or null. */
    public abstract Entity getEntity(int id);

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
