/*
 * Runs an opt-in, tick-driven capture of English screenshots from the live control panel and its
 * race-rule screen, then puts the client back as it was. The caller passes the panel and a tick
 * count to tick on each tick. Once tick 130 is reached, guard checks the run's directories, world
 * and panel and records the starting rules and drafts. Each later stage drives the real UI through
 * reflected fields and simulated clicks, waits RENDER_TICKS, grabs a screenshot and moves on. All
 * state is static and shared across calls, and the last stage checks that nothing on the server or
 * in the panel was changed.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

/** Opt-in English capture of publication screenshots from the live integrated-client panel. */
public final class PublicationScreenshotsSmoke {
    /**
     * Expected game directory; guard requires the saves folder to sit directly under it and puts
     * the screenshots folder there.
     */
    private static final Path TEST_COPY = ProductionClientPaths.expected();
    /**
     * Ticks a stage waits before the next one runs, so the UI can draw the new view before
     * capture; advance at tick 200 sets readyTick to 230.
     */
    private static final int RENDER_TICKS = 30;
    /**
     * Screenshot saves not yet finished; screenshot increments it before the grab, and the
     * callback or a synchronous failure decrements it, so stage 9 waits for zero.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * First failure reported by a save callback; the next call to tick rethrows it.
     */
    private static final AtomicReference<Throwable> SAVE_FAILURE = new AtomicReference<>();
    /**
     * Screenshot targets in capture order; stage 9 requires each to be a non-empty regular file.
     */
    private static final List<Path> IMAGES = new ArrayList<>();
    /**
     * stage is the current step 0–9, readyTick the earliest tick it may run, startedTick the guard
     * tick for the timeout, and oldGuiScale the scale saved in stage 0.
     */
    private static int stage, readyTick, startedTick, oldGuiScale;
    /**
     * guarded is set once guard passes, done ends all work, and restoring stops the failure path
     * from restoring the language a second time.
     */
    private static boolean guarded, done, restoring;
    /**
     * worldPath is recorded by guard and checked on every tick; screenshotsPath is the folder
     * every target must sit in directly.
     */
    private static Path worldPath, screenshotsPath;
    private static String oldLanguage, oldOptionLanguage;
    /**
     * Future of the latest resource reload, polled by reloadFinished.
     */
    private static CompletableFuture<Void> reload;
    /**
     * Baseline from guard that stage 9 compares against.
     */
    private static Rules initialRules;
    private static Map<PanelEditSession.Target, String> initialDrafts;
    /**
     * Sample catalogue entries chosen in stage 1 and reused by later stages and the final log
     * line.
     */
    private static CatalogEntry predator, slime, direwolf, monster, human;
    /**
     * Panel accepted by guard; tick fails for any other panel instance.
     */
    private static FrameworkControlScreen parent;

    private PublicationScreenshotsSmoke() {}

    /**
     * Stays null until guard has passed.
     */
    public static FrameworkControlScreen parentPanel() { return parent; }

    /**
     * Returns true when there is nothing left to do: the property is off, the run is done, or
     * stage 9 has finished. Returns false while waiting or while moving to a later stage, and
     * throws on any failed check.
     */
    public static boolean tick(Minecraft client, FrameworkControlScreen panel, int tick) throws Exception {
        // With the property unset the method returns at once and no state is touched.
        if (!Boolean.getBoolean("tensura_framework_control.publication.screenshots")) return true;
        if (done) return true;
        // Nothing happens before tick 130, so the panel has time to open first.
        if (tick < 130) return false;
        // guard runs only once; if it throws, guarded stays false and the next call tries again.
        if (!guarded) guard(client, panel, tick);
        try {
            verifyWorld(client);
            // A race-rule screen opened from this panel also counts as valid, which stage 8 needs.
            boolean child = client.screen instanceof RaceSkillConfigScreen rules && rules.parentPanel() == panel;
            if (panel != parent || (client.screen != panel && !child) || client.level == null || client.player == null)
                throw new IllegalStateException("Publication capture requires its live owned parent or race-rule panel");
            // The run fails if more than 3000 ticks pass after guard succeeded.
            if (tick - startedTick > 3000) throw new IllegalStateException("Publication screenshot timeout at stage " + stage);
            if (SAVE_FAILURE.get() != null) throw new IllegalStateException("Publication screenshot was not saved", SAVE_FAILURE.get());
            // Toasts are cleared on every tick so none stay on screen for a capture.
            client.getToasts().clear();
            // Stage 0 runs at once; every later stage waits until readyTick.
            if (stage != 0 && tick < readyTick) return false;
            switch (stage) {
                case 0 -> {
                    // Saves both language settings and the GUI scale before changing them, for
                    // restoreLanguage and stage 9.
                    oldLanguage = client.getLanguageManager().getSelected();
                    oldOptionLanguage = client.options.languageCode;
                    oldGuiScale = client.options.guiScale().get();
                    logGuiScale(client, "captured");
                    // Capture at a fixed GUI scale of two.
                    client.options.guiScale().set(2);
                    // Applies the new scale to the window right away.
                    client.resizeDisplay();
                    logGuiScale(client, "capture-scale");
                    client.getLanguageManager().setSelected("en_us");
                    client.options.languageCode = "en_us";
                    // A resource reload is needed for the new language strings to load; stage 1
                    // waits until it completes.
                    reload = client.reloadResourcePacks();
                    advance(1, tick);
                    return false;
                }
                case 1 -> {
                    // Waits until the reload future is done and no loading overlay remains.
                    if (!reloadFinished(client)) return false;
                    // Confirms English is in use by checking two translated tab labels, not just
                    // the selected code.
                    check(Component.translatable("tensura_framework_control.tab.skill").getString().equals("Skills")
                            && Component.translatable("tensura_framework_control.tab.race").getString().equals("Races"),
                            "native English resource language is actually active");
                    // find throws an AssertionError if an expected entry is missing from the
                    // panel's current snapshot.
                    PanelSnapshot snapshot = snapshot(panel);
                    predator = find(snapshot, "skill", "tensura:predator");
                    slime = find(snapshot, "race", "tensura:slime");
                    direwolf = find(snapshot, "mob", "tensura:direwolf");
                    human = find(snapshot, "race", "tensura:human");
                    // Slime must have related skills because stage 3 opens its related view, and
                    // openRelated fails for an entry with none.
                    check(!slime.relatedSkills().isEmpty(), "real Slime race has enumerable related skills");
                    // Use the Direwolf when it has related skills; otherwise pick the
                    // Tensura mob with the most related skills, then any mob that has some.
                    monster = !direwolf.relatedSkills().isEmpty() ? direwolf : snapshot.catalog().stream()
                            .filter(row -> row.kind().equals("mob") && row.source().equals("tensura") && !row.relatedSkills().isEmpty())
                            .sorted(Comparator.comparingInt((CatalogEntry row) -> row.relatedSkills().size())
                                    .reversed().thenComparing(CatalogEntry::key))
                            .findFirst().orElseGet(() -> snapshot.catalog().stream()
                                    .filter(row -> row.kind().equals("mob") && !row.relatedSkills().isEmpty())
                                    .findFirst().orElseThrow(() -> new AssertionError("No real monster declaration sample for publication")));
                    // When Tensura mobs tie on related-skill count, the smaller key wins.
                    // showSkillCatalog then clicks Predator again inside a source-only filter.
                    select(panel, predator);
                    showSkillCatalog(panel, predator);
                    advance(2, tick);
                    return false;
                }
                // From here each stage captures the view set up by the stage before it and then
                // sets up the next view.
                case 2 -> { screenshot(client, "01-skill-catalog-and-values"); select(panel, slime); advance(3, tick); return false; }
                case 3 -> { screenshot(client, "02-slime-race-appearance"); openRelated(panel, slime); advance(4, tick); return false; }
                case 4 -> { screenshot(client, "03-race-related-skills"); select(panel, direwolf); advance(5, tick); return false; }
                // monster may be the Direwolf itself; select closes any related view that is open
                // before the new one is opened.
                case 5 -> { screenshot(client, "04-direwolf-model-and-ep"); select(panel, monster); openRelated(panel, monster); advance(6, tick); return false; }
                case 6 -> { screenshot(client, "05-monster-related-skills"); select(panel, human); advance(7, tick); return false; }
                case 7 -> {
                    screenshot(client, "06-human-player-appearance");
                    // The real button is pressed, so its visible and active state is also tested.
                    Button rules = button(panel, "raceSkills");
                    check(rules.visible && rules.active, "actual Human race-rule entry button is available");
                    rules.onPress();
                    // The screen that opens must belong to this panel and must be for the Human
                    // race key.
                    check(client.screen instanceof RaceSkillConfigScreen config && config.parentPanel() == panel
                            && config.raceKey().equals(human.key()), "actual button opens the Human race skill configuration");
                    advance(8, tick);
                    return false;
                }
                case 8 -> {
                    // Fails if the screen changed during the wait after stage 7.
                    if (!(client.screen instanceof RaceSkillConfigScreen config))
                        throw new IllegalStateException("Expected actual Human race-rule screen");
                    // Reads private fields by reflection: the screen's rules must equal the
                    // baseline, and it must have no pending submission.
                    check(((PanelSnapshot) member(config, "snapshot")).rules().equals(initialRules)
                            && member(config, "pending") == null, "publication race-rule view has no submitted change");
                    @SuppressWarnings("unchecked") List<CatalogEntry> choices =
                            (List<CatalogEntry>) member(config, "filtered");
                    // The picker's filtered list must contain as many rows as the catalogue has
                    // skill entries, which means no filter has dropped any.
                    check(choices.size() == snapshot(panel).catalog().stream()
                            .filter(row -> row.kind().equals("skill")).count(),
                            "publication skill picker shows the complete actual skill registry");
                    check(((Button) member(config, "include")).active,
                            "administrator can configure future intrinsic grants in the real UI");
                    screenshot(client, "08-human-skill-rules");
                    ((Button) member(config, "back")).onPress();
                    // Back must return to the same panel instance, which the checks in stage 9
                    // rely on.
                    check(client.screen == panel, "race-rule back action restores the exact parent instance");
                    // Starts the language reload here, so stage 9 only waits for it.
                    restoreLanguage(client);
                    advance(9, tick);
                    return false;
                }
                case 9 -> {
                    // Waits for the reload and for every screenshot callback.
                    if (!reloadFinished(client) || PENDING.get() != 0) return false;
                    logGuiScale(client, "after-language-reload");
                    // Sets the saved scale again after the reload and saves the options.
                    client.options.guiScale().set(oldGuiScale);
                    client.resizeDisplay();
                    client.options.save();
                    logGuiScale(client, "final-native-restore");
                    // Each recorded target must now be a regular file with a size above zero.
                    for (Path image : IMAGES)
                        check(Files.isRegularFile(image) && Files.size(image) > 0,
                                "original screenshot exists: " + image.getFileName());
                    check(client.getLanguageManager().getSelected().equals(oldLanguage)
                            && client.options.languageCode.equals(oldOptionLanguage), "original language options are restored");
                    check(client.options.guiScale().get() == oldGuiScale,
                            "original GUI scale is restored");
                    // Rules must equal the baseline in the panel snapshot, the client snapshot and
                    // the server's rules alike.
                    check(snapshot(panel).rules().equals(initialRules)
                            && FrameworkControlClient.snapshot().rules().equals(initialRules)
                            && FrameworkControl.rules().equals(initialRules), "capture did not alter server rules or their revision");
                    // Compares the drafts with the copy taken in guard and requires no pending
                    // edit.
                    check(drafts(panel).equals(initialDrafts)
                            && ((PanelEditSession) member(panel, "editing")).pending() == null,
                            "capture did not type drafts or submit any edit");
                    // Leaves the panel on the mob tab with empty filters and the related view
                    // closed.
                    if ((Boolean) member(panel, "showSkills")) button(panel, "related").onPress();
                    tab(panel, "mob");
                    editBox(panel, "search").setValue("");
                    editBox(panel, "source").setValue("");
                    done = true;
                    // Width and height come from the main render target the screenshots were taken
                    // from.
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_PASS screenshots={} skill={} race={} mob={} related_mob={} dimensions={}x{} pid={} at={}",
                            IMAGES.size(), predator.key(), slime.key(), direwolf.key(), monster.key(),
                            client.getMainRenderTarget().width, client.getMainRenderTarget().height,
                            ProcessHandle.current().pid(), Instant.now());
                }
                // Only reached if stage holds a value outside 0–9.
                default -> throw new IllegalStateException("Unknown publication screenshot stage " + stage);
            }
            // Only stage 9 gets here; every other case has already returned false.
            return true;
        } catch (Exception | Error failure) {
            // Logs the failure and restores the language once, if stage 0 saved it and no restore
            // has begun; a cleanup exception is attached as suppressed and the original failure is
            // rethrown.
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_FAILED stage=" + stage, failure);
            if (oldLanguage != null && !restoring) {
                try { restoreLanguage(client); }
                catch (RuntimeException cleanup) { failure.addSuppressed(cleanup); }
            }
            throw failure;
        }
    }

    /**
     * Runs only under the pack smoke property. It checks the game directory, the saves and world
     * paths and the screenshots folder, then records the baseline rules and drafts.
     */
    private static void guard(Minecraft client, FrameworkControlScreen panel, int tick) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.client.pack.smoke"))
            throw new IllegalStateException("Publication capture requires the opt-in pack smoke harness");
        Path actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(actual);
        Path saves = client.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        // toRealPath resolves links and throws if the folder does not exist, so equality with the
        // normalized path means the saves folder exists with no link in its path.
        if (!saves.equals(TEST_COPY.resolve("saves")) || !saves.toRealPath().equals(saves))
            throw new IllegalStateException("Publication capture requires owned regular saves");
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null)
            throw new IllegalStateException("Publication capture requires its actual integrated server");
        worldPath = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // The world must be a direct child of saves, have no links in its path, and be named
        // framework-control-pack- followed by eight digits, six digits and this process id; with
        // pid 4321 the name must end in -4321.
        if (worldPath.getParent().equals(saves) && worldPath.toRealPath().equals(worldPath)
                && worldPath.getFileName().toString().matches("framework-control-pack-\\d{8}-\\d{6}-" + ProcessHandle.current().pid())) {
            screenshotsPath = TEST_COPY.resolve("screenshots");
            // Checked without following links before createDirectories, so an existing link is
            // refused before anything is created through it.
            if (Files.exists(screenshotsPath, LinkOption.NOFOLLOW_LINKS) && !screenshotsPath.toRealPath().equals(screenshotsPath))
                throw new IllegalStateException("Publication screenshots must not traverse links");
            Files.createDirectories(screenshotsPath);
            // Checked again after creation, in case the path resolves somewhere else.
            if (!screenshotsPath.toRealPath().equals(screenshotsPath))
                throw new IllegalStateException("Publication screenshots must remain owned");
            PanelSnapshot snapshot = snapshot(panel);
            // The panel needs an editable snapshot and no pending edit before capture starts.
            check(snapshot != null && snapshot.canEdit() && ((PanelEditSession) member(panel, "editing")).pending() == null,
                    "publication panel has a real host snapshot and no pending edit");
            initialRules = snapshot.rules();
            // Copied so that later changes to the live map do not change the baseline.
            initialDrafts = new HashMap<>(drafts(panel));
            startedTick = tick;
            guarded = true;
            parent = panel;
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOTS_GUARD world={} pid={}", worldPath, ProcessHandle.current().pid());
        } else throw new IllegalStateException("Publication capture requires this process's newly owned world");
    }

    /**
     * Fails if the integrated server is gone or now serves a different world root than the one
     * guard recorded.
     */
    private static void verifyWorld(Minecraft client) {
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(worldPath))
            throw new IllegalStateException("Publication capture left its owned integrated world");
    }
    /**
     * Sets restoring first, so the failure path in tick never restores twice. It then restores the
     * language and GUI scale, saves the options and starts a reload.
     */
    private static void restoreLanguage(Minecraft client) {
        restoring = true;
        client.getLanguageManager().setSelected(oldLanguage);
        client.options.languageCode = oldOptionLanguage;
        logGuiScale(client, "restore-before-reload");
        client.options.guiScale().set(oldGuiScale);
        client.resizeDisplay();
        logGuiScale(client, "restore-native-set");
        client.options.save();
        reload = client.reloadResourcePacks();
    }
    /**
     * Logs the saved and current settings, calculateScale(0, …) for scale option 0, the effective
     * scale and the window size.
     */
    private static void logGuiScale(Minecraft client, String phase) {
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_GUI_SCALE phase={} original={} current={} native_max={} effective={} width={} height={}",
                phase, oldGuiScale, client.options.guiScale().get(),
                client.getWindow().calculateScale(0, client.isEnforceUnicode()), client.getWindow().getGuiScale(),
                client.getWindow().getWidth(), client.getWindow().getHeight());
    }
    /**
     * join rethrows a failed reload as a CompletionException, which tick then treats as a failure.
     */
    private static boolean reloadFinished(Minecraft client) {
        if (reload == null || !reload.isDone() || client.getOverlay() != null) return false;
        reload.join();
        return true;
    }
    /**
     * Also pushes readyTick RENDER_TICKS ahead, so the next stage waits for the view to render.
     */
    private static void advance(int next, int tick) { stage = next; readyTick = tick + RENDER_TICKS; }
    /**
     * Takes the first row whose kind and id both match; AssertionError is an Error, so tick's
     * catch still handles it.
     */
    private static CatalogEntry find(PanelSnapshot snapshot, String kind, String id) {
        return snapshot.catalog().stream().filter(row -> row.kind().equals(kind) && row.id().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("Missing real publication entry " + kind + ":" + id));
    }
    /**
     * Closes the related view, switches tab, clears the source filter and searches by English
     * display name, then clicks the row where the entry appears.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        if ((Boolean) member(panel, "showSkills")) button(panel, "related").onPress();
        tab(panel, row.kind());
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue(ClientCatalogNames.name(row).getString());
        List<CatalogEntry> matches = filtered(panel);
        int index = -1;
        // Uses the first row whose key matches, since the same display name may appear on more
        // than one row.
        for (int current = 0; current < matches.size(); current++) if (matches.get(current).key().equals(row.key())) { index = current; break; }
        check(index >= 0, "native English display-name search finds " + row.key());
        // Click the row at the position the display-name search produced.
        check(UiSmokeClicks.catalogRow(panel, index) && row.key().equals(member(panel, "selectedKey")),
                "real row click selects publication entry " + row.key());
        // Clears the focus left by typing into the search box.
        panel.setFocused(null);
    }
    private static void tab(FrameworkControlScreen panel, String kind) throws Exception {
        // Clicks only when the current tab differs from the one wanted.
        if (member(panel, "kind").equals(kind)) return;
        check(UiSmokeClicks.tab(panel, kind), "real publication tab opens " + kind);
    }
    private static void showSkillCatalog(FrameworkControlScreen panel, CatalogEntry selected) throws Exception {
        // Filter the catalogue by source only, then click the selected row so the
        // image shows it among the other registered skills.
        editBox(panel, "search").setValue("");
        editBox(panel, "source").setValue("tensura");
        List<CatalogEntry> matches = filtered(panel);
        int index = -1;
        for (int current = 0; current < matches.size(); current++)
            if (matches.get(current).key().equals(selected.key())) { index = current; break; }
        // Needs more than five rows so Predator is captured among other skills.
        check(index >= 0 && matches.size() > 5,
                "native skill catalog shows several registered skills around Predator");
        check(UiSmokeClicks.catalogRow(panel, index) && selected.key().equals(member(panel, "selectedKey")),
                "real catalog page retains visible Predator selection");
        panel.setFocused(null);
    }
    /**
     * Opens the related-skills view for the selected row and checks that it is read-only.
     */
    private static void openRelated(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        Button related = button(panel, "related");
        check(related.visible && related.active && !row.relatedSkills().isEmpty(),
                "real related-skills control is available for " + row.key());
        related.onPress();
        // Read-only means the related view is shown and the value editor is hidden.
        check((Boolean) member(panel, "showSkills") && !editBox(panel, "value").visible,
                "publication relationship page contains read-only declarations");
        panel.setFocused(null);
    }
    /**
     * For label "01-skill-catalog-and-values" and pid 4321 the name is
     * cf-english-01-skill-catalog-and-values-4321.png. The target must sit directly in the
     * screenshots folder and must not already exist.
     */
    private static void screenshot(Minecraft client, String label) throws Exception {
        String name = "cf-english-" + label + "-" + ProcessHandle.current().pid() + ".png";
        Path target = screenshotsPath.resolve(name).normalize();
        if (!target.getParent().equals(screenshotsPath) || !screenshotsPath.toRealPath().equals(screenshotsPath)
                || Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IllegalStateException("Publication image must be a fresh owned PNG");
        // Captures only with English selected and no overlay drawn.
        check(client.getLanguageManager().getSelected().equals("en_us") && client.getOverlay() == null,
                "native English panel is visible at capture");
        client.getToasts().clear();
        IMAGES.add(target);
        // Incremented before the grab, so stage 9 cannot see zero while this save is still
        // running.
        PENDING.incrementAndGet();
        try {
            // The callback checks the expected target under screenshotsPath and records any
            // problem in SAVE_FAILURE instead of throwing into the save code.
            Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), ignored -> {
                try {
                    if (!Files.isRegularFile(target) || Files.size(target) == 0L)
                        throw new IllegalStateException("Native screenshot save failed: " + target);
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_SCREENSHOT {}", target);
                } catch (Exception failure) { SAVE_FAILURE.compareAndSet(null, failure); }
                finally {
                    // Runs on success and on failure, so PENDING always drops back.
                    PENDING.decrementAndGet();
                }
            });
        } catch (RuntimeException | Error failure) { PENDING.decrementAndGet(); throw failure; }
    }
    /**
     * These helpers read the panel's private fields by name; a renamed field makes them throw
     * NoSuchFieldException.
     */
    private static PanelSnapshot snapshot(FrameworkControlScreen panel) throws Exception { return (PanelSnapshot) member(panel, "snapshot"); }
    private static EditBox editBox(FrameworkControlScreen panel, String name) throws Exception { return (EditBox) member(panel, name); }
    private static Button button(FrameworkControlScreen panel, String name) throws Exception { return (Button) member(panel, name); }
    @SuppressWarnings("unchecked") private static List<CatalogEntry> filtered(FrameworkControlScreen panel) throws Exception { return (List<CatalogEntry>) member(panel, "filtered"); }
    @SuppressWarnings("unchecked") private static Map<PanelEditSession.Target, String> drafts(FrameworkControlScreen panel) throws Exception {
        // drafts is a private field of the panel's editing session, so it is read from that
        // object, not from the panel.
        Field field = PanelEditSession.class.getDeclaredField("drafts"); field.setAccessible(true);
        return (Map<PanelEditSession.Target, String>) field.get(member(panel, "editing"));
    }
    /**
     * getDeclaredField searches only the owner's own class, not its superclasses.
     */
    private static Object member(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(owner);
    }
    /**
     * A failed check throws AssertionError, which tick's catch handles as an Error; a passed check
     * is logged.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PUBLICATION_CHECK_PASS {}", description);
    }
}
