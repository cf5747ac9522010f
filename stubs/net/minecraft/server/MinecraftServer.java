// Stand-in for Minecraft's server (the engine is not served here): a world folder with one level (the
// overworld), players, operators, commands and game rules, driven by the caller instead of a loop.
// initServer() fires Architectury's SERVER_STARTED, tickServer(...) one tick (ending with SERVER_POST),
// stopServer() saves and fires SERVER_STOPPED. Tasks from other threads wait for the next tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path worldFolder;
    private final RegistryAccess.Frozen registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager(List.of());
    private final PlayerList playerList;
    private final Commands commands;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile boolean stopped;
    private int tickCount;
    private String localIp = "";
    private int port = -1;

    /** A server over the world folder with the built-in registries. */
    public MinecraftServer(Path worldFolder) {
        this(worldFolder, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    /**
     * A server over the world folder; the calling thread becomes the server thread. The commands are
     * built (firing CommandRegistrationEvent) and entities saved in the folder are loaded.
     */
    public MinecraftServer(Path worldFolder, RegistryAccess.Frozen registries) {
        this.worldFolder = worldFolder;
        this.registries = registries;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        playerList = new PlayerList(this);
        commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                CommandBuildContext.simple(registries));
        try {
            for (ServerLevel level : levels.values()) level.load();
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load the world in " + worldFolder, failure);
        }
    }

    // Life cycle

    /** Marks the end of start-up: fires SERVER_STARTED. */
    public boolean initServer() {
        // Only fires SERVER_STARTED. Minecraft's initServer also loads the world, and Architectury
        // fires SERVER_STARTING before it, which never happens in this stub.
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(this);
        return true;
    }

    /** One server tick: queued tasks run, the tick count and each level advance, then SERVER_POST fires. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is only handed on to the levels, and Architectury's SERVER_PRE, which opens
        // each tick in Minecraft, never fires here.
        runAllTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    public int getTickCount() { return tickCount; }

    /** Asks the server to stop. The caller's loop then calls stopServer(). */
    public void halt(boolean waitForServer) {
        // waitForServer is ignored and nothing is joined; in Minecraft a true value makes halt
        // wait for the server thread to finish.
        running = false;
    }

    /** Takes the players off, saves everything and fires SERVER_STOPPED; only the first call does this. */
    public void stopServer() {
        if (stopped) return;
        // SERVER_STOPPING never fires here, unlike Minecraft with Architectury, where it comes
        // before players are removed and the world is saved.
        running = false;
        playerList.removeAll();
        saveEverything(false, true, true);
        stopped = true;
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(this);
    }

    /** Saves the players and the levels' entities into the world folder; false when something failed. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // flush and force are ignored, and only players and entity files are written. Minecraft
        // uses those flags when saving chunks and also writes level data.
        playerList.saveAll();
        boolean saved = true;
        for (ServerLevel level : levels.values()) {
            try {
                level.save();
            } catch (IOException failure) {
                LOGGER.error("Could not save {}", level, failure);
                saved = false;
            }
        }
        if (!suppressLogs) LOGGER.info("Saved the game in {}", worldFolder);
        return saved;
    }

    // Tasks

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread; from another thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingTasks.add(task);
    }

    /** Queues the task for the next tick, even from the server thread. */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    /** Runs the tasks queued from other threads. */
    public void runAllTasks() {
        for (Runnable task = pendingTasks.poll(); task != null; task = pendingTasks.poll()) task.run();
    }

    // World

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    public RegistryAccess.Frozen registryAccess() { return registries; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public GameRules getGameRules() { return gameRules; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    // Network identity

    /** True unless a subclass is a client's own (integrated) server. */
    public boolean isDedicatedServer() { return true; }

    public String getLocalIp() { return localIp; }
    public int getPort() { return port; }

    // Permissions and commands

    /** The level in the op list, or 0 for a player who is not an operator. */
    public int getProfilePermissions(GameProfile profile) {
        ServerOpListEntry entry = playerList.getOps().get(profile);
        return entry == null ? 0 : entry.getLevel();
    }

    /** The console: permission level 4, no entity, feedback to this server's log. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, overworld.getSharedSpawnPos().getCenter(), overworld, 4, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }
}
