// Stand-in for Minecraft's server level (the engine is not served here): holds its entities by UUID.
// Every way in (fresh spawn, player, chunk load, world generation) fires Architectury's EntityEvent.ADD
// first, which may refuse the entity. tick(...) advances game time and ticks the entities; save()
// writes the non-player entities to <world>/entities/<namespace>/<path>.dat, which load() reads back.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;
import dev.architectury.event.events.common.EntityEvent;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;

public class ServerLevel extends Level {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
    }

    @Override public GameRules getGameRules() { return server.getGameRules(); }

    // Entities

    public boolean addFreshEntity(Entity entity) { return addEntity(entity); }

    /** Adds the entity and its passengers, or none of them when one of their UUIDs is already present. */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (entity.getSelfAndPassengers().anyMatch(part -> entities.containsKey(part.getUUID()))) return false;
        entity.getSelfAndPassengers().toList().forEach(this::addFreshEntity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) { addEntity(player); }

    public void addRespawnedPlayer(ServerPlayer player) { addEntity(player); }

    /** Entities read from disk (saved before, so not fresh spawns). */
    public void addLegacyChunkEntities(Stream<Entity> loaded) { loaded.forEach(this::addEntity); }

    /** Entities made by world generation. */
    public void addWorldGenChunkEntities(Stream<Entity> generated) { generated.forEach(this::addEntity); }

    private boolean addEntity(Entity entity) {
        if (entity.isRemoved()) {
            LOGGER.warn("Tried to add entity {} but it was marked as removed already", entity);
            return false;
        }
        if (entities.containsKey(entity.getUUID())) {
            LOGGER.warn("UUID of added entity already exists: {}", entity);
            return false;
        }
        // The result of the ADD event is ignored, so a listener cannot stop the entity being
        // added, unlike Architectury on Minecraft, where a false result cancels it.
        EntityEvent.ADD.invoker().add(entity, this);
        entities.put(entity.getUUID(), entity);
        entitiesById.put(entity.getId(), entity);
        entity.setLevelCallback(reason -> {
            entities.values().remove(entity);
            entitiesById.values().remove(entity);
        });
        return true;
    }

    public Entity getEntity(UUID uuid) { return entities.get(uuid); }

    @Override
    public Entity getEntity(int id) { return entitiesById.get(id); }

    /** A snapshot: entities may be added or removed while it is walked. */
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    /** One game tick: game time advances, then each entity not riding another counts a tick and ticks, riders after their vehicle. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored, and only game time and entities advance. Minecraft's level tick
        // also runs weather, block ticks and the chunk source.
        setGameTime(getGameTime() + 1);
        for (Entity entity : getAllEntities())
            if (entity.getVehicle() == null) entity.getSelfAndPassengers().toList().forEach(this::tickEntity);
    }

    private void tickEntity(Entity entity) {
        if (entity.isRemoved()) return;
        entity.tickCount++;
        entity.tick();
    }

    // Spawn and chunks

    public BlockPos getSharedSpawnPos() { return spawnPos; }

    public LevelChunk getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        return chunks.computeIfAbsent(pos.toLong(), ignored -> new LevelChunk(this, pos));
    }

    /** Keeps the chunk loaded (or lets it go); true when that changed anything. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = new ChunkPos(x, z).toLong();
        // Forced chunks live only in memory and save() doesn't write them, while Minecraft keeps
        // them in the level's saved data across restarts.
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (forced) getChunk(x, z);
        return changed;
    }

    // Storage

    private Path entityFile() {
        return server.getWorldPath(LevelResource.ROOT).resolve("entities")
                .resolve(dimension().location().getNamespace()).resolve(dimension().location().getPath() + ".dat");
    }

    /** Writes every entity that is not a player and not riding another (riders are saved with their vehicle). */
    public void save() throws IOException {
        // Entities go to one compressed file per dimension along with the game time, unlike
        // Minecraft, which stores them per chunk in region files.
        ListTag saved = new ListTag();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer || entity.getVehicle() != null) continue;
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) saved.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", saved);
        root.putLong("Time", getGameTime());
        NbtIo.writeCompressed(root, entityFile());
    }

    /** Reads back what save() wrote, adding the entities as loaded from disk; nothing when there is no file. */
    public void load() throws IOException {
        Path file = entityFile();
        if (!Files.exists(file)) return;
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        setGameTime(root.getLong("Time"));
        List<Entity> loaded = new ArrayList<>();
        for (Tag tag : root.getList("Entities", Tag.TAG_COMPOUND)) {
            Entity entity = EntityType.loadEntityRecursive((CompoundTag) tag, this, created -> created);
            if (entity != null) loaded.add(entity);
        }
        addLegacyChunkEntities(loaded.stream().flatMap(Entity::getSelfAndPassengers));
    }
}
