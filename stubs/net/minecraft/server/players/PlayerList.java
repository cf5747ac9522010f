// Stand-in for Minecraft's player list (the engine is not served here): the players online and the
// operators. Joining, leaving and respawning fire Architectury's PlayerEvent PLAYER_JOIN, PLAYER_QUIT
// and PLAYER_RESPAWN; player data is kept in <world>/playerdata/<uuid>.dat between visits.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import dev.architectury.event.events.common.PlayerEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final ServerOpList ops = new ServerOpList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Loads the player's saved data (if any), puts it in its level and the list, then fires PLAYER_JOIN. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = load(player);
        if (saved == null) player.moveTo(player.serverLevel().getSharedSpawnPos().getCenter());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
    }

    /** Fires PLAYER_QUIT, saves the player and takes it out of its level and the list. */
    public void remove(ServerPlayer player) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        save(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    /**
     * Replaces the player object with a new one for the same profile (see ServerPlayer.restoreFrom),
     * placed at the level spawn, then fires PLAYER_RESPAWN; returns the new player.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything, Entity.RemovalReason reason) {
        players.remove(player);
        ServerLevel level = player.serverLevel();
        player.remove(reason);
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile(), player.clientInformation());
        respawned.restoreFrom(player, keepEverything);
        // This always uses the level's shared spawn, while Minecraft uses the player's bed or
        // respawn anchor when one is set and may respawn the player in another dimension.
        respawned.moveTo(level.getSharedSpawnPos().getCenter());
        level.addRespawnedPlayer(respawned);
        players.add(respawned);
        playersByUUID.put(respawned.getUUID(), respawned);
        PlayerEvent.PLAYER_RESPAWN.invoker().respawn(respawned, keepEverything, reason);
        return respawned;
    }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    public ServerPlayer getPlayer(UUID uuid) { return playersByUUID.get(uuid); }

    // Operators

    public ServerOpList getOps() { return ops; }

    /**
     * Minecraft also resends the permission level to the player if online; this stub only drops
     * the entry.
     */
    public void deop(GameProfile profile) { ops.remove(profile); }

    public boolean isOp(GameProfile profile) { return ops.get(profile) != null; }

    /** Permission levels are read from the op list whenever they are checked, so there is nothing to push here. */
    public void sendPlayerPermissionLevel(ServerPlayer player) {}

    // Player data

    private Path dataFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
    }

    /** Writes the player's data; failures are logged. */
    public void save(ServerPlayer player) {
        try {
            // Only the entity NBT is written, while Minecraft's save also writes the player's
            // stats and advancements.
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), dataFile(player));
        } catch (IOException failure) {
            LOGGER.warn("Failed to save player data for {}", player.getGameProfile().getName(), failure);
        }
    }

    private CompoundTag load(ServerPlayer player) {
        Path file = dataFile(player);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException failure) {
            LOGGER.warn("Failed to load player data for {}", player.getGameProfile().getName(), failure);
            return null;
        }
    }

    public void saveAll() { players.forEach(this::save); }

    /** Takes every player off the server, as when it stops. */
    public void removeAll() { players.forEach(this::remove); }
}
