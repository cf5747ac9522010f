/*
 * Runs a staged end-to-end client check, driven by repeated calls to tick(). Each call first runs
 * the one-time guard that picks a unique world under the owned saves directory. It then enforces a
 * ten-minute limit and advances the shared stage counter one step whenever the client state for
 * that step is reached: create the world, open the panel, save a 200 EP zombie rule, check draft
 * retention across tab switches, refresh and resize, reset, leave and verify the files on disk,
 * reload, then leave again. Any failed check or thrown error goes to fail(), which leaves the
 * world and exits with status 1; a full pass exits with 0. Private panel fields are read by
 * reflection.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Client-side staged smoke run: creates a fresh owned world, drives the control panel
 * through save, refresh and reset, reloads the world and exits with the result.
 */
public final class PackWorldSmoke {
    private static final Path TEST_COPY = ProductionClientPaths.expected();
    private static final String PREFIX = "framework-control-pack-";
    /**
     * Stage values used, in order: 0, 1, 3, 4, 5, 6, 7, 70, 8, 9, 10, 11, 12; 70 is a wait step
     * between 7 and 8.
     */
    private static int stage;
    private static int menuTicks;
    private static int panelTicks;
    private static int enteredServerTick;
    private static int reenteredServerTick;
    private static long started;
    /**
     * Panel revision seen on first entry; a save must raise it by one and the reset by two.
     */
    private static long initialRevision;
    private static long resetAfterNanos;
    /**
     * Set only after every guard check passes; fail() and rejected() do nothing beyond logging
     * unless this is true.
     */
    private static boolean guarded;
    /**
     * Once true, tick() returns at once, so a pass or failure ends all further stepping.
     */
    private static boolean done;
    /**
     * Blocks nested tick() calls while one is still running; cleared in the finally block.
     */
    private static boolean ticking;
    private static String world;
    private static String previousScreen;
    private static Path worldPath;
    private static Path rulesPath;
    /**
     * Kept by reference so stage 7 can detect that a refresh produced a new snapshot object.
     */
    private static PanelSnapshot beforeRefresh;

    private PackWorldSmoke() {
    }

    public static void tick() {
        if (done || ticking) {
            return;
        }
        ticking = true;
        Minecraft client = Minecraft.getInstance();
        try {
            if (!guarded) {
                guard(client);
            }
            // 600_000_000_000 ns is 600 s, ten minutes counted from the moment guard() succeeded.
            if (System.nanoTime() - started > 600_000_000_000L) {
                throw new IllegalStateException("Pack world timeout at stage " + stage);
            }
            String screen = client.screen == null ? "InGame" : client.screen.getClass().getSimpleName();
            if (!screen.equals(previousScreen)) {
                previousScreen = screen;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_PACK_SCREEN stage={} screen={}", stage, screen);
            }
            if (client.screen instanceof AccessibilityOnboardingScreen) {
                client.setScreen(new TitleScreen());
            }
            // Stage is already 3 from the moment the create action is sent, so any disconnect
            // after world creation begins counts as a failure.
            if (client.screen instanceof DisconnectedScreen && stage > 2) {
                throw new IllegalStateException("Pack disconnected during world validation at stage " + stage);
            }
            // During world creation and reload, a confirmation dialog is accepted by pressing its
            // first active button; returning here lets the stage logic wait for the next tick.
            if ((stage == 3 || stage == 10) && client.screen instanceof ConfirmScreen confirm) {
                for (GuiEventListener child : confirm.children()) {
                    if (child instanceof Button button && button.active) {
                        FrameworkControl.LOG.info(
                                "FRAMEWORK_CONTROL_PACK_CONFIRM stage={} screen={}", stage, screen);
                        button.onPress();
                        return;
                    }
                }
            }
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            // Waits 20 ticks on the title screen before starting, so the menu has settled.
            if (stage == 0 && client.screen instanceof TitleScreen && ++menuTicks >= 20) {
                if (ProductionClientPaths.configured()) {
                    KeybindingUiSmoke.beforeWorld(client);
                }
                stage = 1;
                CreateWorldScreen.openFresh(client, new TitleScreen());
                return;
            }
            if (stage == 1 && client.screen instanceof CreateWorldScreen create) {
                WorldCreationUiState state = create.getUiState();
                state.setName(world);
                state.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
                state.setAllowCommands(true);
                state.setDifficulty(Difficulty.NORMAL);
                // Fixed seed so that each run generates the same terrain.
                state.setSeed("62024121");
                // The target folder must equal the generated name, and nothing may exist at that
                // path yet.
                check(state.getTargetFolder().equals(world) && !Files.exists(worldPath),
                        "new world target remains unique and inside owned saves");
                // Stage is set before the press so that screens the press opens are already
                // handled as stage 3.
                stage = 3;
                // Sends a simulated key press to the create-world screen instead of calling world
                // creation directly, and checks that the screen accepted it.
                check(create.keyPressed(257, 0, 0), "original create-world action accepted");
            } else if (stage == 3 && client.player != null && client.level != null && snapshot != null) {
                // The keybinding check returns false until it is finished; returning keeps stage 3
                // and retries on later ticks.
                if (ProductionClientPaths.configured() && !KeybindingUiSmoke.tick(client)) {
                    return;
                }
                if (!ProductionClientPaths.configured() || EnergyUiSmoke.tick(client)) {
                    // The snapshot is read again because the UI checks above may have changed it.
                    snapshot = FrameworkControlClient.snapshot();
                    verifyWorld(client);
                    verifyCatalog(snapshot);
                    check(snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                            "integrated creative host receives administrator snapshot with native rules");
                    initialRevision = snapshot.rules().revision();
                    // Server tick count at entry; stage 4 needs 600 server ticks to pass after
                    // this.
                    enteredServerTick = client.getSingleplayerServer().getTickCount();
                    FrameworkControlClient.open();
                    stage = 4;
                }
            } else if (stage == 4 && (client.screen instanceof FrameworkControlScreen
                    || Boolean.getBoolean("tensura_framework_control.publication.screenshots")
                    && client.screen instanceof RaceSkillConfigScreen)) {
                FrameworkControlScreen panel = client.screen instanceof FrameworkControlScreen main
                        ? main : PublicationScreenshotsSmoke.parentPanel();
                panelTicks++;
                // At panel ticks 20, 60 and 100, (panelTicks - 20) / 40 gives tabs 0, 1 and 2
                // (skill, race, mob).
                if (panelTicks == 20 || panelTicks == 60 || panelTicks == 100) {
                    tab(panel, (panelTicks - 20) / 40);
                }
                // Screenshots come 10 ticks after each tab switch: ticks 30, 70 and 110 map to
                // tab-0, tab-1 and tab-2.
                if (panelTicks == 30 || panelTicks == 70 || panelTicks == 110) {
                    screenshot(client, "pack-world-tab-" + ((panelTicks - 30) / 40));
                }
                int elapsed = client.getSingleplayerServer().getTickCount() - enteredServerTick;
                boolean visualDone = Boolean.getBoolean("tensura_framework_control.publication.screenshots")
                        ? PublicationScreenshotsSmoke.tick(client, panel, panelTicks)
                        : CatalogVisualSmoke.tick(client, panel, panelTicks);
                // All three conditions must hold together: 600 server ticks, at least 120 panel
                // ticks, and the visual sub-check reporting done.
                if (elapsed >= 600 && panelTicks >= 120 && visualDone) {
                    verifyWorld(client);
                    FrameworkControl.LOG.info(
                            "FRAMEWORK_CONTROL_PACK_TICKS server_elapsed={} client_panel_ticks={} world_time={}",
                            elapsed, panelTicks, client.level.getGameTime());
                    check(client.getSingleplayerServer().overworld().getGameRules()
                            .getBoolean(GameRules.RULE_DOMOBSPAWNING), "normal mob spawning remains enabled in owned world");
                    selectZombie(panel);
                    ((EditBox) member(panel, "value")).setValue("200");
                    ((Button) member(panel, "save")).onPress();
                    stage = 5;
                }
            } else if (stage == 5 && snapshot != null && snapshot.rules().revision() == initialRevision + 1 && !pending(client)) {
                check(Double.valueOf(200D).equals(
                        snapshot.rules().get("mob:minecraft:zombie", "ep_bonus")), "real integrated panel save acknowledged with 200 EP rule");
                FrameworkControlScreen panel = panel(client);
                ((EditBox) member(panel, "value")).setValue("275");
                tab(panel, 0);
                tab(panel, 2);
                selectZombie(panel);
                check(((EditBox) member(panel, "value")).getValue().equals("275"),
                        "switching catalog tabs keeps the original field draft");
                beforeRefresh = snapshot;
                stage = 6;
                panelTicks = 0;
            } else if (stage == 6 && ++panelTicks >= 20) {
                FrameworkControlClient.open();
                stage = 7;
            } else if (stage == 7 && snapshot != null && snapshot != beforeRefresh) {
                FrameworkControlScreen panel = panel(client);
                check(((EditBox) member(panel, "value")).getValue().equals("275"),
                        "live integrated refresh preserves unsaved input");
                // Resizing to the same size rebuilds the screen, which tests that the draft
                // survives a rebuild.
                panel.resize(client, panel.width, panel.height);
                check(((EditBox) member(panel, "value")).getValue().equals("275"),
                        "live integrated resize preserves unsaved input");
                stage = 70;
                panelTicks = 0;
                // Stage 70 waits for both 20 ticks and half a second before pressing reset.
                resetAfterNanos = System.nanoTime() + 500_000_000L;
            } else if (stage == 70 && ++panelTicks >= 20 && System.nanoTime() >= resetAfterNanos) {
                FrameworkControlScreen panel = panel(client);
                ((Button) member(panel, "reset")).onPress();
                stage = 8;
            } else if (stage == 8 && snapshot != null && snapshot.rules().revision() == initialRevision + 2 && !pending(client)) {
                check(snapshot.rules().entries().isEmpty(),
                        "integrated panel reset restores native rules before leaving world");
                screenshot(client, "pack-world-reset");
                stage = 9;
                leaveWorld(client);
            } else if (stage == 9 && client.getSingleplayerServer() == null && FrameworkControl.server() == null) {
                verifySaved();
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_PACK_WORLD_SAVED world={} at={}", world, Instant.now());
                stage = 10;
                // Reopens the same world by name; if opening is cancelled, the callback fails the
                // run.
                client.createWorldOpenFlows().openWorld(world, () -> fail(
                        new IllegalStateException("Owned world reload canceled")));
            } else if (stage == 10 && client.player != null && client.level != null && snapshot != null) {
                verifyWorld(client);
                verifyCatalog(snapshot);
                verifySaved();
                // The revision must still be initial + 2 after reload, which shows it was read
                // back from disk and not restarted.
                check(snapshot.canEdit() && snapshot.rules().revision() == initialRevision + 2
                                && snapshot.rules().entries().isEmpty(),
                        "reopened owned world synchronizes persisted revision and native rules");
                reenteredServerTick = client.getSingleplayerServer().getTickCount();
                FrameworkControlClient.open();
                stage = 11;
            } else if (stage == 11 && client.screen instanceof FrameworkControlScreen
                    && client.getSingleplayerServer().getTickCount() - reenteredServerTick >= 200) {
                screenshot(client, "pack-world-reloaded");
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_PACK_RELOAD_TICKS server_elapsed={} world_time={}",
                        client.getSingleplayerServer().getTickCount() - reenteredServerTick,
                        client.level.getGameTime());
                stage = 12;
                leaveWorld(client);
            } else if (stage == 12 && client.getSingleplayerServer() == null && FrameworkControl.server() == null) {
                verifySaved();
                done = true;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_PACK_WORLD_PASS world={} revision={} pid={} at={}",
                        world, initialRevision + 2, ProcessHandle.current().pid(), Instant.now());
                // The only path that stops the client with a passing status.
                stop(client, true);
            }
        } catch (Throwable failure) {
            // Catches AssertionError from check() as well, so every failure path goes through
            // fail().
            fail(failure);
        } finally {
            ticking = false;
        }
    }

    /**
     * Rejections are ignored before guard() succeeds and after the run has ended.
     */
    public static void rejected(String reason) {
        if (guarded && !done) {
            fail(new IllegalStateException("Pack validation request rejected at stage " + stage + ": " + reason));
        }
    }

    /**
     * Throws unless the game directory matches the expected production path and the saves folder
     * is exactly <copy>/saves with no link in its real path. It then builds a world name of the
     * form prefix + UTC yyyyMMdd-HHmmss + "-" + pid.
     */
    private static void guard(Minecraft client) throws Exception {
        Path actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(actual);
        Path saves = client.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        if (!saves.equals(TEST_COPY.resolve("saves")) || !saves.toRealPath().equals(saves)) {
            throw new IllegalStateException("Owned copy must have its own regular saves directory");
        }
        world = PREFIX + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
                .format(Instant.now()) + "-" + ProcessHandle.current().pid();
        worldPath = saves.resolve(world).normalize();
        rulesPath = worldPath.resolve("serverconfig/tensura_framework_control/rules.json");
        // The startsWith check keeps the world inside saves; the player and server checks require
        // the run to begin from the main menu.
        if (!worldPath.startsWith(saves) || Files.exists(worldPath)
                || client.player != null || client.getSingleplayerServer() != null) {
            throw new IllegalStateException("Pack smoke requires a fresh owned world from the main menu");
        }
        guarded = true;
        // The timeout in tick() counts from here.
        started = System.nanoTime();
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_PACK_WORLD_STARTED world={} copy={} pid={} at={}",
                world, actual, ProcessHandle.current().pid(), Instant.now());
    }

    private static void verifyWorld(Minecraft client) {
        IntegratedServer server = client.getSingleplayerServer();
        // Compares normalized absolute paths, so the check fails if the server runs any world
        // other than the generated one.
        check(server != null && server.getWorldPath(LevelResource.ROOT).toAbsolutePath()
                        .normalize().equals(worldPath),
                "integrated server is running only the owned test world");
    }

    private static void verifyCatalog(PanelSnapshot snapshot) {
        // Counts the live skill registry so the snapshot's skill rows can be compared against it
        // exactly.
        long registered = java.util.stream.StreamSupport.stream(
                SkillAPI.getSkillRegistry().spliterator(), false).count();
        check(snapshot.catalog().stream().filter(row -> row.kind().equals("skill")).count() == registered,
                "production pack transports every actual registered skill");
        check(snapshot.catalog().stream().anyMatch(row -> row.kind().equals("race"))
                        && snapshot.catalog().stream().anyMatch(row -> row.kind().equals("mob")),
                "production pack transports race and mob catalogs");
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_PACK_CATALOG skills={} entries={}", registered, snapshot.catalog().size());
    }

    private static void verifySaved() throws Exception {
        // level.dat must be a regular file and not empty.
        check(Files.isRegularFile(worldPath.resolve("level.dat"))
                        && Files.size(worldPath.resolve("level.dat")) > 0,
                "owned world level.dat was actually saved");
        Rules saved = new RuleStore(rulesPath).read();
        // Checks the rules file on disk for revision initial + 2 with no entries, the state the
        // reset left.
        check(Files.isRegularFile(rulesPath) && saved.revision() == initialRevision + 2
                        && saved.entries().isEmpty(),
                "owned world rules file retains authoritative reset revision");
    }

    private static FrameworkControlScreen panel(Minecraft client) {
        if (client.screen instanceof FrameworkControlScreen panel) {
            return panel;
        }
        throw new IllegalStateException("Expected live integrated panel");
    }

    /**
     * Throws if the panel is not the current screen.
     */
    private static boolean pending(Minecraft client) throws Exception {
        return (Boolean) member(panel(client), "pending");
    }

    /**
     * getDeclaredField looks only in FrameworkControlScreen itself, so name must be a field
     * declared there, not inherited.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        Field field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    /**
     * Switches to the mob tab and filters the search to zombie, then clicks the first catalog row
     * and its ep_bonus field. orElseThrow fails if the snapshot has no zombie entry.
     */
    private static void selectZombie(FrameworkControlScreen panel) throws Exception {
        tab(panel, 2);
        ((EditBox) member(panel, "search")).setValue("minecraft:zombie");
        CatalogEntry zombie = FrameworkControlClient.snapshot().catalog().stream()
                .filter(row -> row.key().equals("mob:minecraft:zombie")).findFirst().orElseThrow();
        check(UiSmokeClicks.catalogRow(panel, 0)
                        && UiSmokeClicks.field(panel, zombie, "ep_bonus"),
                "actual adaptive monster EP selection");
    }

    /**
     * Index 0, 1 or 2 selects skill, race or mob; any other index makes List.get throw.
     */
    private static void tab(FrameworkControlScreen panel, int tab) throws ReflectiveOperationException {
        check(UiSmokeClicks.tab(panel, List.of("skill", "race", "mob").get(tab)),
                "actual adaptive tab selection");
    }

    private static void screenshot(Minecraft client, String name) {
        // Writes the image into the game directory; the result message is discarded.
        Screenshot.grab(client.gameDirectory, "framework-control-" + name + ".png",
                client.getMainRenderTarget(), ignored -> {
                });
    }

    /**
     * Throws AssertionError with the description on failure; each pass is logged so the log shows
     * how far a run got.
     */
    private static void check(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError(description);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_WORLD_CHECK_PASS {}", description);
    }

    /**
     * Only the first call counts. Before guard() succeeds it just marks the run done and logs,
     * without leaving or exiting.
     */
    private static void fail(Throwable failure) {
        if (done) {
            return;
        }
        done = true;
        FrameworkControl.LOG.error(
                "FRAMEWORK_CONTROL_PACK_WORLD_FAILED stage={}", stage, failure);
        if (guarded) {
            Minecraft client = Minecraft.getInstance();
            leaveWorld(client);
            stop(client, false);
        }
    }

    /**
     * Disconnects the level first when one exists, then returns the client to a title screen.
     */
    private static void leaveWorld(Minecraft client) {
        if (client.level != null) {
            client.level.disconnect();
        }
        client.disconnect(new TitleScreen());
    }

    /**
     * Asks the client to stop, then a daemon thread waits two seconds and exits with status 0 for
     * a pass or 1 for a failure. An interrupt only cuts the wait short; the exit still happens.
     */
    private static void stop(Minecraft client, boolean passed) {
        client.stop();
        Thread.ofPlatform().daemon().name("framework-control-pack-smoke-exit").start(() -> {
            try {
                Thread.sleep(2_000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            System.exit(passed ? 0 : 1);
        });
    }
}
