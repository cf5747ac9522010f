/*
 * Runs a staged end-to-end check of the Framework Control panel in a real client that joins a
 * loopback server without the mod's network channel. tick() is called repeatedly and moves through
 * numbered stages, waiting on screen, overlay and resource-reload state before each step. Each
 * stage reads the panel's private fields by reflection and drives it with real clicks, checks
 * search and labels, takes screenshots, and installs a temporary Chinese rename pack for Predator.
 * captureOptions records the client options before anything is changed, and restoreOptions puts
 * them back on both success and failure. All file I/O goes through validate, and any exception
 * goes to fail, which restores the options and then stops the client.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Connects the real client to an owned loopback link server and verifies local
 * read-only browsing, actual resources, screenshots, and disposable resource-pack
 * restoration.
 */
public final class ClientOnlySmoke {
    /**
     * Absolute, normalized checkout root. When production paths are not configured, guard requires
     * the game directory to be one of the two loader run directories under it.
     */
    private static final Path REPOSITORY = Path.of("D:/github/tensura-framework-control").toAbsolutePath().normalize();
    /**
     * The display string that the test pack assigns to Predator's name translation key. Stage 9
     * searches for it, and stage 11 checks that it is gone.
     */
    private static final String RENAMED = "辅助检索测试技能";
    /**
     * The display string that the test pack assigns to Predator's mode 0 translation key. Stage 9
     * checks for it after the reload.
     */
    private static final String RENAMED_MODE = "资源包测试：捕食";
    /**
     * When this property is set, stage 10 goes to the extra English publication screenshot path
     * (stages 12–14) before the final checks.
     */
    private static final boolean PUBLICATION =
        Boolean.getBoolean("tensura_framework_control.publication.client.only");
    /**
     * The number of screenshots taken but not yet confirmed by their completion callback. Stages
     * 11 and 14 wait until it is zero.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * Keeps only the first failure reported by a screenshot callback. The tick thread rethrows it
     * once PENDING reaches zero.
     */
    private static final AtomicReference<Throwable> SCREENSHOT_FAILURE = new AtomicReference<>();
    /**
     * stage is the state-machine position. ticks counts settle ticks within a stage and is reset
     * by advance. checks is not reset by advance, so its 180-tick limit covers stages 3–6 and
     * stage 9 together.
     */
    private static int stage, ticks, checks, screenshotCount, publicationCount,
        publicationWaitTicks, oldGuiScale, oldWindowWidth, oldWindowHeight;
    /**
     * Values from nanoTime: started is the guard time, used for the 240-second overall limit, and
     * connecting is the connect time, used for the 90-second join limit.
     */
    private static long started, connecting;
    /**
     * ticking blocks a nested call while a tick runs, done ends all work after stop, and
     * optionsCaptured lets fail know there is state to restore. publicationWindowChanged tells
     * restoreOptions to undo the window changes.
     */
    private static boolean guarded, done, ticking, optionsCaptured, publicationSaved,
        oldFullscreen, oldFullscreenOption, publicationWindowChanged;
    /**
     * owned is the normalized game directory that every write must stay inside. screenshots is
     * owned/screenshots, which matches where the native screenshot grab writes a named file.
     */
    private static Path owned, screenshots, publicationImage;
    /**
     * packId is the PackRepository id of the temporary rename pack. The original names are read
     * before the zh_cn switch so stage 11 can prove the rename was undone.
     */
    private static String packId, oldLanguage, oldOptionLanguage, originalName, originalModeName;
    /**
     * Copies of the resource-pack selection and option lists taken by captureOptions, used to
     * rebuild the originals.
     */
    private static List<String> oldSelected, oldOptionPacks, oldIncompatible;
    /**
     * The latest reloadResourcePacks future. Stages 2, 8, 11, 12 and 99 wait for it to finish.
     */
    private static CompletableFuture<Void> reloading;
    private static CatalogEntry predator;
    private static Throwable failure;

    private ClientOnlySmoke() {
    }

    /**
     * Called on each client tick, it does nothing unless the smoke property is set. Every
     * exception thrown here, including failed checks, goes to fail.
     */
    public static void tick() {
        if (done || ticking || !Boolean.getBoolean("tensura_framework_control.client.only.smoke")) {
            return;
        }
        // Set before any work and cleared in finally, so a nested call to tick during client calls
        // made here returns at once.
        ticking = true;
        Minecraft client = Minecraft.getInstance();
        try {
            if (!guarded) {
                guard(client);
            }
            // The overall limit is measured from guard, so it covers the wait on the title screen.
            // Example: 240_000_000_000 ns is 240 s.
            if (System.nanoTime() - started > 240_000_000_000L) {
                throw new IllegalStateException("Client-only timeout at stage " + stage);
            }
            // Once a failure is recorded, a disconnect is expected during cleanup and is not
            // reported again.
            if (failure == null && stage > 0 && client.screen instanceof DisconnectedScreen) {
                throw new IllegalStateException("Client-only server disconnected");
            }
            // Replaces the first-launch accessibility screen so stage 0 can see a TitleScreen.
            if (client.screen instanceof AccessibilityOnboardingScreen) {
                client.setScreen(new TitleScreen());
            }
            if (stage == 0) {
                if (client.screen instanceof TitleScreen && ++ticks >= 20) {
                    String address = System.getProperty("tensura_framework_control.link.address",
                        "127.0.0.1:25581");
                    ServerAddress parsed = ServerAddress.parseString(address);
                    if (!parsed.getHost().equals("127.0.0.1") || parsed.getPort() < 1
                        || parsed.getPort() > 65535) {
                        throw new IllegalArgumentException("Client-only smoke accepts IPv4 loopback only");
                    }
                    connecting = System.nanoTime();
                    ConnectScreen.startConnecting(new TitleScreen(), client, parsed,
                        new ServerData("Client-only owned validation", address, ServerData.Type.OTHER),
                        false, null);
                    advance(1);
                }
                return;
            }
            if (stage == 1) {
                // Join time is measured from connect, separately from the overall limit.
                if (System.nanoTime() - connecting > 90_000_000_000L) {
                    throw new IllegalStateException("Client-only join exceeded 90 seconds");
                }
                // Keeps polling until the player, level and connection all exist.
                if (client.player == null || client.level == null || client.getConnection() == null) {
                    return;
                }
                // Proves this is a remote connection where the server did not offer the Framework
                // Control channel.
                check(client.getSingleplayerServer() == null
                    && !FrameworkControlNetwork.available(),
                    "real dedicated connection has no Framework Control channel");
                // Options must be captured before the language switch below so that restoreOptions
                // can undo it.
                captureOptions(client);
                ManasSkill actual = SkillAPI.getSkillRegistry()
                    .get(ResourceLocation.parse("tensura:predator"));
                check(actual != null && actual.getRegistryName().toString().equals("tensura:predator"),
                    "real Predator registry entry is present");
                // The native name and mode-0 name are read in the current language. Stage 11
                // compares against them after everything is restored.
                originalName = actual.getName().getString();
                originalModeName = ((TensuraSkill) actual)
                    .getModeName(actual.createDefaultInstance(), 0).getString();
                // The language manager and the saved option are both set, and the reload is what
                // applies the new language.
                client.getLanguageManager().setSelected("zh_cn");
                client.options.languageCode = "zh_cn";
                reloading = client.reloadResourcePacks();
                advance(2);
                return;
            }
            // Opens the panel only after the zh_cn reload has completed and its overlay is gone.
            if (stage == 2 && reloadFinished(client)) {
                FrameworkControlClient.open();
                advance(3);
                return;
            }
            if (stage >= 3 && stage <= 6) {
                // Counts every tick in stages 3–6, including ticks spent waiting for the panel,
                // against a shared budget of 180.
                if (++checks > 180) {
                    throw new IllegalStateException("Client-only checks exceeded 180 ticks");
                }
                // Waits while another screen or a loading overlay is showing. The pattern binding
                // gives the panel to each sub-stage.
                if (!(client.screen instanceof FrameworkControlScreen panel)
                    || client.getOverlay() != null) {
                    return;
                }
                if (stage == 3) {
                    // Gives the panel 15 ticks to settle before reading its snapshot.
                    if (++ticks < 15) {
                        return;
                    }
                    PanelSnapshot snapshot = FrameworkControlClient.snapshot();
                    check(snapshot != null && FrameworkControlClient.isLocalBrowse()
                            && !snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                        "local browsing opens read-only with empty server rules");
                    // Builds the set of registry IDs and compares it with the skill rows in the
                    // local catalogue. Equal sets mean there are no missing and no extra skills.
                    Set<String> registered = new HashSet<>();
                    for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
                        registered.add(SkillAPI.getSkillRegistry().getId(skill).toString());
                    }
                    Set<String> listed = new HashSet<>();
                    snapshot.catalog().stream().filter(row -> row.kind().equals("skill"))
                        .forEach(row -> listed.add(row.id()));
                    check(registered.equals(listed),
                        "client-only catalog contains every actual registered skill");
                    predator = find(snapshot, "skill", "tensura:predator");
                    select(panel, predator);
                    verifyNativeModeLabels(panel, predator);
                    check(!button(panel, "save").active && !button(panel, "reset").active,
                        "local browser disables both modification buttons");
                    // Reads the private request counter before and after the edit. An unchanged
                    // value shows that the call returned -1 without sending anything.
                    long serial = requestSerial();
                    check(FrameworkControlNetwork.edit(0, predator.key(),
                            "mastery_required", 1.0) == -1L && requestSerial() == serial,
                        "unavailable edit returns minus one without sending a request");
                    advance(4);
                } else if (stage == 4) {
                    if (++ticks < 15) {
                        return;
                    }
                    // Each screenshot is taken 15 ticks after the previous selection, so the
                    // selected row is rendered.
                    screenshot(client, "skill");
                    select(panel, find(FrameworkControlClient.snapshot(), "race",
                        "tensura:human"));
                    advance(5);
                } else if (stage == 5) {
                    if (++ticks < 15) {
                        return;
                    }
                    screenshot(client, "race");
                    select(panel, find(FrameworkControlClient.snapshot(), "mob", "minecraft:zombie"));
                    advance(6);
                } else if (++ticks >= 15) {
                    screenshot(client, "mob");
                    // Stage 7 is skipped. The pack install starts a reload that stage 8 waits for.
                    installRenamePack(client);
                    advance(8);
                }
                return;
            }
            if (stage == 8 && reloadFinished(client)) {
                FrameworkControlClient.open();
                advance(9);
                return;
            }
            if (stage == 9) {
                // Requires the reopened panel, no overlay, and 15 settle ticks, then runs every
                // stage-9 check in a single tick.
                if (!(client.screen instanceof FrameworkControlScreen panel)
                    || client.getOverlay() != null || ++ticks < 15) {
                    return;
                }
                if (++checks > 180) {
                    throw new IllegalStateException("Client-only checks exceeded 180 ticks");
                }
                tab(panel, "skill");
                // Clears the source filter so that only the search text limits the rows.
                editBox(panel, "source").setValue("");
                editBox(panel, "search").setValue(RENAMED);
                // Proves that the reloaded zh_cn pack overrides the registered name key, and then
                // that searching the new string still finds the same catalogue key.
                check(ClientCatalogNames.name(predator).getString().equals(RENAMED),
                    "actual zh_cn resource pack changes final registered skill display name");
                check(filtered(panel).stream().anyMatch(row -> row.key().equals(predator.key())),
                    "Chinese renamed display string searches the exact actual skill ID");
                verifyNativeModeLabels(panel, predator);
                check(ClientCatalogLabels.modeName(predator, 0).getString().equals(RENAMED_MODE),
                    "actual resource pack changes the native mode display name");
                editBox(panel, "search").setValue(RENAMED_MODE);
                check(filtered(panel).stream().anyMatch(row -> row.key().equals(predator.key())),
                    "Chinese renamed mode searches its real parent skill");
                // Resource reloads must not turn the local browser into an editable session.
                check(!FrameworkControlNetwork.available()
                        && !FrameworkControlClient.snapshot().canEdit(),
                    "resource reload preserves client-only read-only connection");
                advance(10);
            } else if (stage == 10 && ++ticks >= 15) {
                screenshot(client, "renamed-chinese-search");
                // The publication path first switches to English and resizes the window, then
                // restores the options later in stage 14. The normal path restores them now and
                // goes directly to stage 11.
                if (PUBLICATION) {
                    preparePublication(client);
                    advance(12);
                } else {
                    restoreOptions(client);
                    advance(11);
                }
            } else if (stage == 12 && reloadFinished(client)) {
                // Toasts are cleared again so they do not cover the panel in the publication
                // image.
                client.getToasts().clear();
                FrameworkControlClient.open();
                if (!(client.screen instanceof FrameworkControlScreen publicationPanel)) {
                    throw new AssertionError("Publication local browser did not open");
                }
                selectFullCatalog(publicationPanel, predator);
                advance(13);
            } else if (stage == 13 && client.screen instanceof FrameworkControlScreen publicationPanel
                    && client.getOverlay() == null) {
                client.getToasts().clear();
                // The panel must reach a 1280x720 window with GUI scale 2 within 100 ticks. Any
                // tick with a different size resets ticks, so the screenshot needs 15 consecutive
                // matching ticks.
                if (++publicationWaitTicks > 100) {
                    throw new AssertionError(
                        "Publication window did not settle at 1280x720 with GUI scale 2");
                }
                if (client.getWindow().getWidth() == 1280
                    && client.getWindow().getHeight() == 720
                    && client.getWindow().getGuiScale() == 2.0) {
                    if (++ticks >= 15) {
                        verifyPublication(client, publicationPanel);
                        // The file name includes the process id, so a rerun cannot collide with an
                        // earlier file, which screenshot would reject.
                        publicationImage = screenshots.resolve("cf-english-07-client-only-"
                            + ProcessHandle.current().pid() + ".png");
                        screenshot(client, publicationImage.getFileName().toString(), true);
                        advance(14);
                    }
                } else {
                    ticks = 0;
                }
            } else if (stage == 14) {
                // Waits for the publication screenshot callback before checking the stored file.
                if (PENDING.get() != 0) {
                    return;
                }
                if (SCREENSHOT_FAILURE.get() != null) {
                    throw new IllegalStateException("Publication screenshot failed",
                        SCREENSHOT_FAILURE.get());
                }
                // Checks that the stored file is still inside the owned directory and free of
                // links before reading its size.
                validate(publicationImage);
                check(Files.isRegularFile(publicationImage)
                        && Files.size(publicationImage) > 0,
                    "English client-only publication screenshot is stored");
                publicationSaved = true;
                FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_PUBLICATION_CLIENT_ONLY_SAVED file={} bytes={} pid={} language=en_us width=1280 height=720 gui_scale=2 skills={} footer={} readonly=true server_ep_extras=false at={}",
                    publicationImage, Files.size(publicationImage), ProcessHandle.current().pid(),
                    filtered((FrameworkControlScreen) client.screen).size(),
                    Component.translatable("tensura_framework_control.local_browse").getString(),
                    Instant.now());
                restoreOptions(client);
                advance(11);
            } else if (stage == 11 && reloadFinished(client) && PENDING.get() == 0) {
                if (SCREENSHOT_FAILURE.get() != null) {
                    throw new IllegalStateException("Client-only screenshot failed",
                        SCREENSHOT_FAILURE.get());
                }
                // getSelectedIds may not return a List, so a copy is also compared, because
                // List.equals needs a List on both sides.
                check(client.getResourcePackRepository().getSelectedIds().equals(oldSelected)
                    || new ArrayList<>(client.getResourcePackRepository().getSelectedIds())
                        .equals(oldSelected), "original resource-pack selection restored");
                check(client.getLanguageManager().getSelected().equals(oldLanguage)
                    && client.options.languageCode.equals(oldOptionLanguage),
                    "original language option restored");
                check(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(predator.id()))
                    .getName().getString().equals(originalName), "test rename no longer affects runtime skill name");
                check(ClientCatalogLabels.modeName(predator, 0).getString().equals(originalModeName),
                    "removing the pack restores the original native mode name");
                // Counts only the skill, race, mob and renamed-search shots. The publication shot
                // has its own counter.
                check(screenshotCount == 4, "four real client-only screenshots completed");
                if (PUBLICATION) {
                    check(publicationCount == 1 && publicationSaved,
                        "one additional English publication screenshot completed");
                    check(client.options.guiScale().get() == oldGuiScale
                            && client.options.fullscreen().get() == oldFullscreenOption
                            && client.getWindow().isFullscreen() == oldFullscreen,
                        "original GUI scale and fullscreen option restored");
                }
                FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_CLIENT_ONLY_PASS skills={} screenshots={} channel=false readonly=true renamed_id={} pid={} at={}",
                    FrameworkControlClient.snapshot().catalog().stream()
                        .filter(row -> row.kind().equals("skill")).count(), screenshotCount,
                    predator.id(), ProcessHandle.current().pid(), Instant.now());
                stop(client);
            } else if (stage == 99 && (reloading == null || reloading.isDone())) {
                stop(client);
            }
        } catch (Throwable problem) {
            fail(client, problem);
        } finally {
            ticking = false;
        }
    }

    /**
     * Refuses to run unless the game directory, user, resource-pack folder and main-menu state all
     * match the owned setup. It then creates the screenshot and pack folders and starts the
     * overall timer.
     */
    private static void guard(Minecraft client) throws Exception {
        owned = client.gameDirectory.toPath().toAbsolutePath().normalize();
        // With production paths configured, the check is delegated. Otherwise the directory must
        // equal one of the two run directories, and both it and the checkout root must resolve to
        // themselves, so no link is on the path.
        if (ProductionClientPaths.configured()) {
            ProductionClientPaths.verify(owned);
        } else if (!(owned.equals(REPOSITORY.resolve("fabric/run/client-only"))
                || owned.equals(REPOSITORY.resolve("neoforge/run/client-only")))
                || !owned.toRealPath().equals(owned) || !REPOSITORY.toRealPath().equals(REPOSITORY)) {
            throw new IllegalStateException("Client-only smoke requires a regular owned loader/run/client-only directory");
        }
        // The expected disposable user name must be active, with no world or integrated server
        // already loaded.
        if (!client.getUser().getName().equals("FrameworkBrowser")
            || client.player != null || client.level != null
            || client.getSingleplayerServer() != null) {
            throw new IllegalStateException("Client-only smoke requires the disposable FrameworkBrowser identity at the main menu");
        }
        // The pack folder must be owned/resourcepacks, because installRenamePack writes there
        // through owned.
        Path packs = client.getResourcePackDirectory().toAbsolutePath().normalize();
        if (!packs.equals(owned.resolve("resourcepacks"))) {
            throw new IllegalStateException("Resource packs must remain in owned client-only directory");
        }
        screenshots = directory(owned.resolve("screenshots"));
        directory(packs);
        started = System.nanoTime();
        guarded = true;
        FrameworkControl.LOG.info(
            "FRAMEWORK_CONTROL_CLIENT_ONLY_GUARD directory={} pid={}", owned,
            ProcessHandle.current().pid());
    }

    /**
     * Copies the pack selection, pack option lists and language into immutable lists, so later
     * changes to the client lists cannot alter the saved copies. The window and GUI values are
     * captured only when publication mode will change them.
     */
    private static void captureOptions(Minecraft client) {
        oldSelected = List.copyOf(client.getResourcePackRepository().getSelectedIds());
        oldOptionPacks = List.copyOf(client.options.resourcePacks);
        oldIncompatible = List.copyOf(client.options.incompatibleResourcePacks);
        oldLanguage = client.getLanguageManager().getSelected();
        oldOptionLanguage = client.options.languageCode;
        optionsCaptured = true;
        if (PUBLICATION) {
            oldGuiScale = client.options.guiScale().get();
            oldFullscreenOption = client.options.fullscreen().get();
            oldFullscreen = client.getWindow().isFullscreen();
            oldWindowWidth = client.getWindow().getScreenWidth();
            oldWindowHeight = client.getWindow().getScreenHeight();
        }
    }

    /**
     * Builds a new folder pack that overrides the zh_cn translation keys of Predator's name and
     * mode 0, selects it on top of the original selection, and starts a reload that stage 8 waits
     * for.
     */
    private static void installRenamePack(Minecraft client) throws Exception {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(predator.id()));
        // The override works only through a translation key, so a literal name fails the check
        // here.
        if (!(skill.getName().getContents() instanceof TranslatableContents translated)) {
            throw new AssertionError("Predator name must use its real translatable key");
        }
        // The process id and the millisecond clock make the folder name unique. An existing path
        // is rejected rather than reused.
        String folder = "framework-control-client-only-" + ProcessHandle.current().pid()
            + "-" + System.currentTimeMillis();
        Path pack = owned.resolve("resourcepacks").resolve(folder);
        if (Files.exists(pack, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Test rename pack must be new");
        }
        directory(pack);
        JsonObject metadata = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("pack_format", 34);
        info.addProperty("description", "Owned client-only Chinese search validation");
        metadata.add("pack", info);
        // Written with CREATE_NEW, so no existing file is overwritten.
        write(pack.resolve("pack.mcmeta"), metadata.toString());
        JsonObject language = new JsonObject();
        language.addProperty(translated.getKey(), RENAMED);
        Component mode = ((TensuraSkill) skill).getModeName(skill.createDefaultInstance(), 0);
        if (!(mode.getContents() instanceof TranslatableContents modeTranslation)) {
            throw new AssertionError("Predator mode must use its actual native translation key");
        }
        language.addProperty(modeTranslation.getKey(), RENAMED_MODE);
        String namespace = skill.getRegistryName().getNamespace();
        // The lang file goes under the skill's own registry namespace, where the name key is
        // looked up.
        Path languages = directory(pack.resolve("assets").resolve(namespace).resolve("lang"));
        write(languages.resolve("zh_cn.json"), language.toString());
        packId = "file/" + folder;
        PackRepository repository = client.getResourcePackRepository();
        // The repository is rescanned so the new folder is visible before it is selected. If the
        // pack is not found, the check throws before any selection changes.
        repository.reload();
        check(repository.isAvailable(packId),
            "real test resource pack discovered by native PackRepository");
        List<String> selected = new ArrayList<>(oldSelected);
        selected.add(packId);
        repository.setSelected(selected);
        // The options list is rebuilt from the captured copy plus the pack, so the saved options
        // match the live selection.
        client.options.resourcePacks = new ArrayList<>(oldOptionPacks);
        client.options.resourcePacks.add(packId);
        reloading = client.reloadResourcePacks();
    }

    /**
     * Puts back the captured pack selection, option lists and language, and undoes the publication
     * window changes if they were applied. It saves the options and starts a reload that the
     * caller must wait for.
     */
    private static void restoreOptions(Minecraft client) {
        client.getResourcePackRepository().setSelected(oldSelected);
        client.options.resourcePacks = new ArrayList<>(oldOptionPacks);
        client.options.incompatibleResourcePacks = new ArrayList<>(oldIncompatible);
        client.getLanguageManager().setSelected(oldLanguage);
        client.options.languageCode = oldOptionLanguage;
        if (publicationWindowChanged) {
            client.options.guiScale().set(oldGuiScale);
            // The windowed size is restored first, and fullscreen is toggled back only if the
            // window was fullscreen at capture time.
            client.getWindow().setWindowed(oldWindowWidth, oldWindowHeight);
            if (oldFullscreen) {
                client.getWindow().toggleFullScreen();
            }
            client.options.fullscreen().set(oldFullscreenOption);
            client.resizeDisplay();
            publicationWindowChanged = false;
        }
        client.options.save();
        reloading = client.reloadResourcePacks();
    }

    /**
     * Removes the rename pack by returning to the original selection, then switches to en_us and a
     * 1280x720 window with GUI scale 2. The flag is set before the window changes so
     * restoreOptions undoes them even if a later step fails.
     */
    private static void preparePublication(Minecraft client) {
        client.getResourcePackRepository().setSelected(oldSelected);
        client.options.resourcePacks = new ArrayList<>(oldOptionPacks);
        client.options.incompatibleResourcePacks = new ArrayList<>(oldIncompatible);
        client.getLanguageManager().setSelected("en_us");
        client.options.languageCode = "en_us";
        publicationWindowChanged = true;
        client.options.guiScale().set(2);
        client.options.fullscreen().set(false);
        client.getWindow().setWindowed(1280, 720);
        client.resizeDisplay();
        client.getToasts().clear();
        client.options.save();
        reloading = client.reloadResourcePacks();
    }

    /**
     * Clears both filters so the full skill list shows, finds Predator's index in the filtered
     * rows, and clicks that row. Focus is then cleared so the search box shows no cursor in the
     * image.
     */
    private static void selectFullCatalog(FrameworkControlScreen panel, CatalogEntry row)
        throws Exception {
        tab(panel, "skill");
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue("");
        List<CatalogEntry> rows = filtered(panel);
        int index = 0;
        // The loop is bounded, and the check that follows turns a missing row into a failure
        // instead of an index error.
        while (index < rows.size() && !rows.get(index).key().equals(row.key())) {
            index++;
        }
        check(index < rows.size(), "Predator is present in the full unfiltered skill catalogue");
        check(UiSmokeClicks.catalogRow(panel, index)
                && row.key().equals(member(panel, "selectedKey")),
            "full-catalogue native row click selects Predator");
        panel.setFocused(null);
    }

    /**
     * Runs every publication precondition: English language, rename pack removed, local read-only
     * mode, disabled edit buttons with showSkills off, no ep_bonus fields, empty filters showing
     * every skill row with Predator selected, and a translated footer.
     */
    private static void verifyPublication(Minecraft client, FrameworkControlScreen panel)
        throws Exception {
        PanelSnapshot snapshot = FrameworkControlClient.snapshot();
        check(client.getLanguageManager().getSelected().equals("en_us")
                && client.options.languageCode.equals("en_us"),
            "publication language is actual en_us");
        check(!client.getResourcePackRepository().getSelectedIds().contains(packId)
                && !ClientCatalogNames.name(predator).getString().equals(RENAMED),
            "publication uses native English name after removing the rename pack");
        check(FrameworkControlClient.isLocalBrowse() && !FrameworkControlNetwork.available()
                && !snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
            "publication remains local read-only without server rules");
        check(!button(panel, "save").active && !button(panel, "reset").active
                && !(boolean) member(panel, "showSkills"),
            "publication modification buttons are disabled and framework values are shown");
        check(snapshot.catalog().stream().flatMap(row -> row.fields().stream())
                .noneMatch(field -> field.key().equals("ep_bonus")),
            "publication local catalogue contains no server monster EP extras");
        check(editBox(panel, "search").getValue().isEmpty()
                && editBox(panel, "source").getValue().isEmpty()
                && filtered(panel).size() == snapshot.catalog().stream()
                .filter(row -> row.kind().equals("skill")).count()
                && predator.key().equals(member(panel, "selectedKey")),
            "publication shows the complete skill catalogue and selected Predator");
        // A missing translation would render the key itself, so equality with the key means there
        // is no translation.
        check(!Component.translatable("tensura_framework_control.local_browse").getString()
                .equals("tensura_framework_control.local_browse"),
            "publication has the translated local-browsing footer");
    }

    /**
     * A reload counts as finished only when its future is done and the loading overlay has closed.
     * join rethrows a failed reload, which then goes to fail.
     */
    private static boolean reloadFinished(Minecraft client) {
        if (reloading != null && reloading.isDone() && client.getOverlay() == null) {
            reloading.join();
            return true;
        }
        return false;
    }

    /**
     * Checks each of the five native modes of the row's skill: the panel labels for the cooldown,
     * energy and cast-context fields, and the mode-name search alias, must all use the translated
     * native mode name. It also checks that labelling does not change any field value.
     */
    static void verifyNativeModeLabels(FrameworkControlScreen panel, CatalogEntry row)
        throws Exception {
        ManasSkill nativeSkill = SkillAPI.getSkillRegistry()
            .get(ResourceLocation.parse(row.id()));
        if (!(nativeSkill instanceof TensuraSkill tensura)) {
            throw new AssertionError("Mode test needs a real Tensura skill");
        }
        ManasSkillInstance detached = nativeSkill.createDefaultInstance();
        check(detached.getModes() == 5, "actual Predator definition provides five modes");
        // fieldText is private, so it is invoked by reflection to get the exact text the panel
        // renders for a field.
        Method labelMethod = FrameworkControlScreen.class
            .getDeclaredMethod("fieldText", CatalogEntry.Field.class);
        labelMethod.setAccessible(true);
        // Field values are recorded first so the final check can prove the label queries did not
        // change them.
        Map<String, String> valuesBefore = new LinkedHashMap<>();
        row.fields().forEach(field -> valuesBefore.put(field.key(), field.value()));
        for (int index = 0; index < detached.getModes(); index++) {
            Component nativeName = tensura.getModeName(detached, index);
            String expected = nativeName.getString();
            // The mode name must be a translation key that the current language actually defines.
            // Otherwise getString would return the raw key and the match below would mean nothing.
            check(nativeName.getContents() instanceof TranslatableContents translation
                && Language.getInstance().has(translation.getKey()),
                "native mode has a real current-language translation");
            check(ClientCatalogLabels.modeName(row, index).getString().equals(expected),
                "mode label matches actual framework name: " + expected);
            // Example: mode 2 uses field "cd.2", and its label must contain the mode name and not
            // "#2". A missing field makes orElseThrow fail the run.
            String key = "cd." + index;
            CatalogEntry.Field cooldown = row.fields().stream()
                .filter(field -> field.key().equals(key)).findFirst().orElseThrow();
            String rendered = (String) labelMethod.invoke(panel, cooldown);
            check(rendered.contains(expected) && !rendered.contains("#" + index),
                "actual cooldown row uses the mode name instead of its numeric index");
            for (String prefix : new String[]{"energy_aura.", "energy_magicule.",
                "energy_aura_multiplier.", "energy_magicule_multiplier."}) {
                String energyKey = prefix + index;
                CatalogEntry.Field energy = row.fields().stream()
                    .filter(field -> field.key().equals(energyKey)).findFirst().orElseThrow();
                check(((String) labelMethod.invoke(panel, energy)).contains(expected),
                    "energy field uses its actual native mode name");
            }
            // A synthetic cd_context field checks the cast-context label path for this mode.
            CatalogEntry.Field context = new CatalogEntry.Field("cd_context." + index,
                "tensura_framework_control.field.cd_context", "fixture", "", false, 0,
                0, false);
            check(ClientCatalogLabels.fieldLabel(row, context).getString().contains(expected),
                "cast-context label uses the same native mode");
            check(CatalogSearch.matches(expected, "", ClientCatalogNames.name(row).getString(),
                    ClientCatalogLabels.searchAliases(row), row.id(), row.source(),
                    row.category()),
                "translated mode alias finds the parent skill");
        }
        check(row.fields().stream().allMatch(field -> Objects.equals(
                valuesBefore.get(field.key()), field.value())),
            "naming queries preserve actual field IDs and numeric values");
    }

    /**
     * Returns the first catalogue row with the given kind and id, or fails with an AssertionError
     * naming it.
     */
    private static CatalogEntry find(PanelSnapshot snapshot, String kind, String id) {
        return snapshot.catalog().stream().filter(row -> row.kind().equals(kind)
                && row.id().equals(id)).findFirst()
            .orElseThrow(() -> new AssertionError("Missing real local " + kind + ":" + id));
    }

    /**
     * Opens the row's tab and checks that both an ID search and a display-name search list the
     * row. It then clicks the row by its index in the filtered list and confirms selection and
     * disabled edit buttons.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        tab(panel, row.kind());
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue(row.id());
        check(filtered(panel).stream().anyMatch(candidate -> candidate.key().equals(row.key())),
            "ID search finds local " + row.key());
        editBox(panel, "search").setValue(ClientCatalogNames.name(row).getString());
        check(filtered(panel).stream().anyMatch(candidate -> candidate.key().equals(row.key())),
            "current display-name search finds local " + row.key());
        List<CatalogEntry> rows = filtered(panel);
        int index = 0;
        // This loop has no bound. It relies on the display-name check above, made with the same
        // search text, having proved that the row is present.
        while (!rows.get(index).key().equals(row.key())) {
            index++;
        }
        check(UiSmokeClicks.catalogRow(panel, index)
                && row.key().equals(member(panel, "selectedKey")),
            "real catalog row click selects local " + row.key());
        check(!button(panel, "save").active && !button(panel, "reset").active,
            "modification stays disabled in " + row.kind() + " tab");
    }

    private static void tab(FrameworkControlScreen panel, String kind) throws Exception {
        check(UiSmokeClicks.tab(panel, kind), "real tab click opens " + kind);
    }

    /**
     * Uses a per-process file name, so repeated labels in one run would collide and be rejected.
     */
    private static void screenshot(Minecraft client, String label) throws Exception {
        String name = "client-only-" + label + "-" + ProcessHandle.current().pid() + ".png";
        screenshot(client, name, false);
    }

    /**
     * Takes a screenshot asynchronously and counts it as pending until the callback confirms the
     * file. A callback error is kept in SCREENSHOT_FAILURE, and PENDING is decremented in finally
     * so the waiting stages always continue.
     */
    private static void screenshot(Minecraft client, String name, boolean publication)
        throws Exception {
        Path target = screenshots.resolve(name);
        validate(target);
        // Screenshots must not already exist. Overwriting an earlier file would make the size
        // check pass without a fresh capture.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Screenshot must be a new owned file");
        }
        // PENDING is incremented before the grab, so it cannot reach zero before this screenshot's
        // callback runs.
        PENDING.incrementAndGet();
        if (publication) {
            publicationCount++;
        } else {
            screenshotCount++;
        }
        try {
            Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(),
                ignored -> {
                    try {
                        validate(target);
                        if (!Files.isRegularFile(target) || Files.size(target) == 0) {
                            throw new IllegalStateException("Missing screenshot " + target);
                        }
                    } catch (Throwable error) {
                        SCREENSHOT_FAILURE.compareAndSet(null, error);
                    } finally {
                        PENDING.decrementAndGet();
                    }
                });
        } catch (RuntimeException | Error problem) {
            PENDING.decrementAndGet();
            throw problem;
        }
    }

    /**
     * Validates before and after creation. Before creation the missing parts are skipped, so the
     * second pass checks the folders that now exist.
     */
    private static Path directory(Path path) throws Exception {
        validate(path);
        Files.createDirectories(path);
        validate(path);
        return path;
    }

    /**
     * CREATE_NEW makes the write fail rather than replace an existing file.
     */
    private static void write(Path path, String text) throws Exception {
        validate(path);
        Files.writeString(path, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /**
     * Rejects any path outside owned. It then walks up from the path to owned, and any existing
     * part that is a symbolic link or does not resolve to itself fails. Example: for
     * owned/screenshots/a.png it checks a.png if present, then screenshots, then owned.
     */
    private static void validate(Path path) throws Exception {
        path = path.toAbsolutePath().normalize();
        // owned is null before guard runs, so any I/O before then is refused.
        if (owned == null || !path.startsWith(owned)) {
            throw new IllegalStateException("Client-only I/O escaped owned directory");
        }
        for (Path current = path; current != null && current.startsWith(owned);
             current = current.getParent()) {
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                && (Files.isSymbolicLink(current)
                || !current.toRealPath().equals(current))) {
                throw new IllegalStateException("Client-only I/O must not traverse links");
            }
        }
    }

    /**
     * Reads the private static request counter by reflection. Stage 3 compares it before and after
     * an edit call.
     */
    private static long requestSerial() throws Exception {
        Field field = FrameworkControlNetwork.class.getDeclaredField("requestSerial");
        field.setAccessible(true);
        return field.getLong(null);
    }

    /**
     * Reads a private field of the panel by reflection. The name must match a declared field, or
     * NoSuchFieldException fails the run.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        Field field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    private static EditBox editBox(FrameworkControlScreen panel, String name) throws Exception {
        return (EditBox) member(panel, name);
    }

    private static Button button(FrameworkControlScreen panel, String name) throws Exception {
        return (Button) member(panel, name);
    }

    @SuppressWarnings("unchecked")
    private static List<CatalogEntry> filtered(FrameworkControlScreen panel) throws Exception {
        return (List<CatalogEntry>) member(panel, "filtered");
    }

    /**
     * Resets ticks so each stage gets its own settle count. checks and publicationWaitTicks are
     * not reset here.
     */
    private static void advance(int next) {
        stage = next;
        ticks = 0;
    }

    /**
     * Throws an AssertionError that tick turns into a failure. Each passing check is logged with
     * its description.
     */
    private static void check(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError(description);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_ONLY_CHECK_PASS {}",
            description);
    }

    /**
     * The first failure is logged, then options are restored and stage 99 waits for the reload. A
     * failure during that restore is added as suppressed, and the client stops at once. Any later
     * failure stops at once.
     */
    private static void fail(Minecraft client, Throwable problem) {
        if (failure != null) {
            stop(client);
            return;
        }
        failure = problem;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CLIENT_ONLY_FAILED stage=" + stage,
            problem);
        if (optionsCaptured) {
            try {
                restoreOptions(client);
                advance(99);
                return;
            } catch (Throwable cleanup) {
                problem.addSuppressed(cleanup);
            }
        }
        stop(client);
    }

    /**
     * done is set first so no later tick does more work. A disconnect happens only while a world
     * is loaded, and then the client shuts down.
     */
    private static void stop(Minecraft client) {
        done = true;
        if (client.level != null) {
            client.disconnect();
        }
        client.stop();
    }
}
