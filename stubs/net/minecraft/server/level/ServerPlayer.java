// Stand-in for Minecraft's server-side player (the engine is not served here). Its permission level is
// read from the server's op list; the messages sent to it are kept and readable via getReceivedMessages().
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    private final PlayerAdvancements advancements;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<Component> receivedMessages = new CopyOnWriteArrayList<>();
    private ClientInformation clientInformation;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(server.getAdvancements(), this);
        updateOptions(clientInformation);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public ServerStatsCounter getStats() { return stats; }
    public ClientInformation clientInformation() { return clientInformation; }

    public void updateOptions(ClientInformation information) {
        clientInformation = information;
        modelCustomisation = information.modelCustomisation();
    }

    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    @Override
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    /** A command source for this player at its position and permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getName().getString(),
                getName(), server, this);
    }

    // Messages

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /**
     * The overlay flag is ignored and the message is only kept in the list, whereas Minecraft
     * sends it to the player's client, as an action-bar overlay when the flag is set.
     */
    public void sendSystemMessage(Component message, boolean overlay) { receivedMessages.add(message); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /** Every message sent to this player, oldest first. */
    public List<Component> getReceivedMessages() { return List.copyOf(receivedMessages); }

    /**
     * Takes over what survives a respawn from the old player object: entity id, mod persistent data,
     * abilities and skin settings; with keepEverything (returning from the End) also health.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        setId(old.getId());
        CompoundTag data = getPersistentData();
        CompoundTag oldData = old.getPersistentData();
        for (String key : List.copyOf(data.getAllKeys())) data.remove(key);
        for (String key : oldData.getAllKeys()) data.put(key, oldData.get(key).copy());
        CompoundTag abilities = new CompoundTag();
        old.getAbilities().addSaveData(abilities);
        getAbilities().loadSaveData(abilities);
        updateOptions(old.clientInformation);
        // With keepEverything, Minecraft also carries over inventory, experience and food; this
        // stub copies only health.
        if (keepEverything) setHealth(old.getHealth());
    }
}
