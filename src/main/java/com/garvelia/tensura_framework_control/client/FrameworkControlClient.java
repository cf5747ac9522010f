/*
 * Coordinates the client side of the control panel: init loads the local keybinding preference and
 * registers receive as the network handler, open asks the server for a snapshot or falls back to a
 * read-only catalog built from client registries, and receive turns server messages into policy
 * updates, error notices, save acknowledgements or chunked snapshots. open, tick and receive share
 * the current snapshot, the localBrowse flag and the outstanding query's id and start time. tick
 * enforces a ten-second query timeout and, when a smoke system property is set, hands the tick to
 * the matching smoke driver.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.config.UiAccessConfig;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.PanelResponse;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.network.SnapshotAssembler;
import com.garvelia.tensura_framework_control.network.UiAccessPolicy;
import com.garvelia.tensura_framework_control.rule.Rules;

import dev.architectury.platform.Platform;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class FrameworkControlClient {
    /**
     * Collects snapshot chunks across payloads; reset discards any partial document.
     */
    private static final SnapshotAssembler ASSEMBLER = new SnapshotAssembler();
    private static final UiAccessState UI_ACCESS = new UiAccessState();
    private static UiAccessConfig localConfig;
    /**
     * Last accepted snapshot, decoded from the server or built by showLocal; localBrowse tells
     * which.
     */
    private static PanelSnapshot snapshot;
    private static int smokeTicks;
    private static String smokeScreen;
    private static long queryRequest;
    private static long queryStarted;
    private static boolean querying;
    private static boolean localBrowse;

    private FrameworkControlClient() {
    }

    /**
     * Must run before setKeybindingEnabled, which throws until localConfig exists; if loading
     * fails, the warning is logged and whatever settings localConfig then holds are applied.
     */
    public static void init() {
        localConfig = new UiAccessConfig(Platform.getConfigFolder());
        try {
            localConfig.load();
        } catch (IOException failure) {
            FrameworkControl.LOG.warn("Could not load client keybinding preference from {}; using the last valid setting",
                    localConfig.path(), failure);
        }
        UI_ACCESS.local(localConfig.settings().keybindEnabled());
        FrameworkControlNetwork.clientReceiver(FrameworkControlClient::receive);
    }

    /**
     * Clears all per-connection state (partial chunks, snapshot, query and local flags, client
     * rule copy) and closes either panel screen so none keeps showing old data.
     */
    public static void reset() {
        ASSEMBLER.reset();
        snapshot = null;
        querying = false;
        localBrowse = false;
        FrameworkControl.clientRules(Rules.empty());
        Minecraft client = Minecraft.getInstance();
        if (client.screen instanceof FrameworkControlScreen || client.screen instanceof RaceSkillConfigScreen) {
            client.setScreen(null);
        }
    }

    public static PanelSnapshot snapshot() {
        return snapshot;
    }
    public static boolean isLocalBrowse() {
        return localBrowse;
    }
    public static boolean keybindingEnabled() {
        return UI_ACCESS.allowsKeybinding();
    }

    /**
     * UI_ACCESS changes only after localConfig.update returns, so an IOException leaves the
     * previous setting in effect.
     */
    public static void setKeybindingEnabled(boolean enabled) throws IOException {
        if (localConfig == null) throw new IllegalStateException("Client settings have not been initialized");
        localConfig.update(enabled);
        UI_ACCESS.local(localConfig.settings().keybindEnabled());
    }

    public static Screen configScreen(Screen parent) {
        return new ClientUiConfigScreen(parent);
    }

    public static void openFromKeybinding() {
        UI_ACCESS.openFromKeybinding(FrameworkControlClient::open);
    }

    public static void open() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;
        // Without a network channel the panel opens read-only with the client-only notice.
        if (!FrameworkControlNetwork.available()) {
            querying = false;
            showLocal(false);
            return;
        }
        try {
            long request = FrameworkControlNetwork.query();
            // A negative request id means no query was sent and is handled like an unavailable
            // channel.
            if (request < 0) {
                showLocal(false);
                return;
            }
            queryRequest = request;
            queryStarted = System.nanoTime();
            querying = true;
            // A local view with the waiting notice appears only when no server snapshot is held or
            // the held one is local; otherwise the current server data stays until the reply, and
            // receive opens the panel because querying is set.
            if (snapshot == null || localBrowse) showLocal(true);
        } catch (RuntimeException failure) {
            // Any runtime failure while sending also falls back to the client-only view and
            // cancels the timeout.
            querying = false;
            showLocal(false);
        }
    }

    /**
     * Builds a non-editable snapshot with empty rules and the client registry catalog, and also
     * empties the client rule copy so no server rules remain while browsing locally.
     */
    private static void showLocal(boolean waitingForServer) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;
        FrameworkControl.clientRules(Rules.empty());
        PanelSnapshot local = new PanelSnapshot(Rules.empty(), false, Catalog.buildClient(client.level.registryAccess()));
        snapshot = local;
        localBrowse = true;
        Component localNotice = Component.translatable(waitingForServer
                ? "tensura_framework_control.server_query_waiting"
                : "tensura_framework_control.client_only_notice");
        // An open race-skill config screen is updated in place rather than replaced by the panel.
        if (client.screen instanceof RaceSkillConfigScreen raceConfig) {
            raceConfig.update(local);
            raceConfig.message(0L, localNotice);
            return;
        }
        FrameworkControlScreen panel;
        if (client.screen instanceof FrameworkControlScreen panelScreen) {
            panel = panelScreen;
            panel.update(local);
        } else {
            panel = new FrameworkControlScreen(local);
            client.setScreen(panel);
        }
        panel.message(localNotice);
    }

    /**
     * Routes a message to whichever panel is open, tagged with its request id so the screen can
     * match it; with no panel it goes to chat. tick passes 0 for timeouts.
     */
    private static void notice(long request, Component message) {
        Minecraft client = Minecraft.getInstance();
        if (client.screen instanceof FrameworkControlScreen panel) panel.message(request, message);
        else if (client.screen instanceof RaceSkillConfigScreen raceConfig) raceConfig.message(request, message);
        else if (client.player != null) client.player.displayClientMessage(message, false);
    }

    public static void tick() {
        // 10_000_000_000 ns is ten seconds; on timeout a local or missing snapshot becomes the
        // client-only view, while a server snapshot is kept and the timeout error is shown.
        if (querying && System.nanoTime() - queryStarted > 10_000_000_000L) {
            querying = false;
            if (localBrowse || snapshot == null) showLocal(false);
            else notice(0L, Component.translatable("tensura_framework_control.error.timeout"));
        }
        // Smoke drivers are exclusive: the first set property takes the tick and every check below
        // is skipped.
        if (Boolean.getBoolean("tensura_framework_control.client.only.smoke")) {
            ClientOnlySmoke.tick();
            return;
        }
        if (Boolean.getBoolean("tensura_framework_control.client.pack.smoke")) {
            PackWorldSmoke.tick();
            return;
        }
        if (Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke")) {
            ConcurrentClientSmoke.tick();
            return;
        }
        if (Boolean.getBoolean("tensura_framework_control.client.link.smoke")) {
            LinkClientSmoke.tick();
            return;
        }
        if (Boolean.getBoolean("tensura_framework_control.client.responsive.smoke")) {
            ResponsiveUiSmoke.tick(Minecraft.getInstance());
            return;
        }
        if (!Boolean.getBoolean("tensura_framework_control.client.smoke")) return;
        Minecraft client = Minecraft.getInstance();
        // Logs each change of screen class once.
        if (client.screen != null && !client.screen.getClass().getSimpleName().equals(smokeScreen)) {
            smokeScreen = client.screen.getClass().getSimpleName();
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_SCREEN {}", smokeScreen);
        }
        // The onboarding screen would block the title screen that the sequence waits for.
        if (client.screen instanceof AccessibilityOnboardingScreen) {
            client.setScreen(new TitleScreen());
        }
        // Counting starts only once the title screen appears; after that it continues every tick
        // whatever screen is shown.
        if (smokeTicks == 0 && !(client.screen instanceof TitleScreen)) return;
        smokeTicks++;
        // Schedule: 40 opens an empty read-only panel, 60 captures the skill tab, 80 clicks race,
        // 100 captures it, 120 clicks mob, 140 captures it, 160 logs success and stops the client.
        if (smokeTicks == 40) {
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_MENU_READY");
            client.setScreen(new FrameworkControlScreen(new PanelSnapshot(Rules.empty(), false, Catalog.buildClient(null))));
        }
        if (smokeTicks == 80 || smokeTicks == 120) {
            try {
                if (client.screen instanceof FrameworkControlScreen panel) {
                    UiSmokeClicks.tab(panel, smokeTicks == 80 ? "race" : "mob");
                }
            } catch (ReflectiveOperationException failure) {
                // A reflection failure while clicking a tab ends the smoke by logging it and
                // stopping the client.
                FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CLIENT_SMOKE_FAILED", failure);
                client.stop();
                return;
            }
        }
        if (smokeTicks == 60 || smokeTicks == 100 || smokeTicks == 140) {
            String tab = smokeTicks == 60 ? "skill" : smokeTicks == 100 ? "race" : "mob";
            Screenshot.grab(client.gameDirectory, "framework-control-smoke-" + tab + ".png", client.getMainRenderTarget(), message ->
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_SCREENSHOT {}", tab));
        }
        if (smokeTicks == 160) {
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_PANEL_READY three_tabs=true readonly=true");
            client.stop();
        }
    }

    private static void receive(FrameworkControlPayload payload) {
        Minecraft client = Minecraft.getInstance();
        try {
            // Messages of at most 128 characters are parsed with that same limit; one holding
            // keybindEnabled is an access-policy update handled by UiAccessPolicy.decode alone,
            // and other short messages fall through.
            if (payload.json().length() <= 128) {
                JsonObject policyShape = ProtocolJson.object(payload.json(), 128);
                if (policyShape.has("keybindEnabled")) {
                    UiAccessPolicy.decode(payload.json());
                    return;
                }
            }
            boolean concurrent = Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke");
            boolean link = Boolean.getBoolean("tensura_framework_control.client.link.smoke");
            // During the concurrent or link smoke, messages carrying the matching marker key go to
            // that driver instead of the panel.
            if (concurrent || link) {
                JsonObject message = ProtocolJson.object(payload.json(), 30000);
                if (concurrent && message.has("concurrent")) {
                    ConcurrentClientSmoke.receive(payload.json());
                    return;
                }
                if (link && message.has("link")) {
                    LinkClientSmoke.receive(payload.json());
                    return;
                }
            }
            PanelResponse response = PanelResponse.decode(payload.json());
            // Errors notify any active smoke driver and are shown translated when the text is a
            // mod error key, verbatim otherwise.
            if (response.error() != null) {
                String error = response.error();
                if (Boolean.getBoolean("tensura_framework_control.client.pack.smoke")) PackWorldSmoke.rejected(error);
                if (Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke")) {
                    ConcurrentClientSmoke.rejected(response.request(), error);
                }
                // Only an error answering the outstanding query stops its timeout; errors for
                // other requests leave it running.
                if (querying && response.request() == queryRequest) querying = false;
                if (Boolean.getBoolean("tensura_framework_control.client.link.smoke")) LinkClientSmoke.rejected(error);
                Component message = error.startsWith("tensura_framework_control.error.")
                        ? Component.translatable(error)
                        : Component.literal(error);
                notice(response.request(), message);
                return;
            }
            // Save acknowledgements go to the open panel or race config screen with their request
            // id; with neither open, only smoke drivers see them.
            if (response.saved() != null) {
                if (Boolean.getBoolean("tensura_framework_control.client.link.smoke")) {
                    RaceSkillUiSmoke.actualSaved(response.request(), response.saved());
                }
                if (client.screen instanceof FrameworkControlScreen panel) panel.saved(response.request(), response.saved());
                else if (client.screen instanceof RaceSkillConfigScreen raceConfig) raceConfig.saved(response.request(), response.saved());
                if (Boolean.getBoolean("tensura_framework_control.client.link.smoke")) LinkClientSmoke.saved();
                if (Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke")) {
                    ConcurrentClientSmoke.saved(response.request(), response.saved());
                }
                return;
            }
            // accept returns null until every chunk of the document with this id has arrived.
            var document = ASSEMBLER.accept(response.id(), response.total(), response.index(), response.data(), response.open(), response.request(), System.nanoTime());
            if (document == null) return;
            PanelSnapshot incoming = PanelSnapshot.decode(document.json());
            // Older revisions are dropped so a delayed snapshot cannot overwrite newer rules; an
            // equal revision is still accepted and refreshes the view.
            if (snapshot != null && incoming.rules().revision() < snapshot.rules().revision()) return;
            // The panel opens when the server marks the snapshot to open or when it answers a
            // query sent by open.
            boolean open = document.open() || querying;
            querying = false;
            localBrowse = false;
            snapshot = incoming;
            if (Boolean.getBoolean("tensura_framework_control.client.link.smoke")) RaceSkillUiSmoke.actualSnapshot(incoming);
            // The client rule copy is replaced before any screen is updated.
            FrameworkControl.clientRules(snapshot.rules());
            if (Boolean.getBoolean("tensura_framework_control.client.link.smoke")) LinkClientSmoke.received();
            if (Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke")) ConcurrentClientSmoke.received();
            // An open screen is updated in place, and a new panel is created only when open is
            // true, so background snapshots never pop up a screen.
            if (client.screen instanceof FrameworkControlScreen panel) panel.update(snapshot);
            else if (client.screen instanceof RaceSkillConfigScreen raceConfig) raceConfig.update(snapshot);
            else if (open) client.setScreen(new FrameworkControlScreen(snapshot));
        } catch (RuntimeException failure) {
            // A malformed or unexpected payload is logged and dropped, leaving the previous
            // snapshot and screen untouched.
            FrameworkControl.LOG.warn("Invalid FrameworkControl snapshot", failure);
        }
    }
}
