/*
 * Drives a real client through the keybinding preference UI and checks that the shortcut is
 * controlled only by the local setting. beforeWorld runs once with no world loaded and confirms
 * the shortcut neither opens a screen nor replaces the snapshot. tick is then called repeatedly
 * and steps through stages 0 to 4, returning false until the final stage passes and true from then
 * on; the static fields carry state between calls. Every entry point first runs guard, which
 * refuses to run without the opt-in property and unless the config file sits inside the game
 * directory's config folder.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.config.UiAccessConfig;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.UiAccessPolicy;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

final class KeybindingUiSmoke {
    /**
     * Set by beforeWorld and required by stage 0, so the world-less check cannot be skipped.
     */
    private static boolean preflight;
    private static boolean done;
    private static int stage;
    /**
     * Zero until the first advance, so stage 0 may wait for a snapshot without any time limit.
     */
    private static long deadline;
    /**
     * Earliest nanoTime at which stages 1 and 3 continue, giving delayed network traffic time to
     * arrive.
     */
    private static long quietUntil;
    /**
     * Captured right after the shortcut is disabled; stage 1 compares identities against them to
     * show that nothing changed later.
     */
    private static Screen blockedScreen;
    private static PanelSnapshot blockedSnapshot;
    /**
     * Snapshot from the direct open in stage 2; stage 4 waits for a different instance, so the
     * panel it checks was produced by the shortcut.
     */
    private static PanelSnapshot directSnapshot;
    private static Rules originalRules;

    private KeybindingUiSmoke() {
    }

    static void beforeWorld(Minecraft client) throws Exception {
        // Returns at once on repeat calls, so only the first call performs the check.
        if (preflight) return;
        guard(client);
        check(client.level == null && client.player == null && client.getSingleplayerServer() == null,
                "preflight has no loaded world");
        Screen before = client.screen;
        PanelSnapshot snapshot = FrameworkControlClient.snapshot();
        FrameworkControlClient.openFromKeybinding();
        // Both comparisons are by identity: the same screen object and the same snapshot instance
        // must still be in place.
        check(client.screen == before && FrameworkControlClient.snapshot() == snapshot,
                "real shortcut cannot open or query a panel outside a world");
        preflight = true;
    }

    static boolean tick(Minecraft client) throws Exception {
        if (done) return true;
        guard(client);
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) throw new IllegalStateException("Shortcut verification requires the owned integrated world");
        ProductionClientPaths.verifyWorld(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
        // Throws once more than 30 seconds have passed since the last advance.
        if (deadline != 0L && System.nanoTime() > deadline) throw new IllegalStateException("Shortcut UI timeout at stage " + stage);
        if (stage == 0) {
            // Waits until a snapshot has arrived and the client is not in local browse mode.
            if (FrameworkControlClient.snapshot() == null || FrameworkControlClient.isLocalBrowse()) return false;
            check(preflight, "shortcut menu preflight actually ran");
            check(FrameworkControlClient.keybindingEnabled(), "fresh fixture starts with enabled client preference");
            originalRules = FrameworkControl.rules();
            Path path = new UiAccessConfig(Platform.getConfigFolder()).path();
            // Raw file text before any edit, compared later to prove that Cancel wrote nothing.
            String before = Files.readString(path);

            var cancelled = openConfig(client);
            click(cancelled, "keybinding");
            check(FrameworkControlClient.keybindingEnabled(), "toggling a draft does not change the active preference");
            click(cancelled, "cancel");
            check(Files.readString(path).equals(before) && FrameworkControlClient.keybindingEnabled(),
                    "Cancel does not write or apply the draft");

            var disabled = openConfig(client);
            click(disabled, "keybinding");
            click(disabled, "save");
            // Checks both the live preference and a fresh load from disk, so an in-memory-only
            // change would fail.
            check(!FrameworkControlClient.keybindingEnabled()
                            && !new UiAccessConfig(Platform.getConfigFolder()).load().keybindEnabled(),
                    "real client settings Save persists the disabled preference");
            // Feeds a server policy payload that enables the shortcut; the local disabled
            // preference must still win.
            FrameworkControlNetwork.receiveClient(new FrameworkControlPayload(
                    UiAccessPolicy.encode(new UiAccessPolicy(true))));
            check(!FrameworkControlClient.keybindingEnabled(),
                    "legacy server enable policy cannot override the local preference");

            client.setScreen(null);
            blockedScreen = client.screen;
            blockedSnapshot = FrameworkControlClient.snapshot();
            // Pressed twice to show that repeated presses stay no-ops.
            FrameworkControlClient.openFromKeybinding();
            FrameworkControlClient.openFromKeybinding();
            check(client.screen == blockedScreen && FrameworkControlClient.snapshot() == blockedSnapshot,
                    "disabled shortcut leaves screen and snapshot unchanged");
            // A one-second quiet window before stage 1 rechecks, so a delayed panel request would
            // have time to show up.
            quietUntil = System.nanoTime() + 1_000_000_000L;
            advance(1);
            return false;
        }
        if (stage == 1) {
            if (System.nanoTime() < quietUntil) return false;
            check(!FrameworkControlClient.keybindingEnabled() && client.screen == blockedScreen
                    && FrameworkControlClient.snapshot() == blockedSnapshot,
                    "disabled shortcut sends no delayed panel request");
            // The keybinding preference is a client setting, so world rules must still equal the
            // copy taken in stage 0.
            check(FrameworkControl.rules().equals(originalRules), "client setting never changes world rules");
            // Opens the panel directly, bypassing the keybinding path, while the shortcut is still
            // disabled.
            FrameworkControlClient.open();
            advance(2);
            return false;
        }
        if (stage == 2) {
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            // Keeps waiting until the panel is showing with a new snapshot instance from the
            // server.
            if (!(client.screen instanceof FrameworkControlScreen panel) || snapshot == null
                    || snapshot == blockedSnapshot || FrameworkControlClient.isLocalBrowse()) return false;
            check(snapshot.rules().equals(originalRules),
                    "direct opening remains available while the client shortcut is disabled");
            directSnapshot = snapshot;
            panel.onClose();

            var enabled = openConfig(client);
            click(enabled, "keybinding");
            click(enabled, "save");
            check(FrameworkControlClient.keybindingEnabled()
                            && new UiAccessConfig(Platform.getConfigFolder()).load().keybindEnabled(),
                    "client settings Save restores the enabled preference");
            // The mirror case of stage 0: a disable policy from the server must not turn off the
            // re-enabled local preference.
            FrameworkControlNetwork.receiveClient(new FrameworkControlPayload(
                    UiAccessPolicy.encode(new UiAccessPolicy(false))));
            check(FrameworkControlClient.keybindingEnabled(),
                    "legacy server disable policy cannot override the local preference");
            quietUntil = System.nanoTime() + 600_000_000L;
            advance(3);
            return false;
        }
        if (stage == 3) {
            if (System.nanoTime() < quietUntil) return false;
            // A single shortcut press with the preference enabled; stage 4 waits for its result.
            FrameworkControlClient.openFromKeybinding();
            advance(4);
            return false;
        }
        if (stage == 4) {
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            // Requires a snapshot instance other than the one from the direct open, so only the
            // shortcut's response counts.
            if (!(client.screen instanceof FrameworkControlScreen panel) || snapshot == null
                    || snapshot == directSnapshot || FrameworkControlClient.isLocalBrowse()) return false;
            check(snapshot.canEdit() && snapshot.rules().equals(originalRules),
                    "enabled shortcut opens authoritative host panel with unchanged rules");
            panel.onClose();
            check(client.screen == null, "shortcut test closes its owned panel");
            // Success marker with the process id, logged once when every stage has passed.
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_KEYBIND_UI_PASS client_owned=true config_ui=true persisted=true legacy_policy_ignored=true disabled_noop=true direct_open=true enabled_panel=true world_rules_unchanged=true pid={}", ProcessHandle.current().pid());
            done = true;
            return true;
        }
        return false;
    }

    private static ClientUiConfigScreen openConfig(Minecraft client) {
        // The cast throws if the returned screen is not a ClientUiConfigScreen, which ends the
        // test.
        ClientUiConfigScreen screen = (ClientUiConfigScreen) FrameworkControlClient.configScreen(client.screen);
        client.setScreen(screen);
        return screen;
    }

    private static void click(ClientUiConfigScreen screen, String field) throws Exception {
        // Reads the named button field by reflection and clicks it through UiSmokeClicks; a false
        // result fails the check.
        check(UiSmokeClicks.widget(screen, (Button) UiSmokeClicks.member(screen, field)),
                "real settings button click " + field);
    }

    private static void guard(Minecraft client) throws Exception {
        // Both the configured production paths and the system property are required; either one
        // missing stops the test before any step runs.
        if (!ProductionClientPaths.configured()
                || !Boolean.getBoolean("tensura_framework_control.client.pack.smoke")) {
            throw new IllegalStateException("Shortcut smoke requires explicit production-world opt-in");
        }
        Path root = client.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(root);
        Path config = new UiAccessConfig(Platform.getConfigFolder()).path().toAbsolutePath().normalize();
        // The config must lie under root/config, be a regular file, and equal its real path, so a
        // path through a symbolic link is rejected.
        if (!config.startsWith(root.resolve("config")) || !Files.isRegularFile(config)
                || !config.toRealPath().equals(config)) {
            throw new IllegalStateException("Shortcut smoke configuration must remain inside its owned production fixture");
        }
    }

    private static void advance(int next) {
        stage = next;
        // Each new stage gets 30 seconds, measured in nanoseconds, before tick reports a timeout.
        deadline = System.nanoTime() + 30_000_000_000L;
    }

    private static void check(boolean condition, String description) {
        // AssertionError is an Error, so callers that catch only Exception will not catch a failed
        // check.
        if (!condition) throw new AssertionError(description);
    }
}
