// Stand-in for Minecraft's server connection screen (the game is not served here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * There is no network here: startConnecting records the server as the game's current server and
 * shows this screen, and no connection is ever made.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting"));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address,
            ServerData server, boolean quickPlay, TransferState transferState) {
        minecraft.setCurrentServer(server);
        minecraft.setScreen(new ConnectScreen(parent));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
