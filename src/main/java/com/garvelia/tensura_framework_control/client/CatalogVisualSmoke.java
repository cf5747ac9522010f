/*
 * Drives the live control panel through a fixed series of stages, one per call to tick, saving a
 * screenshot of what the previous stage left on screen. The stages select real catalog rows, type
 * a temporary value draft, follow a related-skill link and come back. The static fields carry the
 * current stage, the ready tick, the chosen entries and the draft backup from one call to the
 * next. Panel state is read and changed through reflection on the screen's and edit session's
 * private fields, while clicks go through UiSmokeClicks. Screenshots are saved asynchronously, so
 * the final stage waits for every save callback before checking that rules and drafts are back to
 * their starting values.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Operates the real client panel in the owned integrated world and captures
 * screenshots of selected catalog entries and their association navigation.
 */
public final class CatalogVisualSmoke {
    /**
     * Expected game directory; guard requires the saves directory to be its "saves" child, and
     * screenshots go into its "screenshots" child.
     */
    private static final Path TEST_COPY = ProductionClientPaths.expected();
    /**
     * Delay between a stage's action and the next stage, so the new panel state has rendered
     * before it is captured; an action at tick 200 lets the next stage run at tick 215.
     */
    private static final int RENDER_TICKS = 15;

    /**
     * Number of requested screenshots whose save callback has not finished yet; stage 13 waits for
     * it to reach zero.
     */
    private static final AtomicInteger SCREENSHOTS_PENDING = new AtomicInteger();
    /**
     * Holds only the first save failure (compareAndSet against null), and every tick rethrows it
     * once set.
     */
    private static final AtomicReference<Throwable> SCREENSHOT_FAILURE = new AtomicReference<>();
    /**
     * Every requested screenshot path, rechecked on disk in stage 13 and counted in the pass log.
     */
    private static final List<Path> SCREENSHOTS = new ArrayList<>();

    /**
     * Current stage from 0 to 13, changed only through advance.
     */
    private static int stage;
    private static int readyTick;
    /**
     * Set when guard first runs and set again once stage 0 succeeds, so the 2000-tick timeout
     * counts from when the panel data was ready.
     */
    private static int startedTick;
    /**
     * Accumulated by verifyAssociations and never reset, so it counts the relations of the one
     * snapshot checked in stage 0.
     */
    private static int relationCount;
    private static boolean guarded;
    private static boolean done;
    private static Path worldPath;
    private static Path screenshotsPath;
    private static Rules initialRules;
    /**
     * Copy of the drafts map taken in stage 0; every restoreDraft call and the final stage compare
     * the live map against it.
     */
    private static Map<PanelEditSession.Target, String> initialDrafts;
    private static CatalogEntry human;
    private static CatalogEntry slime;
    private static CatalogEntry previewMob;
    private static CatalogEntry raceOrigin;
    private static CatalogEntry mobOrigin;
    /**
     * Set by createDraft in stages 4 and 8 and cleared by restoreDraft, so at most one test draft
     * exists at a time.
     */
    private static DraftBackup backup;

    /**
     * previous is null when the target had no draft before typing, and restoreDraft then removes
     * the entry instead of putting a value back.
     */
    private record DraftBackup(PanelEditSession.Target target, String previous, String testText) {
    }

    private CatalogVisualSmoke() {
    }

    /**
     * Returns true once the run has passed, and false while it is waiting for a later call; any
     * failed check throws. The flag is checked before done, so even a finished run throws without
     * the system property.
     */
    public static boolean tick(Minecraft client, FrameworkControlScreen panel, int tick) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.client.pack.smoke")) {
            throw new IllegalStateException("Catalog visual validation requires the explicit pack smoke flag");
        }
        if (done) return true;
        // The first 130 ticks are skipped so the client can finish loading before the paths are
        // checked.
        if (tick < 130) return false;
        // Path checks run only once, but verifyWorld below runs on every later call against the
        // world path that guard recorded.
        if (!guarded) {
            guard(client);
            startedTick = tick;
        }
        verifyWorld(client);
        if (client.screen != panel || client.level == null || client.player == null) {
            throw new IllegalStateException("Visual validation requires the live panel in its owned integrated world");
        }
        Throwable screenshotFailure = SCREENSHOT_FAILURE.get();
        if (screenshotFailure != null) throw new IllegalStateException("A visual screenshot was not saved", screenshotFailure);
        if (tick - startedTick > 2000) {
            throw new IllegalStateException("Catalog visual validation timed out at stage " + stage);
        }
        // Stage 0 retries on every tick until its data is present, while the later stages wait
        // until readyTick.
        if (stage != 0 && tick < readyTick) return false;

        switch (stage) {
            case 0 -> {
                // Returns false without advancing until the panel snapshot, the client snapshot
                // and a nonempty catalog are all present.
                PanelSnapshot snapshot = snapshot(panel);
                if (snapshot == null || FrameworkControlClient.snapshot() == null || snapshot.catalog().isEmpty()) {
                    return false;
                }
                check(snapshot.canEdit() && ((PanelEditSession) member(panel, "editing")).pending() == null,
                        "owned host panel has no pending edit");
                initialRules = snapshot.rules();
                initialDrafts = new HashMap<>(drafts(panel));
                startedTick = tick;
                // Runs before any entry lookup, so a missing declaration fails the run before any
                // screenshot is requested.
                verifyAssociations(snapshot);
                CatalogEntry predator = find(snapshot, "skill", "tensura:predator");
                human = find(snapshot, "race", "tensura:human");
                slime = snapshot.catalog().stream()
                        .filter(entry -> entry.kind().equals("race") && entry.id().equals("tensura:slime"))
                        .findFirst()
                        .orElseGet(() -> snapshot.catalog().stream()
                                .filter(entry -> entry.kind().equals("race")
                                        && entry.id().substring(entry.id().indexOf(':') + 1).contains("slime"))
                                .findFirst()
                                .orElse(null));
                check(slime != null, "actual catalog contains a slime race for appearance capture");
                // Prefers the direwolf mob and falls back to minecraft:zombie, which find requires
                // to exist.
                previewMob = snapshot.catalog().stream()
                        .filter(entry -> entry.kind().equals("mob") && entry.id().equals("tensura:direwolf"))
                        .findFirst()
                        .orElseGet(() -> find(snapshot, "mob", "minecraft:zombie"));
                // First race and first mob that have related skills and at least one editable
                // field; they are used for the draft and navigation stages.
                raceOrigin = associationOrigin(snapshot, "race");
                mobOrigin = associationOrigin(snapshot, "mob");
                // Each stage performs one action and schedules the next stage, whose screenshot
                // then shows the result of that action after the render delay.
                select(panel, predator);
                advance(1, tick);
            }
            case 1 -> {
                screenshot(client, "01-predator-icon");
                select(panel, human);
                advance(2, tick);
            }
            case 2 -> {
                screenshot(client, "02-human-player");
                select(panel, slime);
                advance(3, tick);
            }
            case 3 -> {
                screenshot(client, "03-slime-appearance");
                select(panel, previewMob);
                advance(4, tick);
            }
            case 4 -> {
                screenshot(client, "04-mob-model");
                select(panel, raceOrigin);
                // The draft is typed after the row is selected, so the screenshot in stage 5 shows
                // the race row with unsaved input.
                backup = createDraft(panel, raceOrigin);
                advance(5, tick);
            }
            case 5 -> {
                screenshot(client, "05-race-origin-draft");
                openRelated(panel, raceOrigin);
                advance(6, tick);
            }
            case 6 -> {
                screenshot(client, "06-race-related");
                clickRelated(panel, raceOrigin);
                advance(7, tick);
            }
            case 7 -> {
                screenshot(client, "07-race-linked-skill");
                returnToOrigin(panel, raceOrigin);
                advance(8, tick);
            }
            case 8 -> {
                screenshot(client, "08-race-return");
                // The race draft is undone before the mob pass starts, so the drafts again match
                // initialDrafts and the next backup has a clean base.
                restoreDraft(panel, raceOrigin);
                select(panel, mobOrigin);
                backup = createDraft(panel, mobOrigin);
                advance(9, tick);
            }
            case 9 -> {
                screenshot(client, "09-mob-origin-draft");
                openRelated(panel, mobOrigin);
                advance(10, tick);
            }
            case 10 -> {
                screenshot(client, "10-mob-related");
                clickRelated(panel, mobOrigin);
                advance(11, tick);
            }
            case 11 -> {
                screenshot(client, "11-mob-linked-skill");
                returnToOrigin(panel, mobOrigin);
                advance(12, tick);
            }
            case 12 -> {
                screenshot(client, "12-mob-return");
                restoreDraft(panel, mobOrigin);
                // Leaves the panel on the mob tab's values page with both filters cleared, then
                // verifies that state.
                if ((Boolean) member(panel, "showSkills")) button(panel, "related").onPress();
                tab(panel, "mob");
                editBox(panel, "source").setValue("");
                editBox(panel, "search").setValue("");
                check(member(panel, "kind").equals("mob") && !(Boolean) member(panel, "showSkills"),
                        "visual validation returns to the normal mob values page");
                advance(13, tick);
            }
            case 13 -> {
                // Waits for every screenshot callback, because a save can still be in progress
                // after the last stage action.
                if (SCREENSHOTS_PENDING.get() != 0) return false;
                if (SCREENSHOT_FAILURE.get() != null) {
                    throw new IllegalStateException("A visual screenshot was not saved",
                            SCREENSHOT_FAILURE.get());
                }
                for (Path path : SCREENSHOTS) {
                    check(Files.isRegularFile(path) && Files.size(path) > 0L,
                            "screenshot file exists: " + path.getFileName());
                }
                // Both the panel's copy and the client's current snapshot must still hold the
                // rules captured in stage 0, which shows that navigation submitted nothing.
                check(snapshot(panel).rules().equals(initialRules)
                        && FrameworkControlClient.snapshot().rules().equals(initialRules),
                        "visual navigation did not change authoritative rules or revision");
                check(drafts(panel).equals(initialDrafts)
                        && ((PanelEditSession) member(panel, "editing")).pending() == null,
                        "all original drafts are restored and no edit was submitted");
                // Set before logging, so later calls return true at once without running any stage
                // again.
                done = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CATALOG_VISUAL_PASS screenshots={} related_references={} race_origin={} mob_origin={} human={} slime={} mob_preview={} pid={} at={}",
                        SCREENSHOTS.size(), relationCount, raceOrigin.key(), mobOrigin.key(), human.key(),
                        slime.key(), previewMob.key(), ProcessHandle.current().pid(), Instant.now());
                return true;
            }
            default -> throw new IllegalStateException("Unknown catalog visual stage " + stage);
        }
        return false;
    }

    private static void advance(int next, int tick) {
        stage = next;
        // For example, advance(3, 500) makes stage 3 run on the first call with tick 515 or later.
        readyTick = tick + RENDER_TICKS;
    }

    /**
     * Each path is made absolute and normalized, then compared with its toRealPath form; a
     * symbolic link anywhere in the path makes that comparison fail and the run stop.
     */
    private static void guard(Minecraft client) throws Exception {
        Path actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(actual);
        Path saves = client.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        if (!saves.equals(TEST_COPY.resolve("saves")) || !saves.toRealPath().equals(saves)) {
            throw new IllegalStateException("Visual validation requires the owned regular saves directory");
        }
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            throw new IllegalStateException("Visual validation requires the actual integrated test server");
        }
        worldPath = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // The world folder must sit directly in the saves directory and be named
        // "framework-control-pack-", eight digits, "-", six digits, "-" and this process id, so a
        // world created by another process is rejected.
        if (!worldPath.getParent().equals(saves)
                || !worldPath.getFileName().toString().matches(
                        "framework-control-pack-\\d{8}-\\d{6}-" + ProcessHandle.current().pid())
                || !worldPath.toRealPath().equals(worldPath)) {
            throw new IllegalStateException("Visual validation requires this process's newly owned pack world");
        }
        // The directory is created before toRealPath, which throws if the path does not exist.
        screenshotsPath = TEST_COPY.resolve("screenshots");
        Files.createDirectories(screenshotsPath);
        if (!screenshotsPath.toRealPath().equals(screenshotsPath)) {
            throw new IllegalStateException("Owned screenshots directory cannot be redirected");
        }
        guarded = true;
    }

    /**
     * Catches a quit or a switch to another world between ticks by comparing with the world path
     * that guard recorded.
     */
    private static void verifyWorld(Minecraft client) {
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(worldPath)) {
            throw new IllegalStateException("Visual validation left its owned world");
        }
    }

    /**
     * First requires every related skill of every catalog row to be a catalog skill id, counting
     * them all. Then it checks known declarations for their source and conditional flag: two slime
     * and three dragonewt intrinsics, the Mysticism wasp's configured intrinsics when that source
     * is present, and one mob from the entity existence registry.
     */
    private static void verifyAssociations(PanelSnapshot snapshot) throws Exception {
        Set<String> skills = new HashSet<>();
        snapshot.catalog().stream()
                .filter(entry -> entry.kind().equals("skill"))
                .forEach(entry -> skills.add(entry.id()));
        for (CatalogEntry row : snapshot.catalog()) {
            row.relatedSkills().forEach(relation -> {
                if (!skills.contains(relation.id())) {
                    throw new AssertionError("Association points outside the real skill catalog: "
                            + row.key() + " -> " + relation.id());
                }
                relationCount++;
            });
        }
        check(relationCount > 0, "every actual association points to a registered catalog skill");

        record Expected(String id, String source, boolean conditional) {
        }
        // Takes the first related skill with the expected id; a missing id throws, and a wrong
        // source or flag fails the check.
        BiConsumer<CatalogEntry, Expected> require = (entry, expected) -> {
            CatalogEntry.RelatedSkill found = entry.relatedSkills().stream()
                    .filter(candidate -> candidate.id().equals(expected.id()))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("Missing actual declaration: "
                            + entry.key() + " -> " + expected.id()));
            check(found.source().equals(expected.source())
                            && found.conditional() == expected.conditional(),
                    "native declaration retained with actual source and candidate flag: "
                            + entry.key() + " -> " + expected.id());
        };

        CatalogEntry slime = find(snapshot, "race", "tensura:slime");
        for (String id : List.of("tensura:absorb_and_dissolve", "tensura:self_regeneration")) {
            require.accept(slime, new Expected(id, "race_intrinsic", true));
        }
        CatalogEntry dragonewt = find(snapshot, "race", "tensura:dragonewt");
        for (String id : List.of("tensura:flame_breath", "tensura:ice_breath", "tensura:thunder_breath")) {
            require.accept(dragonewt, new Expected(id, "race_intrinsic", true));
        }

        // The wasp check runs only when some race comes from the mysticism source; CONFIG is read
        // reflectively, and reading a static field initializes the class even though forName was
        // told not to.
        if (snapshot.catalog().stream().anyMatch(entry -> entry.kind().equals("race")
                && entry.source().equals("mysticism"))) {
            CatalogEntry wasp = find(snapshot, "race", "mysticism:wasp");
            Class<?> waspType = Class.forName(
                    "io.github.Memoires.mysticism.race.insect.wasp.WaspRace", false,
                    CatalogVisualSmoke.class.getClassLoader());
            Field configField = waspType.getDeclaredField("CONFIG");
            if (!configField.trySetAccessible()) {
                throw new IllegalStateException("Actual Wasp declaration config is unavailable");
            }
            Object waspConfig = configField.get(null);
            Object declared = waspConfig.getClass().getField("intrinsicSkills").get(waspConfig);
            check(declared instanceof Iterable<?>,
                    "Mysticism Wasp has its actual configured declaration collection");
            int expectedCount = 0;
            for (Object item : (Iterable<?>) declared) {
                // Only string items that are also catalog skills are required, and at least one
                // must qualify.
                if (item instanceof String id && skills.contains(id)) {
                    require.accept(wasp, new Expected(id, "race_intrinsic", true));
                    expectedCount++;
                }
            }
            check(expectedCount > 0,
                    "production mapping retains a nonempty actual Mysticism configuration sample");
        }

        // Builds the sample list with minecraft:bat first when it exists, then the registry order,
        // and picks the first mob that is in the catalog and has a fixed ability that is a catalog
        // skill.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        Registry<EntityExistenceData> registry = server.registryAccess()
                .registryOrThrow(TensuraCustomData.ENTITY_EXISTENCE);
        Map<String, EntityExistenceData> definitions = new LinkedHashMap<>();
        // putIfAbsent keeps the first registry entry for each entity id.
        registry.forEach(data -> definitions.putIfAbsent(data.entity().toString(), data));
        List<EntityExistenceData> samples = new ArrayList<>();
        if (definitions.containsKey("minecraft:bat")) samples.add(definitions.get("minecraft:bat"));
        samples.addAll(definitions.values());
        EntityExistenceData sample = samples.stream()
                .filter(data -> snapshot.catalog().stream()
                        .anyMatch(entry -> entry.key().equals("mob:" + data.entity())))
                .filter(data -> data.abilities().orElse(List.of()).stream()
                        .anyMatch(id -> skills.contains(id.toString())))
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "Owned production registry has no fixed monster skill sample"));
        CatalogEntry mob = find(snapshot, "mob", sample.entity().toString());
        Set<String> fixed = new HashSet<>();
        // Fixed abilities must be unconditional with source mob_abilities; random ones must be
        // conditional with source mob_random, except ids already fixed, which are checked only as
        // fixed.
        for (ResourceLocation id : sample.abilities().orElse(List.of())) {
            if (skills.contains(id.toString())) {
                fixed.add(id.toString());
                require.accept(mob, new Expected(id.toString(), "mob_abilities", false));
            }
        }
        for (var candidate : sample.abilitiesRandom().orElse(Map.of()).entrySet()) {
            if (skills.contains(candidate.getKey().toString())
                    && !fixed.contains(candidate.getKey().toString())) {
                require.accept(mob, new Expected(candidate.getKey().toString(), "mob_random", true));
            }
        }
        // The slime and dragonewt counts in this line are fixed text that matches the id lists
        // above.
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CATALOG_VISUAL_DECLARATIONS_PASS slime=2 dragonewt=3 mysticism_present={} mob_sample={} fixed={}",
                snapshot.catalog().stream().anyMatch(entry -> entry.kind().equals("race")
                        && entry.source().equals("mysticism")), mob.key(), fixed.size());
    }

    /**
     * Returns the first entry with both the given kind and id, and throws AssertionError naming
     * both when none matches.
     */
    private static CatalogEntry find(PanelSnapshot snapshot, String kind, String id) {
        return snapshot.catalog().stream()
                .filter(entry -> entry.kind().equals(kind) && entry.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Expected real catalog entry: " + kind + ":" + id));
    }

    private static CatalogEntry associationOrigin(PanelSnapshot snapshot, String kind) {
        return snapshot.catalog().stream()
                .filter(entry -> entry.kind().equals(kind) && !entry.relatedSkills().isEmpty()
                        && entry.fields().stream().anyMatch(CatalogEntry.Field::editable))
                .findFirst()
                .orElseThrow(() -> new AssertionError(
                        "Expected an actual " + kind + " association with an editable draft field"));
    }

    /**
     * A click happens only when the tab differs, since the current tab is taken as already
     * selected.
     */
    private static void tab(FrameworkControlScreen panel, String kind) throws Exception {
        if (member(panel, "kind").equals(kind)) return;
        check(UiSmokeClicks.tab(panel, kind),
                "actual tab click selects " + kind);
    }

    /**
     * Leaves the related page, switches tab, clears the source filter and searches by id. Because
     * a search can match several rows, it finds the exact key in the filtered list read right
     * after the search text changes, clicks that row index and confirms selectedKey.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        if ((Boolean) member(panel, "showSkills")) button(panel, "related").onPress();
        tab(panel, row.kind());
        editBox(panel, "source").setValue("");
        editBox(panel, "search").setValue(row.id());
        List<CatalogEntry> filtered = filtered(panel);
        int index = -1;
        for (int current = 0; current < filtered.size(); current++) {
            if (filtered.get(current).key().equals(row.key())) {
                index = current;
                break;
            }
        }
        check(index >= 0, "search returns the exact real entry " + row.key());
        check(UiSmokeClicks.catalogRow(panel, index)
                        && row.key().equals(member(panel, "selectedKey")),
                "actual catalog row click selects " + row.key());
    }

    /**
     * Uses the first editable field and the value 73 clamped to the field's range, rounded up for
     * integer fields; a 0 to 10 range gives "10" and a 100 to 500 range gives "100".
     */
    private static DraftBackup createDraft(FrameworkControlScreen panel, CatalogEntry row) throws Exception {
        CatalogEntry.Field field = row.fields().stream()
                .filter(CatalogEntry.Field::editable)
                .findFirst()
                .orElseThrow();
        selectField(panel, row, field.key());
        PanelEditSession.Target target = new PanelEditSession.Target(row.key(), field.key());
        String prior = drafts(panel).get(target);
        double number = Math.max(field.minimum(), Math.min(field.maximum(), 73.0D));
        if (field.integer()) number = Math.ceil(number);
        field.validate(number);
        // BigDecimal gives plain text without trailing zeros, so 73.0 becomes "73".
        String text = BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
        // When the prior draft already equals the text, ".0" is appended ("73" becomes "73.0"), so
        // typing still produces a distinct draft value.
        if (text.equals(prior)) text += ".0";
        editBox(panel, "value").setValue(text);
        // The draft must come from typing into the value box alone, with the map read back through
        // the edit session.
        check(text.equals(drafts(panel).get(target)),
                "typing creates only the local field draft for " + row.key());
        return new DraftBackup(target, prior, text);
    }

    /**
     * Fails when the key is no longer among the row's fields, before trying the real field click.
     */
    private static void selectField(FrameworkControlScreen panel, CatalogEntry row, String key) throws Exception {
        int index = -1;
        for (int current = 0; current < row.fields().size(); current++) {
            if (row.fields().get(current).key().equals(key)) {
                index = current;
                break;
            }
        }
        check(index >= 0, "draft field remains present on " + row.key());
        check(UiSmokeClicks.field(panel, row, key),
                "actual field click selects the local draft target");
    }

    /**
     * After the press, the panel must show the association page and hide the value box.
     */
    private static void openRelated(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        Button button = button(panel, "related");
        check(button.visible && button.active,
                "related skills button is available for " + origin.key());
        button.onPress();
        check((Boolean) member(panel, "showSkills")
                        && !editBox(panel, "value").visible,
                "related skills page hides editable values");
    }

    /**
     * Clicks relation row 0 and expects the skill tab with "skill:" plus the origin's first
     * related skill id selected, shown on its values page.
     */
    private static void clickRelated(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        String target = "skill:" + origin.relatedSkills().getFirst().id();
        check(UiSmokeClicks.relation(panel, 0)
                        && member(panel, "kind").equals("skill")
                        && target.equals(member(panel, "selectedKey")),
                "actual association click opens its exact skill management row");
        check(!(Boolean) member(panel, "showSkills"), "linked skill opens its framework values");
    }

    /**
     * The back button must return to the same kind, the same selected row and the association page
     * that was open before the link.
     */
    private static void returnToOrigin(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        Button button = button(panel, "back");
        check(button.visible && button.active,
                "return button is available after association navigation");
        button.onPress();
        check(origin.kind().equals(member(panel, "kind"))
                        && origin.key().equals(member(panel, "selectedKey"))
                        && (Boolean) member(panel, "showSkills"),
                "return restores the exact original catalog row and association page");
    }

    /**
     * Goes back to the values page and reselects the field, then requires the typed text to have
     * survived navigation in both the box and the drafts map. Only after that is the prior draft
     * restored.
     */
    private static void restoreDraft(FrameworkControlScreen panel, CatalogEntry origin) throws Exception {
        check(backup != null && backup.target().entry().equals(origin.key()),
                "draft backup belongs to the returning origin");
        button(panel, "related").onPress();
        selectField(panel, origin, backup.target().field());
        check(backup.testText().equals(editBox(panel, "value").getValue())
                        && backup.testText().equals(drafts(panel).get(backup.target())),
                "returning to values preserves the exact unsaved input");
        // The live map is edited directly, so an absent prior draft is removed rather than being
        // set to an empty value.
        if (backup.previous() == null) drafts(panel).remove(backup.target());
        else drafts(panel).put(backup.target(), backup.previous());
        selectField(panel, origin, backup.target().field());
        backup = null;
        check(drafts(panel).equals(initialDrafts),
                "visual validation restores original draft state before continuing");
    }

    /**
     * The name includes the label and process id and must resolve to a new direct child of the
     * screenshots directory. The callback checks the file there because Screenshot.grab writes
     * into the game directory's screenshots folder.
     */
    private static void screenshot(Minecraft client, String label) throws Exception {
        String filename = "visual-" + label + "-" + ProcessHandle.current().pid() + ".png";
        Path target = screenshotsPath.resolve(filename).normalize();
        if (!target.getParent().equals(screenshotsPath) || Files.exists(target)) {
            throw new IllegalStateException("Visual screenshot must be a fresh owned file: " + filename);
        }
        // The counter is raised before grab, so stage 13 cannot see zero while a save is still
        // outstanding.
        SCREENSHOTS.add(target);
        SCREENSHOTS_PENDING.incrementAndGet();
        try {
            Screenshot.grab(client.gameDirectory, filename, client.getMainRenderTarget(), message -> {
                try {
                    if (!Files.isRegularFile(target) || Files.size(target) == 0L) {
                        throw new IllegalStateException("Screenshot save did not create " + target);
                    }
                    FrameworkControl.LOG.info(
                            "FRAMEWORK_CONTROL_CATALOG_VISUAL_SCREENSHOT {}", target);
                } catch (Exception saveFailure) {
                    // A failure inside the save callback is recorded rather than thrown, and the
                    // next tick rethrows it.
                    SCREENSHOT_FAILURE.compareAndSet(null, saveFailure);
                } finally {
                    SCREENSHOTS_PENDING.decrementAndGet();
                }
            });
        } catch (RuntimeException | Error failure) {
            // A synchronous failure from grab means no callback will run, so the count is lowered
            // here before rethrowing.
            SCREENSHOTS_PENDING.decrementAndGet();
            throw failure;
        }
    }

    private static PanelSnapshot snapshot(FrameworkControlScreen panel) throws Exception {
        return (PanelSnapshot) member(panel, "snapshot");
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

    @SuppressWarnings("unchecked")
    private static Map<PanelEditSession.Target, String> drafts(FrameworkControlScreen panel) throws Exception {
        // Returns the session's live map, so put and remove calls on it change the panel's drafts
        // directly.
        Field field = PanelEditSession.class.getDeclaredField("drafts");
        field.setAccessible(true);
        return (Map<PanelEditSession.Target, String>) field.get(member(panel, "editing"));
    }

    /**
     * Reads a private screen field by name; a renamed field makes this throw NoSuchFieldException.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        Field field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    /**
     * A failed check throws AssertionError, and each passing check writes its description to the
     * log.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CATALOG_VISUAL_CHECK_PASS {}", description);
    }
}
