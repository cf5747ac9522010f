/*
 * Drives the real game client, one tick at a time, through a fixed matrix of 250 cases. The cases
 * vary language, physical window size, GUI scale option, a button-skin resource pack and the
 * forced Unicode font, and each one opens the framework panel, a roster, the configuration screen
 * or a vanilla button probe and works it with simulated clicks and typing. tick advances a stage
 * machine: setup, a settings change with a resource reload, window and scale settling, then
 * verifyAndCapture, which asserts layout rules, records a JSON entry and requests a screenshot.
 * All state between ticks lives in static fields, and SAVING and SAVE_FAILURE link the
 * asynchronous screenshot callbacks back to the tick loop. finish first reloads without the skin
 * pack, then hashes and samples every screenshot and writes responsive-ui-proof.json; any thrown
 * error instead writes a failed proof and stops the client.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.packs.resources.Resource;

/** Owned-fixture client smoke for the panel across physical window sizes, languages and GUI scales. */
public final class ResponsiveUiSmoke {
    /**
     * Size pairs a label with a physical window width and height and the GUI scale option to
     * request. TestCase adds the phase name, the language code, the view key, whether the
     * button-skin pack is selected and whether the Unicode font is forced.
     */
    private record Size(String name, int width, int height, int scale) {} private record TestCase(String phase, String language, Size size, String view, boolean skin, boolean unicode) {
        /**
         * Shorter constructor that leaves the Unicode font off; only the unicode-font and
         * unicode-small-window phases pass true.
         */
        TestCase(String phase, String language, Size size, String view, boolean skin) { this(phase, language, size, view, skin, false); }
    }
    /**
     * Physical window sizes for the behavior phase, all requesting GUI option 2; other phases
     * build variants of the first three entries with other scales.
     */
    private static final List<Size> SIZES = List.of(
            new Size("640x360", 640, 360, 2), new Size("854x480", 854, 480, 2),
            new Size("1280x720", 1280, 720, 2), new Size("1920x1080", 1920, 1080, 2));
    /**
     * View keys read by configure. The prefix chooses the catalogue tab (race, mob, otherwise
     * skill), a -admin suffix selects the administrator snapshot, and fragments such as -roster,
     * -related or -fields-last switch on extra interactions.
     */
    private static final List<String> VIEWS = List.of("skill-readonly", "skill-fields-last", "race-values", "mob-values",
            "race-roster", "mob-roster", "skill-admin", "skill-source-filter", "race-related", "mob-related",
            "race-roster-admin", "mob-roster-admin", "skill-mode-admin", "skill-invalid-admin");
    /**
     * MATRIX is built in its initializer from SIZES, VIEWS and LANGUAGES; this works because
     * static initializers run in textual order and those lists come first. CASES collects one JSON
     * entry per captured case. SAVING counts screenshots still being written, and SAVE_FAILURE
     * holds the first error raised by a screenshot callback.
     */
    private static final List<String> LANGUAGES = List.of("en_us", "zh_cn"); private static final List<TestCase> MATRIX = matrix(); private static final JsonArray CASES = new JsonArray(); private static final AtomicInteger SAVING = new AtomicInteger(); private static final AtomicReference<Throwable> SAVE_FAILURE = new AtomicReference<>();
    /**
     * Shared per-run state: the fixture catalogue and its read-only and administrator snapshots,
     * the game directory used as the output root, the screen being verified, and the pending
     * resource reload that stage 2 polls.
     */
    private static List<CatalogEntry> catalog; private static PanelSnapshot readonly, admin; private static Path root; private static Screen current; private static CompletableFuture<Void> reload;
    /**
     * The original pack selections are captured once, so selectButtonSkin and finish can rebuild
     * or restore them. stage selects the branch of tick, ticks counts every tick since the start,
     * caseIndex points into MATRIX, readyTick is the tick at which stage 3 may continue, and
     * appliedGuiOption is the scale option value read back after it was set.
     */
    private static List<String> originalPacks, originalOptionPacks, originalIncompatible; private static String skinPackId; private static final java.util.Map<String, String> SKIN_HASHES = new java.util.LinkedHashMap<>(); private static boolean skinActive, restoring, nativeConfigFactory; private static int stage, ticks, caseIndex, readyTick, appliedGuiOption; private static boolean scaleApplied, done;
    private ResponsiveUiSmoke() {}

    /**
     * Must be called once per client tick until done is set. Each call does only a small step of
     * the state machine, so waits for reloads, overlays and window resizes happen across ticks
     * instead of by blocking.
     */
    public static void tick(Minecraft client) {
        if (done) return;
        try {
            // A screenshot callback may have failed since the last tick; rethrowing the error here
            // sends it into the shared failure handling below.
            Throwable saveFailure = SAVE_FAILURE.get(); if (saveFailure != null) throw new IllegalStateException("Responsive screenshot was not written", saveFailure);
            // At 20 client ticks per second, 18,000 ticks gives the whole matrix about fifteen
            // minutes.
            if (++ticks > 18_000) throw new AssertionError("Responsive production UI validation timed out");
            if (stage == 0) {
                // Stage 0 waits for the title screen with no loading overlay; the accessibility
                // onboarding screen is replaced so that a first launch can reach that state.
                if (client.screen instanceof AccessibilityOnboardingScreen) client.setScreen(new TitleScreen());
                if (!(client.screen instanceof TitleScreen) || client.getOverlay() != null) return;
                // All outputs go under the normalized absolute game directory, which
                // ProductionClientPaths checks first.
                root = client.gameDirectory.toPath().toAbsolutePath().normalize(); ProductionClientPaths.verify(root);
                // Setup refuses to run while a world, a player or an integrated server exists, so
                // the snapshots built below are the only data the panel shows.
                check(client.level == null && client.player == null && client.getSingleplayerServer() == null, "no user world or player is loaded");
                // Copied into a mutable list so the Predator entry can be replaced in place.
                catalog = new ArrayList<>(Catalog.buildClient(null));
                for (int i = 0; i < catalog.size(); i++) {
                    // Only the Predator skill is rewritten. Its existing cd_context. and
                    // energy_observed_ fields are dropped and one fixture field of each kind is
                    // added, carrying sequence=, duration_ticks=, payment_boundary= and
                    // player_uuid= text that verifyAndCapture later requires never to appear in
                    // displayed rows.
                    CatalogEntry item = catalog.get(i); if (!item.key().equals("skill:tensura:predator")) continue;
                    List<CatalogEntry.Field> fields = new ArrayList<>(item.fields()); fields.removeIf(field -> field.key().startsWith("cd_context.") || field.key().startsWith("energy_observed_"));
                    fields.add(new CatalogEntry.Field("cd_context.0", "tensura_framework_control.field.cd_context", "duration_ticks=180;sequence=99;player_uuid=display-fixture;payment_boundary=common", "", false, 0, 0, false));
                    fields.add(new CatalogEntry.Field("energy_observed_aura.0", "tensura_framework_control.field.energy_observed_aura", "payment_boundary=fixture;sequence=99", "", false, 0, 0, false));
                    // The entry is rebuilt with every other component passed through as it was, so
                    // only the field list differs.
                    catalog.set(i, new CatalogEntry(item.key(), item.kind(), item.id(), item.name(), item.translated(), item.source(), item.category(), fields, item.relatedSkills(), item.relatedSkillsNote(), item.raceSkillOptions()));
                }
                // Both snapshots carry empty rules and the same catalogue; the boolean separates
                // administrator from read-only, and configure picks between them by the -admin
                // view suffix.
                readonly = new PanelSnapshot(Rules.empty(), false, catalog); admin = new PanelSnapshot(Rules.empty(), true, catalog);
                check(catalog.stream().anyMatch(item -> item.key().equals("skill:tensura:predator")), "real Predator is registered");
                // No return follows, so stage 1 also runs in this same tick.
                prepareButtonSkin(client); stage = 1;
            }
            if (stage == 1) {
                // Once every case is done, finish handles restoration and the final proof, which
                // can take several ticks.
                if (caseIndex == MATRIX.size()) { finish(client); return; }
                TestCase testCase = MATRIX.get(caseIndex); String language = testCase.language;
                // When the language, the skin pack and the Unicode font already match the case, no
                // reload is needed and the screen is configured at once; stage 3 then waits 20
                // ticks for the window resize to settle.
                if (client.getLanguageManager().getSelected().equals(language) && skinActive == testCase.skin && client.options.forceUnicodeFont().get() == testCase.unicode) {
                    configure(client); stage = 3; readyTick = ticks + 20; return;
                }
                // Otherwise all three settings change together and a single resource reload
                // applies them; stage 2 then returns to stage 1, which now finds the settings
                // matching.
                client.getLanguageManager().setSelected(language); client.options.languageCode = language; selectButtonSkin(client, testCase.skin); client.options.forceUnicodeFont().set(testCase.unicode);
                reload = client.reloadResourcePacks(); stage = 2; return;
            }
            if (stage == 2) {
                // Waits until the reload future has completed and the loading overlay is gone.
                if (reload == null || !reload.isDone() || client.getOverlay() != null) return;
                // join rethrows a reload failure. verifyButtonSkin then confirms that the sprites
                // match the fixture hashes exactly when the skin is selected. During restoration
                // the next stage is 4 instead of 1.
                reload.join(); verifyButtonSkin(client); stage = restoring ? 4 : 1; return;
            }
            if (stage == 3) {
                // The physical window must have reached the requested size before the scale is
                // applied.
                if (ticks < readyTick || client.getOverlay() != null) return; Size size = size();
                check(client.getWindow().getWidth() == size.width && client.getWindow().getHeight() == size.height, "physical window size settled: " + size.name);
                // First pass: the GUI scale is applied only after the resize, and the value the
                // option then holds is recorded rather than the requested one; 10 more ticks pass
                // before the checks below run.
                if (!scaleApplied) { client.options.guiScale().set(size.scale); appliedGuiOption = client.options.guiScale().get(); client.resizeDisplay(); scaleApplied = true; readyTick = ticks + 10; return; }
                check(client.options.guiScale().get() == appliedGuiOption, "panel preserves the GUI option accepted by Minecraft");
                // The window's scale must equal Minecraft's own calculation from the recorded
                // option and Unicode enforcement, which shows the panel has not changed the game's
                // scale.
                check(client.getWindow().getGuiScale() == client.getWindow().calculateScale(appliedGuiOption, client.isEnforceUnicode()), "native render scale reflects the actually accepted option");
                // The screen's logical width and height must be those of its panel canvas, and
                // that canvas must depend only on physical pixels, whatever GUI option is set.
                PanelCanvas canvas = ((IndependentPanelScreen) current).panelCanvas(); check(current == client.screen && current.width == canvas.width() && current.height == canvas.height(), "screen geometry uses its actual independent canvas");
                check(canvas.equals(PanelCanvas.create(size.width, size.height)), "canvas is derived only from physical pixels");
                // A whole-number scale maps each text pixel onto an integer block of physical
                // pixels.
                check(canvas.scale() == Math.rint(canvas.scale()), "panel text uses a whole physical-pixel scale");
                // The 18-pixel line rule applies only from 640x360 upward, so the 320x240 and
                // 427x240 minimum-window cases are exempt.
                if (size.width >= 640 && size.height >= 360) check(client.font.lineHeight * canvas.scale() >= 18, "normal small windows retain at least an 18-pixel physical text line");
                // After capture the next case starts from stage 1, where a change of language,
                // skin or font triggers a reload.
                verifyAndCapture(client); caseIndex++; stage = 1;
            }
            // Stage 4 is reached only through the restoration reload that finish starts.
            if (stage == 4) finish(client);
        } catch (Throwable error) {
            // done stops all further ticks; the entries recorded before the failure are kept in
            // the failure proof.
            done = true; FrameworkControl.LOG.error("FRAMEWORK_CONTROL_RESPONSIVE_UI_FAILED", error);
            // The failure proof is written only when setup had already set the root, and an error
            // while writing it is logged without keeping the client from stopping.
            if (root != null) try { JsonObject proof = new JsonObject(); proof.addProperty("passed", false); proof.addProperty("failure", error.toString()); proof.add("cases", CASES); Files.writeString(root.resolve("responsive-ui-proof.json"), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(proof), StandardCharsets.UTF_8); } catch (Exception recordingFailure) { FrameworkControl.LOG.error("Could not record responsive failure", recordingFailure); }
            client.stop();
        }
    }

    /**
     * Builds the ordered case list: per language 56 behavior, 36 gui-isolation, 12 button-skin, 1
     * skin-probe and 2 client-config cases, then 8 unicode-font, 6 unicode-small-window, 6
     * user-window and 16 minimum-window cases, 250 in all. Cases that share language, skin and
     * font sit next to each other, so stage 1 reloads only when one of them changes.
     */
    private static List<TestCase> matrix() {
        ArrayList<TestCase> tests = new ArrayList<>();
        for (String language : LANGUAGES) {
            for (Size size : SIZES) for (String view : VIEWS) tests.add(new TestCase("behavior", language, size, view, false));
            // gui-isolation repeats three views on the first three window sizes with options 1, 2,
            // 3 and 0, where 0 is Minecraft's automatic GUI scale.
            for (Size size : SIZES.subList(0, 3)) for (int scale : new int[] {1, 2, 3, 0}) for (String view : List.of("skill-catalogue", "skill-mode-admin", "race-roster-admin")) tests.add(new TestCase("gui-isolation", language, new Size(size.name, size.width, size.height, scale), view, false));
            // button-skin repeats two views with the fixture skin pack selected; finish checks
            // that the panel's own buttons still show their solid colours.
            for (Size size : SIZES.subList(0, 3)) for (int scale : new int[] {1, 0}) for (String view : List.of("skill-catalogue", "skill-mode-admin")) tests.add(new TestCase("button-skin", language, new Size(size.name, size.width, size.height, scale), view, true));
            // skin-probe renders one vanilla Button under the skin pack, and its sampled pixels
            // must show the fixture checkerboard colours.
            tests.add(new TestCase("skin-probe", language, new Size("1280x720", 1280, 720, 2), "vanilla-button", true));
            for (int scale : new int[] {1, 0}) tests.add(new TestCase("client-config", language, new Size("854x480", 854, 480, scale), "client-config", false));
        }
        // The Unicode phases run only in zh_cn, with the forced Unicode font turned on.
        for (int scale : new int[] {1, 2, 3, 0}) for (String view : List.of("skill-catalogue", "skill-mode-admin")) tests.add(new TestCase("unicode-font", "zh_cn", new Size("1280x720", 1280, 720, scale), view, false, true));
        for (int scale : new int[] {1, 0}) for (String view : List.of("skill-mode-admin", "race-roster-admin", "client-config")) tests.add(new TestCase("unicode-small-window", "zh_cn", new Size("640x360", 640, 360, scale), view, false, true));
        // A 1414x740 window with automatic scale, a size not in SIZES.
        for (String language : LANGUAGES) for (String view : List.of("skill-catalogue", "skill-mode-admin", "client-config")) tests.add(new TestCase("user-window", language, new Size("1414x740", 1414, 740, 0), view, false));
        // Windows below 640x360, exercised by the minimum-window branch in configure.
        for (String language : LANGUAGES) for (Size size : List.of(new Size("320x240", 320, 240, 2), new Size("427x240", 427, 240, 2))) for (String view : List.of("skill-readonly", "skill-mode-admin", "race-roster-admin", "client-config")) tests.add(new TestCase("minimum-window", language, size, view, false));
        return List.copyOf(tests);
    }
    /**
     * Both helpers read the current case, so they are valid only while caseIndex is below
     * MATRIX.size().
     */
    private static Size size() { return MATRIX.get(caseIndex).size; }
    private static String view() { return MATRIX.get(caseIndex).view; }

    /**
     * Builds the screen for the current case, runs its interactions and leaves the screen to
     * capture in current. It is called from stage 1 once the settings match; stage 3 later checks
     * the geometry and calls verifyAndCapture. Every failed check throws AssertionError into the
     * handler in tick.
     */
    private static void configure(Minecraft client) throws Exception {
        // Clearing scaleApplied makes stage 3 apply the GUI scale again after the new window size
        // settles.
        Size size = size(); String view = view(); scaleApplied = false;
        // Fullscreen is turned off before setWindowed imposes the exact physical size, and pending
        // toasts are cleared.
        client.options.guiScale().set(size.scale); client.options.fullscreen().set(false); client.getWindow().setWindowed(size.width, size.height); client.resizeDisplay(); client.getToasts().clear();
        if (view.equals("vanilla-button")) {
            VanillaButtonProbe probe = new VanillaButtonProbe(); client.setScreen(probe);
            // The simulated click must succeed and the button's handler must have set clicked.
            check(UiSmokeClicks.widget(probe, probe.button) && probe.clicked, "actual native vanilla control still receives the loaded button resource skin");
            probe.setFocused(null); current = probe; return;
        }
        if (view.equals("client-config")) {
            // The configuration screen is taken from the registered factory rather than built
            // directly.
            Screen config = configFromRegisteredFactory(); client.setScreen(config);
            check(config instanceof ClientUiConfigScreen, "registered configuration entry creates the shared client preferences screen");
            // Records the keybinding preference before the click; afterwards the active preference
            // must be unchanged while save becomes active, which shows the click edited only a
            // draft.
            boolean before = FrameworkControlClient.keybindingEnabled();
            check(UiSmokeClicks.widget(config, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(config, "keybinding")), "actual configuration button toggles the local draft");
            check(FrameworkControlClient.keybindingEnabled() == before && ((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(config, "save")).active, "unsaved configuration draft does not change active local preferences");
            config.setFocused(null); current = config; return;
        }
        // Views ending in -admin get the administrator snapshot; the panel is then driven through
        // its private members, reached through UiSmokeClicks.
        boolean administrator = view.endsWith("-admin"); FrameworkControlScreen panel = new FrameworkControlScreen(administrator ? admin : readonly); client.setScreen(panel);
        EditBox source = (EditBox) UiSmokeClicks.member(panel, "source"); check(!source.visible, "source filter is initially collapsed");
        // The catalogue top is measured before the source filter expands so the shift can be
        // compared afterwards.
        int collapsedCatalogTop = ((PanelLayout) UiSmokeClicks.member(panel, "layout")).catalog().y(); check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "sourceToggle")) && source.visible, "real source control opens the filter");
        check(((PanelLayout) UiSmokeClicks.member(panel, "layout")).catalog().y() > collapsedCatalogTop, "expanded filter reserves actual catalogue space");
        check(UiSmokeClicks.widget(panel, source), "actual source input can receive focus");
        // The focused source box must consume the typed character and hold exactly t, which
        // assumes it started empty.
        check(panel.charTyped('t', 0) && source.getValue().equals("t"), "focused visible source input receives a real typed character");
        check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "sourceToggle")) && !source.visible, "real source control closes the filter");
        // With the filter collapsed, a typed z must neither focus the box nor reach its value;
        // clearing the box afterwards keeps the earlier t from filtering later catalogue lookups.
        panel.charTyped('z', 0); check(!source.isFocused() && !source.getValue().contains("z"), "collapsed source input has no focus and cannot consume typed characters"); source.setValue("");
        String kind = view.startsWith("race") ? "race" : view.startsWith("mob") ? "mob" : "skill";
        // Example: race-related resolves to kind race and tensura:slime, mob-roster to mob and
        // minecraft:zombie, and every skill view to tensura:predator.
        String id = kind.equals("skill") ? "tensura:predator" : kind.equals("race") ? (view.equals("race-related") ? "tensura:slime" : "tensura:human") : (view.equals("mob-related") ? "tensura:direwolf" : "minecraft:zombie");
        // select leaves the search text set to the entry's display name; row is the entry the
        // panel reports as selected.
        select(panel, kind, id); CatalogEntry row = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
        if (view.equals("skill-catalogue")) {
            ((EditBox) UiSmokeClicks.member(panel, "search")).setValue(""); @SuppressWarnings("unchecked") List<CatalogEntry> rows = (List<CatalogEntry>) UiSmokeClicks.member(panel, "filtered");
            check(rows.size() == catalog.stream().filter(item -> item.kind().equals("skill")).count(), "unfiltered real skill catalogue retains every registered skill");
            // The last row is clicked first and then the first row, so scrolling must reach both
            // ends, and the final selection must be the first row.
            check(UiSmokeClicks.catalogRow(panel, rows.size() - 1) && UiSmokeClicks.catalogRow(panel, 0), "genuine continuous scroll reaches both ends of the unfiltered catalogue");
            check(rows.getFirst().key().equals(UiSmokeClicks.member(panel, "selectedKey")), "native event conversion selects the first full-catalogue entry");
        }
        if (view.equals("skill-fields-last")) {
            // The last field's row position is recorded after it has been scrolled to and clicked,
            // and it must be identical after selecting another skill and coming back.
            List<CatalogEntry.Field> fields = panel.displayFields();
            check(!fields.isEmpty(), "real skill framework fields exist");
            check(UiSmokeClicks.field(panel, row, fields.getLast().key()), "real continuous scroll and click reaches the last framework field");
            int originalCenter = panel.fieldRowY(fields.size() - 1);
            // The first other skill in catalogue order; orElseThrow fails the run if Predator is
            // the only skill.
            CatalogEntry other = catalog.stream().filter(item -> item.kind().equals("skill") && !item.id().equals(row.id())).findFirst().orElseThrow();
            select(panel, "skill", other.id()); select(panel, "skill", row.id());
            check(panel.fieldRowY(fields.size() - 1) == originalCenter, "returning through real catalogue clicks restores the original continuous workspace position");
            check(UiSmokeClicks.field(panel, row, fields.getLast().key()), "restored last field remains genuinely selectable");
        }
        // The filter was collapsed earlier in configure, so it is reopened here and left open for
        // the screenshot; typing tensura must leave a nonempty list in which every entry's source
        // equals tensura.
        if (view.equals("skill-source-filter")) { check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "sourceToggle")) && source.visible, "source filter remains expanded for its render case"); source.setValue("tensura"); @SuppressWarnings("unchecked") List<CatalogEntry> sources = (List<CatalogEntry>) UiSmokeClicks.member(panel, "filtered"); check(!sources.isEmpty() && sources.stream().allMatch(item -> item.source().equals("tensura")), "source filter selects the actual MOD namespace"); }
        if (view.endsWith("-related")) {
            // Only races must declare related skills; a mob view goes on even with none.
            if (kind.equals("race")) check(!row.relatedSkills().isEmpty(), "actual native race declares associated skills");
            // originalValueCenter stays 0 when there are no value fields, and its later comparison
            // is then skipped.
            List<CatalogEntry.Field> values = panel.displayFields(); int originalValueCenter = 0;
            if (!values.isEmpty()) {
                check(UiSmokeClicks.field(panel, row, values.getLast().key()), "association origin can genuinely scroll to its last numeric field");
                originalValueCenter = panel.fieldRowY(values.size() - 1);
            }
            // related toggles between the value fields and the declared skills; this first click
            // shows the skills.
            check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "related")), "real related control opens actual " + kind + " skill declarations");
            check((Boolean) UiSmokeClicks.member(panel, "showSkills"), "associated skills are shown instead of numeric fields");
            if (!row.relatedSkills().isEmpty()) {
                // The last related skill is used, so the list must scroll to its end; its row
                // position is recorded to compare after the round trip.
                int index = row.relatedSkills().size() - 1; int originalRelationCenter = panel.relatedRowY(index);
                check(UiSmokeClicks.relation(panel, index), "actual native association jumps through a genuine rendered row click");
                CatalogEntry linked = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
                // The jump must select the skill whose key is skill: followed by the declared id.
                check(linked != null && linked.key().equals("skill:" + row.relatedSkills().get(index).id()), "native relationship resolves the actual registered skill");
                // back must restore the original entry with the skill list still shown and at the
                // same scroll position.
                check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "back")), "actual association return control restores the originating entry");
                CatalogEntry returned = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]); check(returned != null && returned.key().equals(row.key()) && (Boolean) UiSmokeClicks.member(panel, "showSkills"), "return follows the same native association origin");
                check(panel.relatedRowY(index) == originalRelationCenter, "association jump and return retains its continuous relationship position");
                // The second related click returns to the value fields, whose last row must be
                // where it was before the jump.
                check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "related")), "native values are reachable after returning from an associated skill");
                if (!values.isEmpty()) check(panel.fieldRowY(values.size() - 1) == originalValueCenter, "association navigation preserves the original numeric workspace scroll position");
                // The third click shows the declarations again, so the captured screen shows the
                // related list.
                check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "related")), "association render case restores the actual declarations view");
            }
        }
        if (view.contains("-roster")) {
            // The roster opens as a screen of its own, which becomes current; the roster checks
            // take the place of the panel checks below.
            check(UiSmokeClicks.widget(panel, (net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "raceSkills")), "real roster button opens " + kind);
            check(client.screen instanceof RaceSkillConfigScreen, "real shared roster menu is open"); RaceSkillConfigScreen roster = (RaceSkillConfigScreen) client.screen;
            EditBox search = (EditBox) UiSmokeClicks.member(roster, "search"); search.setValue(""); @SuppressWarnings("unchecked") List<CatalogEntry> rows = (List<CatalogEntry>) UiSmokeClicks.member(roster, "filtered");
            // index is -1 for an empty roster, which fails the check before any click.
            int index = rows.size() - 1; check(index >= 0 && UiSmokeClicks.catalogRow(roster, index), "roster real scroll and click reaches the last registered skill");
            String selected = rows.get(index).id(); check(selected.equals(UiSmokeClicks.member(roster, "selectedId")), "roster selected identity follows actual click");
            check(UiSmokeClicks.tab(roster, "learnable") && UiSmokeClicks.tab(roster, "intrinsic"), "both actual roster tabs are usable");
            // Searching by the translated name of the last row must bring a matching row to the
            // top, which is clicked at index 0.
            search.setValue(ClientCatalogNames.name(rows.get(index)).getString()); check(UiSmokeClicks.catalogRow(roster, 0), "translated roster search and genuine row click");
            // gui-isolation clears the search so every scale captures the same full roster, which
            // the cross-scale comparison in verifyAndCapture relies on.
            if (MATRIX.get(caseIndex).phase.equals("gui-isolation")) { search.setValue(""); check(UiSmokeClicks.catalogRow(roster, 0), "density render exposes the complete unfiltered roster"); }
            current = roster;
        } else {
            // Only these four skill views run the field and editor checks.
            if (view.equals("skill-readonly") || view.equals("skill-admin") || view.equals("skill-mode-admin") || view.equals("skill-invalid-admin")) {
                ClientOnlySmoke.verifyNativeModeLabels(panel, row);
                // skill-mode-admin accepts only editable fields whose key starts with energy_ and
                // contains a dot; the other views take the first editable field, and orElseThrow
                // fails when none exists.
                CatalogEntry.Field editable = panel.displayFields().stream().filter(CatalogEntry.Field::editable).filter(field -> !view.equals("skill-mode-admin") || field.key().startsWith("energy_") && field.key().contains(".")).findFirst().orElseThrow();
                check(UiSmokeClicks.field(panel, row, editable.key()), "real framework field selection");
                // Groups must start expanded; two header clicks then collapse and restore the
                // group, and the field must still be selectable afterwards.
                check(!(Boolean) UiSmokeClicks.method(panel, "groupCollapsed", new Class<?>[] {String.class}, editable.key()), "framework group starts expanded");
                check(UiSmokeClicks.group(panel, editable.key()) && (Boolean) UiSmokeClicks.method(panel, "groupCollapsed", new Class<?>[] {String.class}, editable.key()), "actual property group header collapses its fields");
                check(UiSmokeClicks.group(panel, editable.key()) && !(Boolean) UiSmokeClicks.method(panel, "groupCollapsed", new Class<?>[] {String.class}, editable.key()), "actual property group header restores its fields");
                check(UiSmokeClicks.field(panel, row, editable.key()), "reopened property group retains actual field selection");
                // Passes when save is inactive or the snapshot is the administrator one; read-only
                // snapshots must also hide save and the value box.
                check(!((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "save")).active || administrator, "saving is available only to an administrator with valid native input");
                if (!administrator) check(!((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "save")).visible && !((EditBox) UiSmokeClicks.member(panel, "value")).visible, "ordinary read-only snapshots have no mutation input or save control");
                check(((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "reset")).active == administrator, "restore availability follows snapshot permission");
                if (administrator) {
                    // 17 serves as a valid draft. The save state, the editor title, collapsing and
                    // reopening the group, and a resize to the same size must all leave that draft
                    // in place.
                    EditBox value = (EditBox) UiSmokeClicks.member(panel, "value"); value.setValue("17");
                    check(((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "save")).active, "administrator valid numeric input enables actual saving");
                    check(panel.editorTitle().getString().equals(ClientCatalogLabels.fieldLabel(row, editable).getString()), "administrator editor identifies the selected native field");
                    check(UiSmokeClicks.group(panel, editable.key()) && UiSmokeClicks.group(panel, editable.key()), "administrator can collapse and reopen the selected group through genuine clicks");
                    check(((EditBox) UiSmokeClicks.member(panel, "value")).getValue().equals("17"), "group collapse preserves the selected unsaved administrator draft");
                    panel.resize(client, panel.width, panel.height); check(((EditBox) UiSmokeClicks.member(panel, "value")).getValue().equals("17"), "screen resize preserves unsaved administrator draft");
                    // -1 is expected to be rejected: save must go inactive while reset stays
                    // active.
                    if (view.equals("skill-invalid-admin")) { ((EditBox) UiSmokeClicks.member(panel, "value")).setValue("-1"); check(!((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "save")).active && ((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "reset")).active, "invalid numeric input disables saving while native restore remains available"); }
                }
            }
            // minimum-window also clicks the last field and, when a field was already selected,
            // returns to it and requires its draft to be unchanged.
            if (MATRIX.get(caseIndex).phase.equals("minimum-window")) {
                List<CatalogEntry.Field> fields = panel.displayFields(); String selected = (String) UiSmokeClicks.member(panel, "selectedField"); String draft = ((EditBox) UiSmokeClicks.member(panel, "value")).getValue();
                check(!fields.isEmpty() && UiSmokeClicks.field(panel, row, fields.getLast().key()), "minimum real window can scroll to and click the final framework field");
                if (selected != null && !selected.isEmpty()) { check(UiSmokeClicks.field(panel, row, selected), "minimum real window can return to its selected editor field"); check(((EditBox) UiSmokeClicks.member(panel, "value")).getValue().equals(draft), "minimum window scroll preserves the existing field draft"); }
            }
            current = panel;
        }
        // Focus left by the simulated interactions is cleared on whichever screen will be
        // captured.
        current.setFocused(null);
    }

    /**
     * Selects one catalogue entry as a user would: click the kind tab, clear the source filter,
     * search by id and click the first row. It then searches by the entry's display name in the
     * current language and requires the id to stay in the filtered list, leaving that name in the
     * search box for the caller.
     */
    private static void select(FrameworkControlScreen panel, String kind, String id) throws Exception {
        check(UiSmokeClicks.tab(panel, kind), "real tab selects " + kind); ((EditBox) UiSmokeClicks.member(panel, "source")).setValue(""); ((EditBox) UiSmokeClicks.member(panel, "search")).setValue(id);
        check(UiSmokeClicks.catalogRow(panel, 0), "real catalogue row selects " + id); CatalogEntry row = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]);
        check(row != null && row.id().equals(id), "selected real registry identity is exact"); ((EditBox) UiSmokeClicks.member(panel, "search")).setValue(ClientCatalogNames.name(row).getString());
        @SuppressWarnings("unchecked") List<CatalogEntry> filtered = (List<CatalogEntry>) UiSmokeClicks.member(panel, "filtered");
        check(filtered.stream().anyMatch(item -> item.id().equals(id)), "actual current-language display name remains searchable");
    }

    /**
     * Runs after the geometry checks of stage 3, with current already shown at the case's
     * settings. The probe and configuration screens take the simpler path; panel and roster
     * screens get layout assertions, a JSON entry in CASES and an asynchronous screenshot whose
     * pixels finish checks later.
     */
    private static void verifyAndCapture(Minecraft client) throws Exception {
        if (current instanceof VanillaButtonProbe || current instanceof ClientUiConfigScreen) { captureSimpleScreen(client); return; }
        int visible = 0; List<net.minecraft.client.gui.components.AbstractWidget> widgets = new ArrayList<>();
        // Only visible AbstractWidget children are counted and checked against the logical screen
        // bounds.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : current.children()) if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget && widget.visible) {
            check(widget.getX() >= 0 && widget.getY() >= 0 && widget.getWidth() > 0 && widget.getHeight() > 0 && widget.getX() + widget.getWidth() <= current.width && widget.getY() + widget.getHeight() <= current.height, "visible widget remains inside the logical screen: " + widget.getMessage().getString()); visible++; widgets.add(widget);
        }
        // Every pair of visible widgets is compared. Two rectangles are apart when one lies wholly
        // left of, right of, above or below the other, and shared edges are allowed; for example a
        // at x 10 with width 20 and b at x 30 pass because 10 + 20 <= 30.
        for (int i = 0; i < widgets.size(); i++) for (int j = i + 1; j < widgets.size(); j++) {
            net.minecraft.client.gui.components.AbstractWidget a = widgets.get(i), b = widgets.get(j);
            check(a.getX() + a.getWidth() <= b.getX() || b.getX() + b.getWidth() <= a.getX() || a.getY() + a.getHeight() <= b.getY() || b.getY() + b.getHeight() <= a.getY(), "visible controls do not overlap: " + a.getMessage().getString() + " / " + b.getMessage().getString());
        }
        // Screens under 230 logical pixels high need at least 2 catalogue rows, taller ones at
        // least 3.
        check((Integer) UiSmokeClicks.member(current, "rowCount") >= (current.height < 230 ? 2 : 3), "compact catalogue retains usable selection rows at the readable text scale");
        JsonObject entry = new JsonObject(); entry.addProperty("language", client.getLanguageManager().getSelected()); entry.addProperty("view", view()); TestCase testCase = MATRIX.get(caseIndex); entry.addProperty("phase", testCase.phase); entry.addProperty("buttonSkinPack", testCase.skin);
        // The requested scale and the option value recorded in stage 3 are stored separately.
        entry.addProperty("requestedGuiScale", size().scale); entry.addProperty("acceptedGuiOption", appliedGuiOption); entry.addProperty("forceUnicodeFont", client.options.forceUnicodeFont().get()); check(client.options.forceUnicodeFont().get() == testCase.unicode, "panel does not alter the selected Unicode font option"); entry.addProperty("physicalWidth", client.getWindow().getWidth()); entry.addProperty("physicalHeight", client.getWindow().getHeight()); entry.addProperty("logicalWidth", current.width); entry.addProperty("logicalHeight", current.height);
        entry.addProperty("guiScale", client.getWindow().getGuiScale()); entry.addProperty("minecraftGuiWidth", client.getWindow().getGuiScaledWidth()); entry.addProperty("minecraftGuiHeight", client.getWindow().getGuiScaledHeight());
        // Opening and driving the panel must not have changed the GUI option recorded in stage 3.
        PanelCanvas canvas = ((IndependentPanelScreen) current).panelCanvas(); entry.addProperty("panelScale", canvas.scale()); recordTextGrid(entry, client, canvas); check(client.options.guiScale().get() == appliedGuiOption, "opening the panel does not rewrite Minecraft's accepted GUI scale");
        entry.addProperty("visibleWidgets", visible); entry.addProperty("catalogueRows", (Integer) UiSmokeClicks.member(current, "rowCount"));
        JsonArray buttonPixels = new JsonArray(); for (net.minecraft.client.gui.components.AbstractWidget widget : widgets) if (widget instanceof net.minecraft.client.gui.components.Button) {
            // Every visible Button must come from the panel's own button classes.
            check(widget.getClass().getName().contains("PanelButtons$"), "all panel buttons use the independent solid widget skin"); JsonObject sample = new JsonObject();
            // The sample point lies 3 logical pixels inside the button's top-left corner,
            // converted to physical pixels: a button at 10,20 with canvas scale 2 gives pixel
            // 26,46, whose colour finish reads from the screenshot.
            sample.addProperty("x", (int) Math.floor((widget.getX() + 3) * canvas.scale())); sample.addProperty("y", (int) Math.floor((widget.getY() + 3) * canvas.scale())); sample.addProperty("label", widget.getMessage().getString()); buttonPixels.add(sample);
        }
        entry.add("buttonBackgroundPixels", buttonPixels);
        @SuppressWarnings("unchecked") List<CatalogEntry> filtered = (List<CatalogEntry>) UiSmokeClicks.member(current, "filtered"); entry.addProperty("filteredEntries", filtered.size());
        if (current instanceof FrameworkControlScreen panel) {
            // Panel-only layout rules: the workspace starts to the right of the sidebar, and
            // unless related skills are shown, at least one full field row fits.
            PanelLayout layout = (PanelLayout) UiSmokeClicks.member(panel, "layout"); check(layout.workspace().x() > layout.sidebar().right(), "selection sidebar and workspace are separate");
            boolean related = (Boolean) UiSmokeClicks.member(panel, "showSkills"); if (!related) check(panel.visibleFieldCount() >= 1, "small workspace retains at least one complete framework field row");
            boolean editorVisible = ((EditBox) UiSmokeClicks.member(panel, "value")).visible;
            // With the editor visible, field content must end above the input row; without it,
            // save and reset are hidden and the content reaches below the input row's position
            // while staying inside the workspace.
            if (editorVisible) {
                check(layout.content().bottom() <= layout.input().y(), "framework fields do not overlap input or save actions");
            } else {
                check(!((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "save")).visible && !((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "reset")).visible, "read-only snapshots hide all editor controls");
                check(layout.content().bottom() <= layout.workspace().bottom(), "expanded read-only fields remain inside their workspace");
                check(layout.content().bottom() > layout.input().y(), "read-only fields use the space released by editing controls");
            }
            entry.addProperty("fieldRows", panel.visibleFieldCount()); entry.addProperty("relatedSkillsShown", related);
            entry.addProperty("workspaceWidth", layout.workspace().width()); entry.addProperty("workspaceX", layout.workspace().x()); entry.addProperty("editorVisible", editorVisible); entry.addProperty("sourceExpanded", ((EditBox) UiSmokeClicks.member(panel, "source")).visible); entry.addProperty("editorTitle", panel.editorTitle().getString());
            CatalogEntry selected = (CatalogEntry) UiSmokeClicks.method(panel, "selected", new Class<?>[0]); entry.addProperty("nativeRelatedSkills", selected == null ? 0 : selected.relatedSkills().size()); entry.addProperty("selectedField", (String) UiSmokeClicks.member(panel, "selectedField")); entry.addProperty("saveActive", ((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "save")).active);
            // The page buttons exist but must stay hidden.
            check(!((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "previousPage")).visible && !((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(panel, "nextPage")).visible, "continuous catalogue does not present independent page controls");
            // Every displayed field, including the Predator fixture fields added during setup,
            // must be free of the diagnostic keys and of their key=value text.
            for (CatalogEntry.Field field : panel.displayFields()) {
                check(!field.key().startsWith("cd_context.") && !field.key().startsWith("energy_observed_"), "diagnostic observations remain outside player-facing rows");
                String shown = (String) UiSmokeClicks.method(panel, "fieldText", new Class<?>[] {CatalogEntry.Field.class}, field);
                check(!shown.contains("sequence=") && !shown.contains("duration_ticks=") && !shown.contains("payment_boundary=") && !shown.contains("player_uuid="), "framework display does not expose diagnostic internals");
            }
        } else {
            // On roster screens, non-admin views must have all four mutation buttons inactive.
            if (!view().endsWith("-admin")) for (String name : List.of("include", "exclude", "restore", "resetAll")) check(!((net.minecraft.client.gui.components.Button) UiSmokeClicks.member(current, name)).active, "read-only roster cannot send mutations: " + name);
            entry.addProperty("rosterDetailsScroll", (Integer) UiSmokeClicks.member(current, "detailScroll"));
        }
        // For gui-isolation, each entry is compared with every earlier entry of the same phase,
        // language, physical size and view, and the five logical measurements must match exactly.
        // Because scales run 1, 2, 3, 0, the scale 1 entry is the reference for the others.
        if (testCase.phase.equals("gui-isolation")) for (com.google.gson.JsonElement previousElement : CASES) { JsonObject previous = previousElement.getAsJsonObject(); if (previous.get("phase").getAsString().equals(testCase.phase) && previous.get("language").getAsString().equals(testCase.language) && previous.get("physicalWidth").getAsInt() == size().width && previous.get("physicalHeight").getAsInt() == size().height && previous.get("view").getAsString().equals(testCase.view)) for (String property : List.of("logicalWidth", "logicalHeight", "catalogueRows", "visibleWidgets", "filteredEntries")) check(previous.get(property).equals(entry.get(property)), "same physical window preserves " + property + " across Minecraft GUI scales"); }
        // Example: responsive-behavior-en_us-640x360-gui2-skill-readonly.png. Names are unique per
        // case, and the freshness check below fails on a file left over from an earlier run.
        String name = "responsive-" + testCase.phase + "-" + client.getLanguageManager().getSelected() + "-" + size().name + "-gui" + size().scale + "-" + view() + ".png"; Path target = root.resolve("screenshots").resolve(name);
        // The entry is added and SAVING raised before the grab, so finish waits for the file and
        // any error is reported on the next tick through SAVE_FAILURE.
        check(!Files.exists(target), "screenshot target is fresh"); entry.addProperty("screenshot", name); CASES.add(entry); SAVING.incrementAndGet();
        // The callback requires a nonempty file in the screenshots folder under the game directory
        // and keeps only the first failure; SAVING is decremented whatever happens.
        net.minecraft.client.Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), ignored -> {
            try { check(Files.isRegularFile(target) && Files.size(target) > 0, "real render screenshot exists"); }
            catch (Throwable error) { SAVE_FAILURE.compareAndSet(null, error); }
            finally { SAVING.decrementAndGet(); }
        });
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RESPONSIVE_UI_CASE language={} size={} view={} logical={}x{} rows={}", client.getLanguageManager().getSelected(), size().name, view(), current.width, current.height, entry.get("catalogueRows"));
    }

    /**
     * Runs twice. The first call removes the skin pack, restores the incompatible-pack list and
     * starts a reload that goes through stage 2 to stage 4; the second verifies every screenshot
     * and writes the passing proof. Both calls return early while screenshots are still being
     * written.
     */
    private static void finish(Minecraft client) throws Exception {
        if (SAVING.get() != 0) return;
        if (!restoring) { restoring = true; selectButtonSkin(client, false); client.options.incompatibleResourcePacks = new ArrayList<>(originalIncompatible); reload = client.reloadResourcePacks(); stage = 2; return; }
        for (com.google.gson.JsonElement element : CASES) {
            // Adds each screenshot's size and SHA-256 to its entry.
            JsonObject entry = element.getAsJsonObject(); Path image = root.resolve("screenshots").resolve(entry.get("screenshot").getAsString()); entry.addProperty("screenshotBytes", Files.size(image));
            entry.addProperty("screenshotSha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(image))));
            try (InputStream input = Files.newInputStream(image); NativeImage pixels = NativeImage.read(input)) {
                // The pixel holds red in the low byte and blue in bits 16 to 23, and the masks
                // reorder it to 0xRRGGBB; for example 0xff35302d becomes 0x2d3035. skin-probe
                // samples must be one of the two fixture checkerboard colours, and all other
                // samples one of three solid panel colours.
                for (com.google.gson.JsonElement sampleElement : entry.getAsJsonArray("buttonBackgroundPixels")) { JsonObject sample = sampleElement.getAsJsonObject(); int abgr = pixels.getPixelRGBA(sample.get("x").getAsInt(), sample.get("y").getAsInt()), rgb = (abgr & 255) << 16 | (abgr & 65_280) | ((abgr >>> 16) & 255); sample.addProperty("rgb", String.format("%06x", rgb)); if (entry.get("phase").getAsString().equals("skin-probe")) check(rgb == 0xff00ff || rgb == 0x00ff00, "actual vanilla control visibly uses the loaded sentinel skin: " + sample); else check(rgb == 0x2d3035 || rgb == 0x42464c || rgb == 0x222428, "actual panel button pixels preserve the independent solid skin: " + sample); }
                // Only configuration entries carry a description region.
                if (entry.has("configurationDescriptionRegion")) verifyDescriptionPixels(entry, pixels);
            }
        }
        // Most proof fields are constants; the two screenshot counts of 6 equal the
        // unicode-small-window and user-window case counts in matrix.
        // resourcePackSelectionRestored is computed by comparing the current selection with the
        // one saved in prepareButtonSkin.
        JsonObject proof = new JsonObject(); proof.addProperty("passed", true); proof.addProperty("completedAt", OffsetDateTime.now().toString()); proof.addProperty("productionClientRoot", root.toString()); proof.addProperty("userWorldsOpened", false); proof.addProperty("networkEditsSent", false); proof.addProperty("adminSnapshot", "display-only fixture; no server or edit submission"); proof.add("cases", CASES); proof.addProperty("minecraftGuiScaleIsolation", true); proof.addProperty("buttonResourcePackIsolation", true); proof.addProperty("resourcePackSelectionRestored", new ArrayList<>(client.getResourcePackRepository().getSelectedIds()).equals(originalPacks)); proof.addProperty("integerPixelTextScale", true); proof.addProperty("minimumNormalPhysicalTextLineHeight", 18); proof.addProperty("smallChineseUnicodeScreenshots", 6); proof.addProperty("userWindowScreenshots", 6); JsonObject hashes = new JsonObject(); SKIN_HASHES.forEach(hashes::addProperty); proof.add("actualLoadedButtonSpriteSha256", hashes);
        Files.writeString(root.resolve("responsive-ui-proof.json"), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(proof), StandardCharsets.UTF_8);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RESPONSIVE_UI_PASS cases={} languages=2 physical_sizes=4 gui_scale_isolation=true resource_skin_isolation=true real_clicks=true real_screenshots=true no_server_writes=true", CASES.size());
        // done is set before stop so no later tick runs the state machine again.
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_PANEL_READY three_tabs=true readonly=true"); done = true; client.stop();
    }
    /**
     * Looks up NeoForge's ModList through reflection, takes this mod's container and asks its
     * registered IConfigScreenFactory for a screen with no parent. A missing class selects the
     * fallback, while a missing container or factory throws from orElseThrow and fails the case.
     * nativeConfigFactory records for the proof which path was taken.
     */
    private static Screen configFromRegisteredFactory() throws Exception {
        try {
            Class<?> modList = Class.forName("net.neoforged.fml.ModList"), container = Class.forName("net.neoforged.fml.ModContainer"), factoryType = Class.forName("net.neoforged.neoforge.client.gui.IConfigScreenFactory");
            Object list = modList.getMethod("get").invoke(null); @SuppressWarnings("unchecked") Optional<Object> owner = (Optional<Object>) modList.getMethod("getModContainerById", String.class).invoke(list, "tensura_framework_control"); Object modContainer = owner.orElseThrow();
            @SuppressWarnings("unchecked") Optional<Object> optionalFactory = (Optional<Object>) container.getMethod("getCustomExtension", Class.class).invoke(modContainer, factoryType); Object factory = optionalFactory.orElseThrow(); nativeConfigFactory = true;
            return (Screen) factoryType.getMethod("createScreen", container, Screen.class).invoke(factory, modContainer, null);
        } catch (ClassNotFoundException fabricOrLoader) {
            // Fallback used when the NeoForge classes are absent.
            nativeConfigFactory = false; return FrameworkControlClient.configScreen(null);
        }
    }

    /**
     * Records a case for the vanilla probe or the configuration screen from its panel canvas, adds
     * button sample points and, for configuration, the description region, then grabs a screenshot
     * the same way verifyAndCapture does. The file name leaves out the view because each phase and
     * window reaches this path with a single view.
     */
    private static void captureSimpleScreen(Minecraft client) throws Exception {
        PanelCanvas canvas = ((IndependentPanelScreen) current).panelCanvas(); TestCase testCase = MATRIX.get(caseIndex); JsonObject entry = new JsonObject();
        entry.addProperty("phase", testCase.phase); entry.addProperty("language", testCase.language); entry.addProperty("view", testCase.view); entry.addProperty("buttonSkinPack", testCase.skin); entry.addProperty("requestedGuiScale", size().scale); entry.addProperty("physicalWidth", canvas.pixelWidth()); entry.addProperty("physicalHeight", canvas.pixelHeight()); entry.addProperty("logicalWidth", canvas.width()); entry.addProperty("logicalHeight", canvas.height()); entry.addProperty("forceUnicodeFont", client.options.forceUnicodeFont().get()); check(client.options.forceUnicodeFont().get() == testCase.unicode, "configuration screen retains the selected Unicode font option"); entry.addProperty("acceptedGuiOption", appliedGuiOption); entry.addProperty("minecraftGuiWidth", client.getWindow().getGuiScaledWidth()); entry.addProperty("minecraftGuiHeight", client.getWindow().getGuiScaledHeight()); entry.addProperty("guiScale", client.getWindow().getGuiScale()); entry.addProperty("panelScale", canvas.scale()); recordTextGrid(entry, client, canvas);
        if (current instanceof ClientUiConfigScreen) {
            entry.addProperty("nativeNeoForgeConfigFactory", nativeConfigFactory);
            // The region assumes centred description text 32 pixels narrower than the screen,
            // capped at 440 and at least 1, starting at y 64 with 10 pixels per line.
            int textWidth = Math.min(440, Math.max(1, current.width - 32));
            int lines = client.font.split(net.minecraft.network.chat.Component.translatable("tensura_framework_control.config.description"), textWidth).size();
            // Logical bounds become physical pixels, rounded outward. Example: width 427 and scale
            // 2 give text width 395, left 32, right 822 and top 128, and with 3 lines bottom 188.
            JsonObject region = new JsonObject(); region.addProperty("left", (int) Math.floor((current.width - textWidth) / 2.0 * canvas.scale())); region.addProperty("top", (int) Math.floor(64 * canvas.scale())); region.addProperty("right", (int) Math.ceil((current.width + textWidth) / 2.0 * canvas.scale())); region.addProperty("bottom", (int) Math.ceil((64 + lines * 10) * canvas.scale())); region.addProperty("lines", lines); entry.add("configurationDescriptionRegion", region);
        }
        JsonArray samples = new JsonArray(); for (net.minecraft.client.gui.components.events.GuiEventListener child : current.children()) if (child instanceof net.minecraft.client.gui.components.Button button && button.visible) {
            check(button.getX() >= 0 && button.getY() >= 0 && button.getX() + button.getWidth() <= current.width && button.getY() + button.getHeight() <= current.height, "configuration/probe control remains inside independent canvas"); JsonObject sample = new JsonObject(); sample.addProperty("x", (int) Math.floor((button.getX() + 3) * canvas.scale())); sample.addProperty("y", (int) Math.floor((button.getY() + 3) * canvas.scale())); sample.addProperty("label", button.getMessage().getString()); samples.add(sample);
        }
        entry.add("buttonBackgroundPixels", samples); check(client.options.guiScale().get() == appliedGuiOption, "configuration screen does not change Minecraft's accepted GUI scale");
        String name = "responsive-" + testCase.phase + "-" + testCase.language + "-" + size().name + "-gui" + size().scale + ".png"; Path target = root.resolve("screenshots").resolve(name); check(!Files.exists(target), "configuration/probe screenshot target is fresh"); entry.addProperty("screenshot", name); CASES.add(entry); SAVING.incrementAndGet();
        // Unlike the panel path, only the file's existence is checked here.
        net.minecraft.client.Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), ignored -> { try { check(Files.isRegularFile(target), "real vanilla sentinel screenshot exists"); } catch (Throwable error) { SAVE_FAILURE.compareAndSet(null, error); } finally { SAVING.decrementAndGet(); } });
    }
    /**
     * Counts the pixels in the region whose three channels are all at least 120; channel order
     * does not matter because every channel uses the same threshold. The minimum is 20 per line
     * but never below 30, so 3 lines need 60 bright pixels.
     */
    private static void verifyDescriptionPixels(JsonObject entry, NativeImage pixels) {
        JsonObject region = entry.getAsJsonObject("configurationDescriptionRegion"); int bright = 0;
        for (int y = region.get("top").getAsInt(); y < region.get("bottom").getAsInt(); y++) for (int x = region.get("left").getAsInt(); x < region.get("right").getAsInt(); x++) {
            int argb = pixels.getPixelRGBA(x, y), r = argb & 255, g = (argb >>> 8) & 255, b = (argb >>> 16) & 255; if (r >= 120 && g >= 120 && b >= 120) bright++;
        }
        region.addProperty("readableLightTextPixels", bright); region.addProperty("minimumRequired", Math.max(30, region.get("lines").getAsInt() * 20));
        check(bright >= region.get("minimumRequired").getAsInt(), "actual client configuration description remains legible above the background: " + entry.get("screenshot") + " " + region);
    }

    /**
     * Stores the font line height in native and in physical pixels, and whether the canvas scale
     * is a whole number.
     */
    private static void recordTextGrid(JsonObject entry, Minecraft client, PanelCanvas canvas) {
        entry.addProperty("nativeFontLineHeight", client.font.lineHeight);
        entry.addProperty("physicalFontLineHeight", client.font.lineHeight * canvas.scale());
        entry.addProperty("integerPixelTextScale", canvas.scale() == Math.rint(canvas.scale()));
    }

    /**
     * Minimal screen on the panel's canvas base with one standard Button, 200 by 20 and centred,
     * whose click sets clicked.
     */
    private static final class VanillaButtonProbe extends IndependentPanelScreen {
        private net.minecraft.client.gui.components.Button button; private boolean clicked;
        private VanillaButtonProbe() { super(net.minecraft.network.chat.Component.literal("Owned native button resource-pack probe")); }
        @Override protected void initPanel() { button = addRenderableWidget(net.minecraft.client.gui.components.Button.builder(net.minecraft.network.chat.Component.literal("Native vanilla button"), ignored -> clicked = true).bounds(width / 2 - 100, height / 2 - 10, 200, 20).build()); }
        /**
         * The opaque fill and the centred title are drawn first, then super.render draws the
         * button on top.
         */
        @Override public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { graphics.fill(0, 0, width, height, 0xff17191c); graphics.drawCenteredString(font, title, width / 2, height / 2 - 35, 0xffffff); super.render(graphics, mouseX, mouseY, partialTick); }
    }

    /**
     * Called once during setup. It saves the pack selections for later restoration, writes a new
     * resource pack in the game directory's resourcepacks folder that overrides three vanilla
     * button sprites, and stores each sprite's SHA-256 for verifyButtonSkin.
     */
    private static void prepareButtonSkin(Minecraft client) throws Exception {
        originalPacks = List.copyOf(client.getResourcePackRepository().getSelectedIds()); originalOptionPacks = List.copyOf(client.options.resourcePacks); originalIncompatible = List.copyOf(client.options.incompatibleResourcePacks);
        check(client.getResourcePackDirectory().toAbsolutePath().normalize().equals(root.resolve("resourcepacks")), "button skin pack is confined to the owned fixture");
        // The process id makes the folder name unique per run, and a leftover folder with the same
        // name fails the check.
        String folder = "framework-control-button-skin-" + ProcessHandle.current().pid(); Path pack = root.resolve("resourcepacks").resolve(folder); check(!Files.exists(pack), "button skin fixture is new");
        Path sprites = pack.resolve("assets/minecraft/textures/gui/sprites/widget"); Files.createDirectories(sprites);
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":34,\"description\":\"Owned vanilla button-skin isolation test\"}}", StandardCharsets.UTF_8);
        // Each sprite is a 200 by 20 checkerboard of 4-pixel squares in the two colours finish
        // expects for skin-probe. Example: pixel 0,0 gets 0 + 0 = 0 and takes the first colour,
        // while pixel 5,2 gets 1 + 0 = 1 and takes the second.
        for (String name : List.of("button", "button_disabled", "button_highlighted")) { Path target = sprites.resolve(name + ".png"); try (NativeImage image = new NativeImage(200, 20, false)) { for (int y = 0; y < 20; y++) for (int x = 0; x < 200; x++) image.setPixelRGBA(x, y, ((x / 4 + y / 4) % 2 == 0) ? 0xffff00ff : 0xff00ff00); image.writeToFile(target); } SKIN_HASHES.put(name, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(target)))); }
        // The repository is reloaded so it finds the new folder, and the id file/ plus the folder
        // name must then be available.
        skinPackId = "file/" + folder; client.getResourcePackRepository().reload(); check(client.getResourcePackRepository().isAvailable(skinPackId), "native repository discovers the actual button skin pack");
    }
    /**
     * Rebuilds the selection from the saved originals on every call and appends the fixture pack
     * only when enabled, so repeated calls never add it twice. skinActive tells verifyButtonSkin
     * what to expect, and the change takes effect only with the reload that tick starts.
     */
    private static void selectButtonSkin(Minecraft client, boolean enabled) {
        List<String> selected = new ArrayList<>(originalPacks), optionPacks = new ArrayList<>(originalOptionPacks); if (enabled) { selected.add(skinPackId); optionPacks.add(skinPackId); }
        client.getResourcePackRepository().setSelected(selected); client.options.resourcePacks = optionPacks; skinActive = enabled;
    }
    /**
     * Hashes each sprite the resource manager now returns; the hash must equal the fixture's when
     * skinActive is true and differ from it otherwise.
     */
    private static void verifyButtonSkin(Minecraft client) throws Exception {
        for (java.util.Map.Entry<String, String> expected : SKIN_HASHES.entrySet()) {
            Resource resource = client.getResourceManager().getResource(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/sprites/widget/" + expected.getKey() + ".png")).orElseThrow();
            try (InputStream input = resource.open()) { String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input.readAllBytes())); check(actual.equals(expected.getValue()) == skinActive, "native resource manager applies or removes the real overridden " + expected.getKey() + " sprite"); }
        }
    }
    /**
     * Throws AssertionError carrying the description, which tick catches as a failed run.
     */
    private static void check(boolean condition, String description) { if (!condition) throw new AssertionError(description); }
}
