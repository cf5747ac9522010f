// Stand-in for Minecraft's command source (the engine is not served here): who runs a command (a
// player, the console or any CommandSource), with what permission level, where, and where the
// feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return permissionLevel == this.permissionLevel ? this
                : new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, entity);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Sends the message to this source; when informAdmins is set, also to the other operators online and
     * the server log, as "[name: message]".
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        boolean toSource = source.acceptsSuccess();
        boolean toAdmins = informAdmins && source.shouldInformAdmins();
        if (!toSource && !toAdmins) return;
        Component text = message.get();
        if (toSource) source.sendSystemMessage(text);
        if (toAdmins) broadcastToAdmins(text);
    }

    /**
     * Ignores the sendCommandFeedback and logAdminCommands game rules, which in Minecraft decide
     * whether operators and the log get this copy.
     */
    private void broadcastToAdmins(Component message) {
        Component broadcast = Component.translatableWithFallback("chat.type.admin", "[%s: %s]", displayName, message)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (player != source && server.getPlayerList().isOp(player.getGameProfile())) player.sendSystemMessage(broadcast);
        if (source != server) server.sendSystemMessage(broadcast);
    }

    /** Sends the message, in red, to this source. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
