/*
 * Wires the client side to NeoForge. It installs the client-to-server sender and a probe that
 * reports whether the connected server has the channel. It also registers the config screen and
 * the panel key. Each client tick drains the key presses and then ticks the client, and logging
 * out resets the client. Panel screens may take over rendering through the screen render event.
 */
package com.garvelia.tensura_framework_control.neoforge;

import com.garvelia.tensura_framework_control.client.FrameworkControlClient;
import com.garvelia.tensura_framework_control.client.IndependentPanelScreen;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** The client half of the NeoForge entry, loaded only on the physical client. */
final class FrameworkControlNeoForgeClient {
    /**
     * O is only the default key; players can rebind it through the vanilla controls screen.
     */
    private static final KeyMapping OPEN_PANEL = new KeyMapping("key.tensura_framework_control.open",
            InputConstants.KEY_O, "key.categories.tensura_framework_control");

    private FrameworkControlNeoForgeClient() {}

    static void init(IEventBus modBus, ModContainer container) {
        // Client state is initialised before the sender and the listeners that use it are
        // installed.
        FrameworkControlClient.init();
        FrameworkControlNetwork.clientSender(payload -> PacketDistributor.sendToServer(payload));
        // The channel is optional, so a server without the mod never negotiates it. In that case
        // this probe returns false. It also returns false when there is no connection at all.
        FrameworkControlNetwork.clientAvailability(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            return connection != null && connection.hasChannel(FrameworkControlPayload.TYPE);
        });
        // Provides the screen that the mod list's config button opens.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> FrameworkControlClient.configScreen(parent));
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(OPEN_PANEL));
        // The while loop drains every press queued since the last tick, so each press makes its
        // own call to openFromKeybinding. The client tick runs after those calls.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            while (OPEN_PANEL.consumeClick()) FrameworkControlClient.openFromKeybinding();
            FrameworkControlClient.tick();
        });
        // Logging out resets the client state, so nothing from one server carries over to the next
        // connection.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> FrameworkControlClient.reset());
        // The panel screens draw on their own canvas from the screen render event, which then skips
        // the screen's render at Minecraft's GUI scale.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Pre.class, event -> {
            // The event is cancelled only when renderOnPanelCanvas returns true. Otherwise the
            // screen renders normally.
            if (event.getScreen() instanceof IndependentPanelScreen panel && panel.renderOnPanelCanvas(
                    event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), event.getPartialTick()))
                event.setCanceled(true);
        });
    }
}
