/*
 * Runs an end-to-end check of the shared skill-list editing screen against a live dedicated-server
 * connection, advancing one stage per call to tick. Each stage either presses a real widget on the
 * open screen and records the pending request it created, or waits until that request is
 * acknowledged and the authoritative snapshot reaches the expected revision, then checks the exact
 * lists. Stages 0–6 edit and reset the Human race's lists across a respawn; stages 7–13 repeat the
 * edits on a zombie entry. Server save acknowledgements and snapshots reach the open screen
 * through actualSaved and actualSnapshot, which share the static state with tick. Private screen
 * fields are read and written through reflection.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Drives the shared actual skill menu for races and monsters. Only flag-guarded clients can enable it. */
public final class RaceSkillUiSmoke {
    /**
     * Root path that guard compares the game directory against; only its fabric/run/client and
     * neoforge/run/client subfolders pass, and each must resolve to itself with no links.
     */
    private static final Path REPOSITORY = Path.of("D:/github/tensura-framework-control").toAbsolutePath().normalize();
    /**
     * HUMAN and MOB are full catalog keys with their kind prefix; INTRINSIC and LEARNABLE are bare
     * skill IDs, which choose looks up as "skill:" plus the ID.
     */
    private static final String HUMAN = "race:tensura:human";
    private static final String MOB = "mob:minecraft:zombie";
    private static final String INTRINSIC = "tensura:great_sage";
    private static final String LEARNABLE = "tensura:magic_sense";
    /**
     * Index of the current case in tick's switch, from 0 to 13; set only by advance.
     */
    private static int stage;
    /**
     * Calls to tick since the last advance, counted even when a call returns early, so each stage,
     * including its waits, fails after 200 calls.
     */
    private static int ticks;
    /**
     * System.nanoTime() value taken when guard passes; the whole run fails once 240 seconds have
     * elapsed since then.
     */
    private static long started;
    /**
     * Rule revision seen at stage 0. Each acknowledged save must raise it by exactly one, so the
     * n-th save is checked against initialRevision + n (for example, the monster reset is the
     * sixth save, checked against + 6).
     */
    private static long initialRevision;
    /**
     * Request ID read from the screen's pending object by awaitActualSave; -1 until the first
     * button press.
     */
    private static long awaitedRequest = -1L;
    /**
     * Request and revision from the last actualSaved call whose request matched awaitedRequest;
     * awaitActualSave resets both to -1 so an older acknowledgement cannot satisfy a new wait.
     */
    private static long acknowledgedRequest = -1L;
    private static long acknowledgedRevision = -1L;
    /**
     * Last screen name logged in stage 4, so the wait log is written only when the screen changes
     * or every 40 ticks.
     */
    private static String stage4Screen;
    /**
     * guarded is set once guard passes and done after the final check; receiving needs guarded
     * true and done false, so events arriving before or after the run are dropped.
     */
    private static boolean guarded;
    private static boolean done;
    /**
     * Limits stage 4 to a single reopening of the main panel; later calls only wait for the
     * catalog screen to appear.
     */
    private static boolean reopened;
    /**
     * Completed by the capture callback; tick rethrows an exceptional completion, and
     * screenshotReady holds back stages 6 and 13 until it completes normally.
     */
    private static CompletableFuture<Path> screenshotCompletion;
    /**
     * Normalized absolute game directory, validated by guard and used as the base for screenshot
     * paths.
     */
    private static Path owned;
    /**
     * Target PNG for the next capture: guard sets the race file name and stage 12 replaces it with
     * the monster file name, both tagged with the process ID.
     */
    private static Path screenshot;
    /**
     * Catalog screen that skill entries are opened from; openEntry requires it to be the current
     * screen.
     */
    private static FrameworkControlScreen parent;
    /**
     * Skill-list screen currently under test; openEntry replaces it, and stage 4 may adopt the
     * screen found after respawn.
     */
    private static RaceSkillConfigScreen config;
    /**
     * Copy of the catalog's numeric drafts taken at stage 0; stages 6 and 13 compare against it to
     * show that list edits left every draft unchanged.
     */
    private static Map<PanelEditSession.Target, String> initialDrafts;

    /**
     * Holds only static state and methods, so no instances are created.
     */
    private RaceSkillUiSmoke() {
    }

    /**
     * Passes a save acknowledgement to the open skill screen, then records it as the awaited
     * acknowledgement only when the request ID matches and the revision is not negative. A
     * negative revision still reaches the screen but never satisfies acknowledged.
     */
    public static void actualSaved(long request, long revision) {
        if (!receiving()) {
            return;
        }
        // Read before forwarding, so the log shows whether this acknowledgement cleared the
        // screen's pending request.
        boolean before = pendingForLog();
        config.saved(request, revision);
        if (request == awaitedRequest && revision >= 0L) {
            acknowledgedRequest = request;
            acknowledgedRevision = revision;
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_ACTUAL_SAVED request={} revision={} awaited={} matched={} retained_pending_before={} retained_pending_after={} screen={}",
                request, revision, awaitedRequest, request == awaitedRequest, before, pendingForLog(),
                screenName(Minecraft.getInstance()));
    }

    /**
     * Passes a new authoritative snapshot to the open skill screen and logs whether its pending
     * request survived the update.
     */
    public static void actualSnapshot(PanelSnapshot incoming) {
        if (!receiving()) {
            return;
        }
        boolean before = pendingForLog();
        config.update(incoming);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_ACTUAL_SNAPSHOT revision={} retained_pending_before={} retained_pending_after={} screen={}",
                incoming.rules().revision(), before, pendingForLog(), screenName(Minecraft.getInstance()));
    }

    /**
     * Events are forwarded only while the link flag is set, the guard has passed, the run has not
     * finished and a skill screen has been opened; otherwise they are dropped.
     */
    private static boolean receiving() {
        return Boolean.getBoolean("tensura_framework_control.client.link.smoke") && guarded && !done && config != null;
    }

    /**
     * Reflection failures are wrapped in an unchecked exception so the event methods, which
     * declare no checked exceptions, can call this.
     */
    private static boolean pendingForLog() {
        try {
            return member(config, "pending") != null;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot inspect the owned race UI pending request", failure);
        }
    }

    private static String screenName(Minecraft client) {
        return client.screen == null ? "none" : client.screen.getClass().getSimpleName();
    }

    /**
     * Must run right after a button press: it throws if the press left no pending request, takes
     * that request's ID as the one to wait for, and clears any earlier acknowledgement.
     */
    private static void awaitActualSave() throws Exception {
        Object pending = member(config, "pending");
        if (pending == null) {
            throw new IllegalStateException("Actual native button did not create a pending request");
        }
        awaitedRequest = (Long) member(pending, "request");
        acknowledgedRevision = -1L;
        acknowledgedRequest = -1L;
    }

    /**
     * Needs both the matching request and the exact revision; for example, after the second save
     * acknowledged(initialRevision + 2) is true only once actualSaved delivered that request with
     * that revision.
     */
    private static boolean acknowledged(long revision) {
        return acknowledgedRequest == awaitedRequest && acknowledgedRevision == revision;
    }

    /**
     * Returns true once every stage has passed and false when it must be called again; any failed
     * check or timeout throws. The link flag is checked on every call, even after done.
     */
    public static boolean tick(Minecraft client) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.client.link.smoke")) {
            throw new IllegalStateException("Race UI validation requires the explicit client link flag");
        }
        if (done) {
            return true;
        }
        // Runs once, on the first call; it sits outside the try, so a guard failure propagates
        // without the FAILED log line.
        if (!guarded) {
            guard(client);
        }
        try {
            // 240_000_000_000 nanoseconds is 240 seconds, measured from the moment guard passed.
            if (System.nanoTime() - started > 240_000_000_000L) {
                throw new IllegalStateException("Race UI validation exceeded 240 seconds at stage " + stage);
            }
            // A lost connection ends the run at once, because acknowledgements could no longer
            // arrive.
            if (client.screen instanceof DisconnectedScreen || client.getConnection() == null) {
                throw new IllegalStateException("Race UI validation lost its actual server connection");
            }
            // Counted before the player, level and snapshot checks, so waiting for the world or
            // the first snapshot also uses up the stage's 200-tick budget.
            if (++ticks > 200) {
                throw new IllegalStateException("Race UI stage exceeded 200 waiting ticks: " + stage);
            }
            if (client.player == null || client.level == null) {
                return false;
            }
            // join rethrows the screenshot failure, wrapped in CompletionException, so it surfaces
            // here on the game tick instead of being lost in the callback.
            if (screenshotCompletion != null && screenshotCompletion.isCompletedExceptionally()) {
                screenshotCompletion.join();
            }
            // Null until the client holds its first panel snapshot; the call simply waits until
            // then.
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            if (snapshot == null) {
                return false;
            }
            switch (stage) {
                case 0 -> {
                    // Starting from empty rules is what lets the later reset stages prove that
                    // everything was restored by checking for emptiness.
                    check(snapshot.canEdit()
                                    && snapshot.rules().entries().isEmpty()
                                    && snapshot.rules().raceSkills().isEmpty()
                                    && snapshot.rules().mobSkills().isEmpty(),
                            "race UI begins with authoritative administrator permission and empty rules");
                    initialRevision = snapshot.rules().revision();
                    // If the catalog screen is not open yet, it is requested and this stage is
                    // retried on a later call.
                    if (client.screen instanceof FrameworkControlScreen main) {
                        parent = main;
                        // Copied because drafts returns the session's live map, which later edits
                        // could change.
                        initialDrafts = new HashMap<>(drafts(parent));
                        openHuman(client);
                        choose(config, "intrinsic", INTRINSIC);
                        advance(1);
                        return false;
                    }
                    FrameworkControlClient.open();
                    return false;
                }
                case 1 -> {
                    // Gives the newly opened or retargeted screen six ticks before its Include
                    // button is read and pressed.
                    if (ticks < 6) {
                        return false;
                    }
                    check(button(config, "include").active,
                            "actual intrinsic Include button accepts the registered Great Sage");
                    button(config, "include").onPress();
                    check(member(config, "pending") != null, "intrinsic button creates a real pending server request");
                    awaitActualSave();
                    advance(2);
                    return false;
                }
                case 2 -> {
                    // The wait uses at least the expected revision, but the check below demands
                    // exactly that value, so an extra save between two stages fails instead of
                    // waiting forever.
                    if (!acknowledged(initialRevision + 1) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 1) {
                        return false;
                    }
                    RaceSkillPolicy policy = snapshot.rules().raceSkillPolicy(HUMAN);
                    check(snapshot.rules().revision() == initialRevision + 1
                                    && policy.intrinsicAdd().equals(List.of(INTRINSIC))
                                    && policy.learnableAdd().isEmpty(),
                            "intrinsic UI waits for acknowledgement and exact authoritative list snapshot");
                    choose(config, "learnable", LEARNABLE);
                    advance(3);
                    return false;
                }
                case 3 -> {
                    if (ticks < 6) {
                        return false;
                    }
                    check(button(config, "include").active,
                            "actual learnable Include button accepts Magic Sense's common learning framework");
                    button(config, "include").onPress();
                    check(member(config, "pending") != null,
                            "learnable button creates a second real pending server request");
                    awaitActualSave();
                    advance(4);
                    return false;
                }
                // Besides the second acknowledgement, this stage waits for the respawn readiness
                // reported by LinkClientSmoke, and logs its progress while waiting.
                case 4 -> {
                    if (ticks < 6) {
                        return false;
                    }
                    String currentScreen = screenName(client);
                    if (!currentScreen.equals(stage4Screen) || ticks % 40 == 0) {
                        stage4Screen = currentScreen;
                        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_RESPAWN_WAIT screen={} retained_pending={} actual_ack_request={} actual_ack_revision={} snapshot_revision={} race_ready={} reopened={}",
                                currentScreen, member(config, "pending") != null, acknowledgedRequest, acknowledgedRevision,
                                snapshot.rules().revision(), LinkClientSmoke.raceReady(), reopened);
                    }
                    if (!acknowledged(initialRevision + 2) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 2 || !LinkClientSmoke.raceReady()) {
                        return false;
                    }
                    check(snapshot.rules().revision() == initialRevision + 2
                                    && twoLists(snapshot.rules().raceSkillPolicy(HUMAN)),
                            "both UI saves have exact authoritative lists before the real respawn barrier");
                    // After respawn the skill screen may be gone: the first time, the main panel
                    // is reopened; later calls wait for the catalog screen and then open the Human
                    // entry again. If the skill screen survived, it is adopted and must still show
                    // Human.
                    if (!(client.screen instanceof RaceSkillConfigScreen)) {
                        if (!reopened) {
                            reopened = true;
                            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_REOPEN_QUERY screen={} revision={}",
                                    currentScreen, snapshot.rules().revision());
                            FrameworkControlClient.open();
                            return false;
                        }
                        if (!(client.screen instanceof FrameworkControlScreen main)) {
                            return false;
                        }
                        parent = main;
                        openHuman(client);
                    } else {
                        config = (RaceSkillConfigScreen) client.screen;
                        check(config.raceKey().equals(HUMAN),
                                "respawn retained the actual Human list configuration");
                    }
                    // Re-selecting the learnable skill runs the search, selection and resize
                    // checks again on the post-respawn screen.
                    choose(config, "learnable", LEARNABLE);
                    advance(5);
                    return false;
                }
                case 5 -> {
                    if (ticks < 6) {
                        return false;
                    }
                    // Reads the screen's own snapshot field instead of the client's, so this
                    // checks what the menu itself holds after respawn.
                    check(twoLists(((PanelSnapshot) member(config, "snapshot")).rules().raceSkillPolicy(HUMAN))
                                    && member(config, "pending") == null,
                            "real menu after respawn displays both saved policies with no pending request");
                    // Captured before the reset, so the image shows the edited lists; stage 6
                    // waits for the file to be confirmed.
                    capture(client);
                    check(button(config, "resetAll").active,
                            "actual whole-race native-list restore button is available");
                    // The whole-race reset is the third save; stage 6 expects it to clear the
                    // race, monster and numeric rules together.
                    button(config, "resetAll").onPress();
                    check(member(config, "pending") != null, "native-list restore creates the third atomic request");
                    awaitActualSave();
                    advance(6);
                    return false;
                }
                case 6 -> {
                    if (!acknowledged(initialRevision + 3) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 3 || !screenshotReady()) {
                        return false;
                    }
                    check(snapshot.rules().revision() == initialRevision + 3
                                    && snapshot.rules().raceSkills().isEmpty()
                                    && snapshot.rules().mobSkills().isEmpty()
                                    && snapshot.rules().entries().isEmpty(),
                            "three actual race UI transactions restore all list and numeric rules to empty");
                    check(button(config, "back").active, "real return button is enabled after all acknowledgements");
                    button(config, "back").onPress();
                    // The back button must return to the very catalog instance the skill screen
                    // was opened from, not just a screen of the same class.
                    check(client.screen == config.parentPanel(),
                            "actual back control returns to its parent catalog");
                    check(drafts(config.parentPanel()).equals(initialDrafts),
                            "race list UI never changed original numeric drafts");
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_PASS race={} intrinsic={} learnable={} transactions=3 revision={} native_respawn=true pid={} at={}",
                            HUMAN, INTRINSIC, LEARNABLE, snapshot.rules().revision(), ProcessHandle.current().pid(), Instant.now());
                    // Updated so that stage 7's identity check and openEntry use the catalog the
                    // back button returned to.
                    parent = config.parentPanel();
                    advance(7);
                    return false;
                }
                // Has no tick delay: it runs on the call after stage 6 and opens the zombie entry
                // through the monster tab.
                case 7 -> {
                    check(client.screen == parent && snapshot.canEdit(),
                            "actual parent catalog remains active before monster editing");
                    openEntry(client, "mob", MOB);
                    choose(config, "intrinsic", INTRINSIC);
                    advance(8);
                    return false;
                }
                case 8 -> {
                    if (ticks < 6) {
                        return false;
                    }
                    check(button(config, "include").active,
                            "actual monster intrinsic Include button accepts a registered skill");
                    button(config, "include").onPress();
                    // No separate pending check here; awaitActualSave throws if the press created
                    // no request.
                    awaitActualSave();
                    advance(9);
                    return false;
                }
                case 9 -> {
                    if (!acknowledged(initialRevision + 4) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 4) {
                        return false;
                    }
                    // The race lists must still be empty, showing that the monster save went to a
                    // separate policy map.
                    RaceSkillPolicy policy = snapshot.rules().mobSkillPolicy(MOB);
                    check(snapshot.rules().revision() == initialRevision + 4
                                    && policy.intrinsicAdd().equals(List.of(INTRINSIC))
                                    && policy.learnableAdd().isEmpty()
                                    && snapshot.rules().raceSkills().isEmpty(),
                            "actual monster action acknowledged exact intrinsic policy without changing race lists");
                    choose(config, "learnable", LEARNABLE);
                    advance(10);
                    return false;
                }
                case 10 -> {
                    if (ticks < 6) {
                        return false;
                    }
                    check(button(config, "include").active,
                            "actual monster learnable Include button accepts the distinct common-learning skill");
                    button(config, "include").onPress();
                    awaitActualSave();
                    advance(11);
                    return false;
                }
                case 11 -> {
                    if (!acknowledged(initialRevision + 5) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 5) {
                        return false;
                    }
                    check(snapshot.rules().revision() == initialRevision + 5
                                    && twoLists(snapshot.rules().mobSkillPolicy(MOB))
                                    && snapshot.rules().entries().isEmpty(),
                            "two actual monster saves acknowledged exact intrinsic and learnable lists without numeric changes");
                    check(config.entryKey().equals(MOB) && client.screen == config,
                            "shared actual menu remains on the exact monster type");
                    advance(12);
                    return false;
                }
                case 12 -> {
                    if (ticks < 6) {
                        return false;
                    }
                    // Replaces the race screenshot path with a monster file name that has the same
                    // process-ID suffix; it must not exist yet.
                    screenshot = owned.resolve("screenshots").resolve("link-mob-skill-edited-"
                            + ProcessHandle.current().pid() + ".png");
                    if (Files.exists(screenshot, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IllegalStateException("Monster UI screenshot must be a fresh owned PNG");
                    }
                    capture(client);
                    check(button(config, "resetAll").active, "actual monster whole-list reset is enabled");
                    button(config, "resetAll").onPress();
                    awaitActualSave();
                    advance(13);
                    return false;
                }
                case 13 -> {
                    // The sixth acknowledgement closes the run: three race saves and three monster
                    // saves.
                    if (!acknowledged(initialRevision + 6) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 6 || !screenshotReady()) {
                        return false;
                    }
                    check(snapshot.rules().revision() == initialRevision + 6
                                    && snapshot.rules().mobSkills().isEmpty()
                                    && snapshot.rules().raceSkills().isEmpty()
                                    && snapshot.rules().entries().isEmpty(),
                            "six actual list transactions restore all world rules to empty");
                    check(button(config, "back").active,
                            "actual monster return control is enabled after acknowledgement");
                    button(config, "back").onPress();
                    check(client.screen == config.parentPanel(),
                            "actual monster return control reopens catalog");
                    check(drafts(config.parentPanel()).equals(initialDrafts),
                            "monster skill lists preserved every original numeric draft");
                    // Set before the final log, so later tick calls return true at once and
                    // receiving stops forwarding events.
                    done = true;
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_MOB_SKILL_UI_PASS mob={} intrinsic={} learnable={} transactions=3 revision={} new_spawns_only=true pid={} at={}",
                            MOB, INTRINSIC, LEARNABLE, snapshot.rules().revision(), ProcessHandle.current().pid(), Instant.now());
                    return true;
                }
                default -> {
                    throw new IllegalStateException("Unknown race UI validation stage " + stage);
                }
            }
        } catch (Exception | Error failure) {
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_RACE_SKILL_UI_FAILED stage=" + stage, failure);
            throw failure;
        }
    }

    /**
     * True only for exactly one intrinsic addition, exactly one learnable addition and no
     * removals; any extra entry fails.
     */
    private static boolean twoLists(RaceSkillPolicy policy) {
        return policy.intrinsicAdd().equals(List.of(INTRINSIC))
                && policy.learnableAdd().equals(List.of(LEARNABLE))
                && policy.intrinsicRemove().isEmpty()
                && policy.learnableRemove().isEmpty();
    }

    /**
     * Rejects every environment except the two repository run directories connected to the
     * loader's loopback test server. The toRealPath comparisons fail when any path component is a
     * link (they also throw if a path does not exist), and the screenshot folder is checked before
     * and after creation.
     */
    private static void guard(Minecraft client) throws Exception {
        owned = client.gameDirectory.toPath().toAbsolutePath().normalize();
        boolean fabric = owned.equals(REPOSITORY.resolve("fabric/run/client"));
        boolean neo = owned.equals(REPOSITORY.resolve("neoforge/run/client"));
        if ((!fabric && !neo)
                || !owned.toRealPath().equals(owned) || !REPOSITORY.toRealPath().equals(REPOSITORY)) {
            throw new IllegalStateException("Race UI validation allows only this repository's regular loader/run/client directory");
        }
        ServerData server = client.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Race UI validation requires the actual Link test server");
        }
        // The expected port depends on the loader found above, and an integrated single-player
        // server is rejected even on loopback.
        ServerAddress address = ServerAddress.parseString(server.ip);
        if (!address.getHost().equals("127.0.0.1") || address.getPort() != (fabric ? 25577 : 25578)
                || client.getSingleplayerServer() != null || !FrameworkControlNetwork.available()) {
            throw new IllegalStateException("Race UI validation requires its actual compatible loopback dedicated-server connection");
        }
        Path images = owned.resolve("screenshots");
        // Checked before creating the folder so an existing linked folder is refused instead of
        // reused.
        if (Files.exists(images, LinkOption.NOFOLLOW_LINKS) && !images.toRealPath().equals(images)) {
            throw new IllegalStateException("Owned race UI screenshots cannot be redirected");
        }
        Files.createDirectories(images);
        if (!images.toRealPath().equals(images)) {
            throw new IllegalStateException("Owned race UI screenshots cannot traverse links");
        }
        // The file name carries the process ID, and an existing file fails the run, so every run
        // writes a fresh image.
        screenshot = images.resolve("link-race-skill-edited-" + ProcessHandle.current().pid() + ".png");
        if (Files.exists(screenshot, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Race UI screenshot must be a fresh owned PNG");
        }
        started = System.nanoTime();
        guarded = true;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_GUARD directory={} address={} pid={}",
                owned, server.ip, ProcessHandle.current().pid());
    }

    private static void openHuman(Minecraft client) throws Exception {
        openEntry(client, "race", HUMAN);
    }

    /**
     * Opens the skill screen for one catalog key by real clicks on the current catalog: it
     * switches tab when needed, clears the source filter, searches for the key without its kind
     * prefix, clicks the exactly matching row and presses the skill-rules button, then stores the
     * resulting screen in config.
     */
    private static void openEntry(Minecraft client, String kind, String key) throws Exception {
        check(client.screen == parent, "real parent catalog is active before opening " + key);
        if (!member(parent, "kind").equals(kind)) {
            check(UiSmokeClicks.tab(parent, kind),
                    "actual " + kind + " tab click is accepted");
        }
        editBox(parent, "source").setValue("");
        // Drops the text up to the first colon; for example, "race:tensura:human" is searched as
        // "tensura:human".
        editBox(parent, "search").setValue(key.substring(key.indexOf(':') + 1));
        List<CatalogEntry> rows = filtered(parent);
        int index = exactIndex(rows, key);
        check(UiSmokeClicks.catalogRow(parent, index)
                        && key.equals(member(parent, "selectedKey")),
                "actual catalog row is selected: " + key);
        check(button(parent, "raceSkills").visible && button(parent, "raceSkills").active,
                "real skill-rule entry is enabled: " + key);
        button(parent, "raceSkills").onPress();
        check(client.screen instanceof RaceSkillConfigScreen screen && screen.entryKey().equals(key),
                "actual entry opens shared roster menu: " + key);
        config = (RaceSkillConfigScreen) client.screen;
    }

    /**
     * Switches the skill screen to the intrinsic or learnable tab, selects the exact skill row by
     * its ID, then searches by the row's display name and resizes the screen, checking each time
     * that the selected registry ID is kept.
     */
    private static void choose(RaceSkillConfigScreen screen, String kind, String id) throws Exception {
        if (!member(screen, "kind").equals(kind)) {
            // The tab map is keyed by the same kind strings ("intrinsic", "learnable") that the
            // screen's kind field holds.
            Map<String, Button> tabs = (Map<String, Button>) member(screen, "tabs");
            check(tabs.get(kind).active, "actual " + kind + " list tab is enabled");
            tabs.get(kind).onPress();
        }
        editBox(screen, "source").setValue("");
        editBox(screen, "search").setValue(id);
        List<CatalogEntry> rows = filtered(screen);
        int index = exactIndex(rows, "skill:" + id);
        check(UiSmokeClicks.catalogRow(screen, index)
                        && id.equals(member(screen, "selectedId")),
                "actual skill row selects " + id + " in " + kind + " list");
        // Display text of the selected row, used to show that searching by its visible name still
        // lists the same ID.
        String displayed = ClientCatalogNames.name(rows.get(index)).getString();
        editBox(screen, "search").setValue(displayed);
        check(filtered(screen).stream().anyMatch(row -> row.id().equals(id))
                        && id.equals(member(screen, "selectedId")),
                "race picker searches current display name and preserves exact selected registry ID");
        // Resizing at the same width and height rebuilds the screen, so the check below shows that
        // the search text and selection survive a rebuild.
        screen.resize(Minecraft.getInstance(), screen.width, screen.height);
        check(editBox(screen, "search").getValue().equals(displayed)
                        && id.equals(member(screen, "selectedId")),
                "race picker resize preserves current search and selected skill");
    }

    /**
     * Returns the first row whose full key matches exactly; partial search matches are skipped,
     * and a missing row throws AssertionError.
     */
    private static int exactIndex(List<CatalogEntry> rows, String key) {
        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).key().equals(key)) {
                return index;
            }
        }
        throw new AssertionError("Actual UI search omitted " + key);
    }

    /**
     * Copies the target path and entry kind into locals so the asynchronous callback is unaffected
     * if the static fields change before it runs. Screenshot.grab writes the named file under the
     * game directory's screenshots folder; the callback completes the future only after finding a
     * non-empty regular file there.
     */
    private static void capture(Minecraft client) {
        Path capturePath = screenshot;
        boolean mob = config.entryKey().startsWith("mob:");
        CompletableFuture<Path> captured = new CompletableFuture<>();
        screenshotCompletion = captured;
        Screenshot.grab(client.gameDirectory, capturePath.getFileName().toString(),
                client.getMainRenderTarget(), ignored -> {
                    try {
                        if (!Files.isRegularFile(capturePath) || Files.size(capturePath) == 0L) {
                            throw new IllegalStateException("Roster UI screenshot was not written: " + capturePath);
                        }
                        FrameworkControl.LOG.info("{} {}", mob ? "FRAMEWORK_CONTROL_MOB_SKILL_UI_SCREENSHOT"
                                : "FRAMEWORK_CONTROL_RACE_SKILL_UI_SCREENSHOT", capturePath);
                        captured.complete(capturePath);
                    } catch (Exception failure) {
                        captured.completeExceptionally(failure);
                    }
                });
    }

    /**
     * False while no capture exists, while the file is still being written, or after the capture
     * failed.
     */
    private static boolean screenshotReady() {
        return screenshotCompletion != null && screenshotCompletion.isDone()
                && !screenshotCompletion.isCompletedExceptionally();
    }

    /**
     * Resetting ticks gives every stage its own 200-tick budget and its own six-tick delay.
     */
    private static void advance(int next) {
        stage = next;
        ticks = 0;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object member(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static EditBox editBox(Object screen, String name) throws Exception {
        return (EditBox) member(screen, name);
    }

    private static Button button(Object screen, String name) throws Exception {
        return (Button) member(screen, name);
    }

    private static List<CatalogEntry> filtered(Object screen) throws Exception {
        return (List<CatalogEntry>) member(screen, "filtered");
    }

    /**
     * Reads the private drafts map of the PanelEditSession held in the catalog's editing field;
     * the returned map is live, not a copy.
     */
    private static Map<PanelEditSession.Target, String> drafts(FrameworkControlScreen screen) throws Exception {
        Field field = PanelEditSession.class.getDeclaredField("drafts");
        field.setAccessible(true);
        return (Map<PanelEditSession.Target, String>) field.get(member(screen, "editing"));
    }

    /**
     * Throws AssertionError, an Error rather than an Exception, and logs each passing check with
     * its description.
     */
    private static void check(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError(description);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_CHECK_PASS {}", description);
    }
}
