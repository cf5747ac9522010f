/*
 * Shows one race's or mob's skill policy as an editable roster, with an intrinsic and a learnable
 * tab. The left pane lists every catalog skill that matches the search and source boxes, and the
 * right pane describes the selected skill together with the policy's added, removed and native
 * lists. Include, exclude, restore and reset-all each send a network edit and record it in a
 * single Pending slot, which blocks further edits and closing until it resolves. It resolves when
 * a snapshot reaches the acknowledged revision, when a message names the request, or after a
 * ten-second timeout. Snapshots arrive through update, which rereads the race, rebuilds the
 * filtered list and refreshes every control's state.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class RaceSkillConfigScreen extends IndependentPanelScreen {
    /**
     * Outer horizontal margin in pixels; layout, hit tests and scissor bounds all subtract it from
     * the screen edges.
     */
    private static final int MARGIN = 8;
    private static final int GAP = 8;
    private static final int CONTROL_HEIGHT = 20;

    private final FrameworkControlScreen parent;
    private final String raceKey;
    private final CatalogVisuals visuals = new CatalogVisuals();
    /**
     * Last selected skill id per tab kind, so switching tabs returns to the row that was chosen
     * there before.
     */
    private final Map<String, String> selections = new HashMap<>();

    private PanelSnapshot snapshot;
    private CatalogEntry raceRow;
    private RaceSkillPolicy racePolicy;
    /**
     * Active tab, either "intrinsic" or "learnable"; additions, exclusions, native candidates and
     * the text keys all branch on this value.
     */
    private String kind = "intrinsic";
    /**
     * Id of the highlighted skill; refreshFilter resets it to the first filtered row whenever it
     * no longer matches the list.
     */
    private String selectedId;
    private EditBox search;
    private EditBox source;
    private Button include;
    private Button exclude;
    private Button restore;
    private Button resetAll;
    private Button back;
    private Button previous;
    private Button next;
    private Button help;
    private final Map<String, Button> tabs = new LinkedHashMap<>();

    private int leftWidth;
    private int rowCount;
    /**
     * Page index derived from catalogScroll in clampCatalogScroll, capped by maxPage.
     */
    private int page;
    /**
     * Counts ticks up to ten, at which point the list and the detail cache are rebuilt.
     */
    private int nameRefreshTicks;
    private int listY;
    private int listBottom;
    private int rowHeight;
    private int workspaceX;
    private int workspaceWidth;
    private int detailsTop;
    private int detailsBottom;
    /**
     * Detail pane scroll offset in pixels, kept within zero and maximumDetailScroll.
     */
    private int detailScroll;
    private boolean draggingDetails;
    private boolean draggingCatalog;
    private boolean detailsFocused;
    private boolean showHelp;
    private boolean compact;
    /**
     * Distance from the top of the dragged scrollbar thumb to the cursor, so dragging keeps the
     * grabbed point under the mouse.
     */
    private double detailGrabOffset;
    private double catalogGrabOffset;
    /**
     * Catalog scroll offset in pixels as a double, because wheel steps are 1.5 rows and scrollbar
     * drags are fractional.
     */
    private double catalogScroll;
    /**
     * Skill rows keyed by id, rebuilt in readRace; roster lines and their tooltips use it to
     * resolve ids into names.
     */
    private Map<String, CatalogEntry> skillsById = Map.of();
    /**
     * Wrapped detail lines for detailCacheSelection and detailCacheKind; anything else they depend
     * on must clear this field to force a rebuild.
     */
    private List<DetailLine> detailCache;
    private String detailCacheSelection;
    private String detailCacheKind;
    private List<CatalogEntry> filtered = List.of();
    private Component status = Component.empty();
    /**
     * The one edit awaiting the server; while it is set, edit buttons and Back are disabled and
     * onClose refuses to leave.
     */
    private Pending pending;

    /**
     * acknowledgedRevision stays null until saved reports the revision the server stored; started
     * is a System.nanoTime value that tick uses for the timeout.
     */
    private record Pending(long request, String kind, String operation, String skillId, long started,
                           Long acknowledgedRevision) {
    }

    /**
     * skillId is set only on roster lines naming a skill, and render uses it to show a hover
     * tooltip; plain text lines leave it null.
     */
    private record DetailLine(FormattedCharSequence text, int color, String skillId) {
        private DetailLine(FormattedCharSequence text, int color) {
            this(text, color, null);
        }
    }

    /**
     * Keys starting with "mob:" are kept as given, while any other key is normalised through
     * RaceSkillPolicy.raceKey; the mob prefix also picks the title.
     */
    public RaceSkillConfigScreen(FrameworkControlScreen parent, PanelSnapshot snapshot, String raceKey) {
        super(Component.translatable(raceKey.startsWith("mob:")
                ? "tensura_framework_control.mob_skills.title"
                : "tensura_framework_control.race_skills.title"));
        this.parent = Objects.requireNonNull(parent);
        this.snapshot = Objects.requireNonNull(snapshot);
        if (raceKey.startsWith("mob:")) {
            RaceSkillPolicy.id(raceKey.substring("mob:".length()));
            this.raceKey = raceKey;
        } else {
            this.raceKey = RaceSkillPolicy.raceKey(raceKey);
        }
        // Loads the race row, policy and skill index before any widget exists, so refreshFilter
        // and updateControls return early until initPanel runs.
        readRace();
    }

    public String raceKey() {
        return raceKey;
    }

    /**
     * Returns the same value as raceKey.
     */
    public String entryKey() {
        return raceKey;
    }

    private boolean isMob() {
        return raceKey.startsWith("mob:");
    }

    public FrameworkControlScreen parentPanel() {
        return parent;
    }

    /**
     * Adopts a newer snapshot, forwards it to the parent and then rebuilds state in order: race
     * data, save completion, filter, then controls.
     */
    public void update(PanelSnapshot incoming) {
        // Outside local browse, a snapshot with a lower rules revision than the current one is
        // dropped so that late packets cannot roll back the view; equal revisions are accepted.
        if (!FrameworkControlClient.isLocalBrowse() && incoming.rules().revision() < snapshot.rules().revision()) {
            return;
        }
        snapshot = incoming;
        readRace();
        parent.update(incoming);
        boolean saved = completeSave();
        refreshFilter();
        updateControls();
        // The generic "updated" status appears only when this snapshot neither finished a save nor
        // left one waiting, so "saved" and "saving" are not overwritten.
        if (!saved && pending == null) {
            status = text("updated");
        }
    }

    /**
     * Only a matching request with a non-negative revision is recorded, and completion still waits
     * until the held snapshot reaches that revision.
     */
    public void saved(long request, long revision) {
        if (pending != null && pending.request() == request && revision >= 0) {
            pending = new Pending(pending.request(), pending.kind(), pending.operation(), pending.skillId(),
                    pending.started(), revision);
        }
        completeSave();
        updateControls();
    }

    /**
     * A matching request clears the pending edit, yet the status is replaced with the message even
     * when the ids differ.
     */
    public void message(long request, Component message) {
        if (pending != null && pending.request() == request) {
            pending = null;
        }
        status = message;
        updateControls();
    }

    /**
     * Finishes the pending edit once the server has acknowledged a revision and the current
     * snapshot is at least that new; for example, an acknowledgement of 12 with a snapshot at 11
     * waits for the next update.
     */
    private boolean completeSave() {
        if (pending != null && pending.acknowledgedRevision() != null
                && snapshot.rules().revision() >= pending.acknowledgedRevision()) {
            pending = null;
            status = text("saved");
            return true;
        }
        return false;
    }

    public void tick() {
        // A save that is not answered within ten seconds is reported as timed out.
        if (pending != null && System.nanoTime() - pending.started() > 10_000_000_000L) {
            message(pending.request(), Component.translatable("tensura_framework_control.error.timeout"));
        }
        // Every tenth tick the filtered list and detail lines are rebuilt, so name text returned
        // by ClientCatalogNames is picked up again without any input.
        if (++nameRefreshTicks >= 10) {
            nameRefreshTicks = 0;
            detailCache = null;
            refreshFilter();
        }
    }

    /**
     * Called on every open and resize; it recomputes the whole layout, rebuilds every widget and
     * carries the search text over from the previous widgets.
     */
    @Override
    protected void initPanel() {
        detailCache = null;
        draggingCatalog = false;
        draggingDetails = false;
        // Screens shorter than 230 pixels use the compact layout, with 18-pixel controls, 20-pixel
        // rows and smaller offsets throughout.
        compact = height < 230;
        // The left pane takes 38% of the width within 124 to 244 pixels and then leaves at least
        // 188 pixels for the workspace, but never drops below 80; a width of 400 gives 152, while
        // a width of 250 gives 80.
        leftWidth = Math.clamp(width * 38 / 100, 124, 244);
        leftWidth = Math.min(leftWidth, Math.max(80, width - 188));
        workspaceX = leftWidth + GAP;
        workspaceWidth = Math.max(1, width - workspaceX - MARGIN);
        int controlHeight = compact ? 18 : CONTROL_HEIGHT;
        int headerY = compact ? 20 : 24;
        int filterY = compact ? 42 : 50;
        int footerY = height - (compact ? 33 : 37);
        int actionY = height - (compact ? 54 : 62);
        listY = compact ? 84 : 98;
        listBottom = Math.max(listY + 1, height - (compact ? 38 : 42));
        rowHeight = compact ? 20 : 22;
        // Number of whole rows in the list area; for a non-compact height of 300 that is (258 -
        // 98) / 22 = 7.
        rowCount = Math.max(1, (listBottom - listY) / rowHeight);
        detailsTop = compact ? 70 : 84;

        // The details area ends 4 pixels above the action buttons; updateControls moves this edge
        // when the editor buttons are hidden.
        detailsBottom = Math.max(detailsTop + 1, actionY - 4);
        int refreshWidth = Math.clamp(width / 5, 60, 98);
        // The two tabs share the width left after the margins, the refresh button and a gap; each
        // is placed at tabWidth + 4 steps.
        int tabWidth = Math.max(1, (width - (MARGIN * 2) - refreshWidth - GAP) / 2);
        tabs.clear();
        int index = 0;
        for (String tab : List.of("intrinsic", "learnable")) {
            tabs.put(tab, addRenderableWidget(PanelButtons.builder(text(tab), button -> {
                // Saves the old tab's selection before switching, restores the new tab's
                // remembered one and resets both scroll positions; refreshFilter then falls back
                // to the first row when nothing was remembered.
                if (selectedId != null) {
                    selections.put(kind, selectedId);
                }
                kind = tab;
                selectedId = selections.get(tab);
                page = 0;
                catalogScroll = 0;
                detailScroll = 0;
                refreshFilter();
                updateTabs();
            }).bounds(MARGIN + index++ * (tabWidth + 4), headerY, tabWidth, controlHeight).build()));
        }
        int navigationWidth = compact ? 18 : 20;
        int navigationGap = 4;
        // Back sits between the ▲ and ▼ buttons, so its width is the pane width minus the margins
        // and two navigation widths with their gaps.
        back = addRenderableWidget(PanelButtons.builder(
                Component.translatable("tensura_framework_control.roster.back"), button -> onClose())
                .bounds(MARGIN + navigationWidth + navigationGap, footerY,
                        leftWidth - MARGIN * 2 - 2 * (navigationWidth + navigationGap), controlHeight)
                .build());
        back.setTooltip(Tooltip.create(text("back")));
        addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.refresh"), button -> {
                    status = Component.translatable("tensura_framework_control.loading");
                    // Refresh asks for a fresh panel; the result arrives through update.
                    FrameworkControlClient.open();
                }).bounds(width - MARGIN - refreshWidth, headerY, refreshWidth, controlHeight)
                .build());

        // Search and source text are read from the old widgets before they are replaced, so a
        // resize keeps the filter.
        String oldSearch = search == null ? "" : search.getValue();
        String oldSource = source == null ? "" : source.getValue();
        search = new EditBox(font, MARGIN, filterY, leftWidth - MARGIN * 2, controlHeight,
                Component.translatable("tensura_framework_control.search"));
        search.setMaxLength(256);
        search.setHint(Component.translatable("tensura_framework_control.search"));
        search.setValue(oldSearch);
        // Any change to the search text restarts the list at the top and refilters it.
        search.setResponder(ignored -> {
            page = 0;
            catalogScroll = 0;
            detailScroll = 0;
            refreshFilter();
        });
        addRenderableWidget(search);
        source = new EditBox(font, MARGIN, compact ? 63 : 73, leftWidth - MARGIN * 2, controlHeight,
                Component.translatable("tensura_framework_control.source"));
        source.setMaxLength(256);
        source.setHint(Component.translatable("tensura_framework_control.source"));
        source.setValue(oldSource);
        source.setTooltip(Tooltip.create(Component.translatable("tensura_framework_control.source_hint")));
        // The source filter resets scroll and refilters in the same way as the search box.
        source.setResponder(ignored -> {
            page = 0;
            catalogScroll = 0;
            detailScroll = 0;
            refreshFilter();
        });
        addRenderableWidget(source);

        // Toggles between help text and the roster view in the details pane; the cache is cleared
        // because its key does not include showHelp, and focus moves to the details pane.
        help = addRenderableWidget(PanelButtons.builder(Component.literal("?"), button -> {
            showHelp = !showHelp;
            detailCache = null;
            detailScroll = 0;
            help.setMessage(Component.literal(showHelp ? "×" : "?"));
            detailsFocused = true;
            setFocused(null);
        }).bounds(width - MARGIN - 20, compact ? 42 : 51, 20, controlHeight).build());
        help.setMessage(Component.literal(showHelp ? "×" : "?"));

        // The three action buttons are placed with 3-pixel gaps, and restore takes whatever width
        // remains; a workspace 200 pixels wide gives 64, 64 and 66.
        int third = (workspaceWidth - 6) / 3;
        include = addRenderableWidget(
                PanelButtons.builder(text("include"), button -> submit("include")).bounds(workspaceX, actionY, third,
                        controlHeight).build());
        exclude = addRenderableWidget(
                PanelButtons.builder(text("exclude"), button -> submit("exclude")).bounds(
                        workspaceX + third + 3, actionY, third, controlHeight).build());
        restore = addRenderableWidget(
                PanelButtons.builder(text("restore"), button -> submit("restore")).bounds(
                        workspaceX + (third + 3) * 2, actionY, workspaceWidth - (third + 3) * 2,
                        controlHeight).build());
        resetAll = addRenderableWidget(
                PanelButtons.builder(text("reset_all"), button -> resetAll()).bounds(workspaceX, footerY,
                        workspaceWidth, controlHeight).build());
        // ▲ and ▼ scroll the catalog by one full viewport height.
        previous = addRenderableWidget(PanelButtons.builder(Component.literal("▲"), button -> scrollCatalog(-catalogViewport()))
                .bounds(MARGIN, footerY, navigationWidth, controlHeight).build());
        next = addRenderableWidget(PanelButtons.builder(Component.literal("▼"), button -> scrollCatalog(catalogViewport()))
                .bounds(leftWidth - MARGIN - navigationWidth, footerY, navigationWidth, controlHeight).build());
        refreshFilter();
        updateTabs();
        updateControls();
    }

    /**
     * Looks up the race row, which can be null when the catalog lacks this key, picks the mob or
     * race policy, and indexes all skill rows by id, where a later duplicate id replaces an
     * earlier one.
     */
    private void readRace() {
        raceRow = snapshot.catalog().stream().filter(row -> row.key().equals(raceKey)).findFirst().orElse(null);
        racePolicy = isMob() ? snapshot.rules().mobSkillPolicy(raceKey) : snapshot.rules().raceSkillPolicy(raceKey);
        Map<String, CatalogEntry> entries = new HashMap<>();
        snapshot.catalog().stream().filter(row -> row.kind().equals("skill"))
                .forEach(row -> entries.put(row.id(), row));
        skillsById = entries;
        detailCache = null;
    }

    private CatalogEntry race() {
        return raceRow;
    }

    /**
     * Resolves the selection only among the filtered rows, so a skill hidden by the filter counts
     * as no selection.
     */
    private CatalogEntry selected() {
        return filtered.stream().filter(row -> row.id().equals(selectedId)).findFirst().orElse(null);
    }

    private RaceSkillPolicy policy() {
        return racePolicy;
    }

    private List<String> additions() {
        return kind.equals("intrinsic") ? policy().intrinsicAdd() : policy().learnableAdd();
    }

    private List<String> exclusions() {
        return kind.equals("intrinsic") ? policy().intrinsicRemove() : policy().learnableRemove();
    }

    /**
     * Lists the native skills for the active tab, or an empty list when the race row or its skill
     * options are absent.
     */
    private List<String> nativeCandidates() {
        CatalogEntry row = race();
        if (row == null || row.raceSkillOptions() == null) {
            return List.of();
        }
        return kind.equals("intrinsic")
                ? row.raceSkillOptions().nativeIntrinsic()
                : row.raceSkillOptions().nativeLearnable();
    }

    private boolean removalSupported() {
        CatalogEntry row = race();
        return row != null && row.raceSkillOptions() != null && (kind.equals("intrinsic")
                ? row.raceSkillOptions().intrinsicRemovalSupported()
                : row.raceSkillOptions().learnableRemovalSupported());
    }

    /**
     * A skill counts as learnable only if its catalog row carries a "learning_required" field; a
     * null row is not learnable.
     */
    private boolean learningSupported(CatalogEntry row) {
        return row != null && row.fields().stream().anyMatch(field -> field.key().equals("learning_required"));
    }

    /**
     * Editing needs edit rights, a live connection outside local browse, and race skill options in
     * the catalog.
     */
    private boolean canEdit() {
        return snapshot.canEdit() && !FrameworkControlClient.isLocalBrowse() && FrameworkControlNetwork.available()
                && race() != null && race().raceSkillOptions() != null;
    }

    /**
     * Additions are checked first, so an id present in both the added and removed lists reports as
     * included.
     */
    private String state(CatalogEntry row) {
        if (additions().contains(row.id())) {
            return "included";
        }
        if (exclusions().contains(row.id())) {
            return "excluded";
        }
        return nativeCandidates().contains(row.id()) ? "native_candidate" : "native_unlisted";
    }

    /**
     * Green marks added skills, red marks removed ones, and grey marks everything else, in the
     * same order as state.
     */
    private int stateColor(CatalogEntry row) {
        return additions().contains(row.id()) ? 0x91DCA1
                : exclusions().contains(row.id()) ? 0xF29B91
                        : 0xC2C2C2;
    }

    /**
     * Does nothing until initPanel has created the filter boxes, because tick and update can call
     * it earlier.
     */
    private void refreshFilter() {
        if (search == null || source == null) {
            return;
        }
        String before = selectedId;
        Set<String> added = new HashSet<>(additions());
        Set<String> removed = new HashSet<>(exclusions());
        Set<String> nativeIds = new HashSet<>(nativeCandidates());
        // Edited skills come first, then native candidates, then everything else.
        filtered = snapshot.catalog().stream().filter(row -> row.kind().equals("skill"))
                .filter(row -> CatalogSearch.matches(search.getValue(), source.getValue(),
                        ClientCatalogNames.name(row).getString(), ClientCatalogLabels.searchAliases(row),
                        row.id(), row.source(), row.category()))
                .sorted(Comparator
                        .comparingInt((CatalogEntry row) -> added.contains(row.id()) || removed.contains(row.id())
                                ? 0 : nativeIds.contains(row.id()) ? 1 : 2)
                        .thenComparing(CatalogEntry::key))
                .toList();
        // Clamps the scroll after the list changes length, so a shorter result does not leave the
        // view scrolled past its end.
        clampCatalogScroll();
        if (selected() == null) {
            selectedId = filtered.isEmpty() ? null : filtered.getFirst().id();
        }
        // The details scroll resets only when the selection actually changed.
        if (!Objects.equals(before, selectedId)) {
            detailScroll = 0;
        }
        if (selectedId != null) {
            selections.put(kind, selectedId);
        }
        updateControls();
    }

    /**
     * Last page index; for 15 rows at 7 rows per page it is (15 - 1) / 7 = 2.
     */
    private int maxPage() {
        return Math.max(0, (filtered.size() - 1) / Math.max(1, rowCount));
    }

    /**
     * The active tab is disabled and labelled as current; every tab gets the same future_only
     * tooltip.
     */
    private void updateTabs() {
        tabs.forEach((tab, button) -> {
            button.active = !tab.equals(kind);
            button.setMessage(tab.equals(kind)
                    ? Component.translatable("tensura_framework_control.tab.current", text(tab))
                    : text(tab));
            button.setTooltip(Tooltip.create(text("future_only")));
        });
    }

    /**
     * Does nothing before initPanel has created the buttons.
     */
    private void updateControls() {
        if (include == null) {
            return;
        }
        // Editor buttons are visible to anyone with edit rights outside local browse, but canEdit
        // also requires the network and race skill options, so they may be shown yet inactive.
        boolean showEditor = snapshot.canEdit() && !FrameworkControlClient.isLocalBrowse();
        include.visible = showEditor;
        exclude.visible = showEditor;
        restore.visible = showEditor;
        resetAll.visible = showEditor;
        // With the editor hidden, the details pane extends to 18 pixels above the bottom edge.
        detailsBottom = Math.max(detailsTop + 1, showEditor ? include.getY() - 4 : height - 18);
        CatalogEntry row = selected();
        // Because allowed already requires a non-null row, the row.id() calls below are reached
        // only when a row exists, thanks to short-circuiting.
        boolean allowed = canEdit() && pending == null && row != null;
        // Intrinsic skills can always be included; learnable skills only when the row supports
        // learning; either way only when not already added.
        include.active = allowed && (kind.equals("intrinsic") || learningSupported(row)) && !additions().contains(row.id());
        exclude.active = allowed && removalSupported() && !exclusions().contains(row.id());
        restore.active = allowed && (additions().contains(row.id()) || exclusions().contains(row.id()));
        resetAll.active = canEdit() && pending == null && !policy().isEmpty();
        back.active = pending == null;
        previous.active = catalogScroll > 0;
        next.active = catalogScroll < maximumCatalogScroll();
        // With no selection on the learnable tab, learningSupported(null) is false, so the tooltip
        // shows learning_unsupported.
        include.setTooltip(Tooltip.create(text(kind.equals("learnable") && !learningSupported(row)
                ? "learning_unsupported" : "include_hint")));
        exclude.setTooltip(Tooltip.create(text(removalSupported()
                ? "exclude_hint" : "removal_unsupported")));
        restore.setTooltip(Tooltip.create(text("restore_hint")));
        resetAll.setTooltip(Tooltip.create(text("reset_all_hint")));
        // The help tooltip gathers the general explanation and adds the unsupported notes that
        // apply to the current tab and row.
        MutableComponent explanation = Component.translatable("tensura_framework_control.roster.help")
                .append("\n\n").append(text("future_only")).append("\n\n").append(text("native_hint"));
        if (kind.equals("learnable") && !learningSupported(row)) {
            explanation.append("\n\n").append(text("learning_unsupported"));
        }
        if (!removalSupported()) {
            explanation.append("\n\n").append(text("removal_unsupported"));
        }
        help.setTooltip(Tooltip.create(explanation));
    }

    /**
     * Checks the same conditions that enable the buttons before sending, then records the pending
     * edit with the current rules revision; a negative request id or a runtime exception only sets
     * an unavailable status.
     */
    private void submit(String operation) {
        CatalogEntry row = selected();
        if (!canEdit() || pending != null || row == null
                || operation.equals("include") && kind.equals("learnable") && !learningSupported(row)
                || operation.equals("exclude") && !removalSupported()) {
            return;
        }
        try {
            long request = isMob()
                    ? FrameworkControlNetwork.editMobSkill(snapshot.rules().revision(), raceKey, kind, operation,
                    row.id())
                    : FrameworkControlNetwork.editRaceSkill(snapshot.rules().revision(), raceKey, kind, operation,
                    row.id());
            if (request < 0) {
                status = Component.translatable("tensura_framework_control.error.unavailable");
                return;
            }
            pending = new Pending(request, kind, operation, row.id(), System.nanoTime(), null);
            status = Component.translatable("tensura_framework_control.saving");
            updateControls();
        } catch (RuntimeException failure) {
            status = Component.translatable("tensura_framework_control.error.unavailable");
        }
    }

    /**
     * Clears the whole policy for this race or mob; the pending entry stores "reset_all" as its
     * operation along with the current selection.
     */
    private void resetAll() {
        if (!canEdit() || pending != null || policy().isEmpty()) {
            return;
        }
        try {
            long request = isMob()
                    ? FrameworkControlNetwork.resetMobSkills(snapshot.rules().revision(), raceKey)
                    : FrameworkControlNetwork.resetRaceSkills(snapshot.rules().revision(), raceKey);
            if (request < 0) {
                status = Component.translatable("tensura_framework_control.error.unavailable");
                return;
            }
            pending = new Pending(request, kind, "reset_all", selectedId, System.nanoTime(), null);
            status = Component.translatable("tensura_framework_control.saving");
            updateControls();
        } catch (RuntimeException failure) {
            status = Component.translatable("tensura_framework_control.error.unavailable");
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        panel(graphics, MARGIN - 2, compact ? 40 : 48, leftWidth, height - 15);
        panel(graphics, workspaceX - 3, compact ? 40 : 48, width - MARGIN + 2, height - 15);
    }

    /**
     * Draws a translucent box with lighter top and left edges and darker bottom and right edges;
     * right and bottom are absolute coordinates, not sizes.
     */
    private void panel(GuiGraphics graphics, int x, int y, int right, int bottom) {
        graphics.fill(x, y, right, bottom, 0xA0121212);
        graphics.fill(x, y, right, y + 1, 0xFF626262);
        graphics.fill(x, bottom - 1, right, bottom, 0xFF393939);
        graphics.fill(x, y + 1, x + 1, bottom - 1, 0xFF626262);
        graphics.fill(right - 1, y + 1, right, bottom - 1, 0xFF393939);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        CatalogEntry race = race();
        // Without a catalog row, the heading falls back to the key minus its first four characters
        // for mob keys and five for race keys.
        String name = race == null ? raceKey.substring(isMob() ? 4 : 5) : ClientCatalogNames.name(race).getString();
        Component heading = text("heading", name);
        // Tooltip candidates are assigned in drawing order, so a later hover region overrides an
        // earlier one and only the last one is drawn.
        Component tooltip = null;
        int titleY = compact ? 7 : 9;
        graphics.drawString(font, font.plainSubstrByWidth(heading.getString(), width - MARGIN * 2), MARGIN,
                titleY, 0xFFFFFF);
        if (mouseY >= (compact ? titleY - 2 : 6) && mouseY < (compact ? titleY + font.lineHeight + 2 : 21)) {
            tooltip = heading;
        }
        clampCatalogScroll();
        // Draws from the first row that is even partly visible; the extra row in visibleRows
        // covers one partly shown row at each edge, so a 160-pixel view with 22-pixel rows draws
        // (160 + 21) / 22 + 1 = 9 rows.
        int first = (int) (catalogScroll / rowHeight);
        int visibleRows = (catalogViewport() + rowHeight - 1) / rowHeight + 1;
        graphics.enableScissor(MARGIN - 2, listY, leftWidth - MARGIN, listBottom);
        for (int index = 0; index < visibleRows && first + index < filtered.size(); index++) {
            CatalogEntry row = filtered.get(first + index);
            // rosterEntryY returns a row's vertical centre, so half a row is subtracted to get its
            // top edge.
            int y = rosterEntryY(first + index) - rowHeight / 2;
            // Hover is limited to the list bounds because rows partly outside the scissor are
            // still drawn.
            boolean hovered = mouseX >= MARGIN - 2 && mouseX < leftWidth - MARGIN
                    && mouseY >= Math.max(y, listY) && mouseY < Math.min(y + rowHeight, listBottom);
            if (row.id().equals(selectedId)) {
                graphics.fill(MARGIN - 1, y, leftWidth - MARGIN - 1, y + rowHeight - 1, 0x665E5E5E);
                graphics.fill(MARGIN - 1, y, MARGIN, y + rowHeight - 1, 0xFFDBDBDB);
            } else if (hovered) {
                graphics.fill(MARGIN - 1, y, leftWidth - MARGIN - 1, y + rowHeight - 1, 0x334B4B4B);
            }
            visuals.renderSkill(graphics, row.id(), MARGIN + 3, y + (rowHeight - 16) / 2, 16);
            int labelWidth = Math.max(1, leftWidth - MARGIN - 40);
            graphics.drawString(font,
                    font.plainSubstrByWidth(ClientCatalogNames.name(row).getString(), labelWidth), 32,
                    y + (compact ? (rowHeight - font.lineHeight) / 2 : 7), 0xFFFFFF);
            String label = kind.equals("learnable") && !learningSupported(row)
                    ? "not_learnable" : state(row);
            // Edited rows get a small coloured bar at the right edge in their state colour, made
            // opaque.
            if (additions().contains(row.id()) || exclusions().contains(row.id())) {
                graphics.fill(leftWidth - MARGIN - 5, y + 5, leftWidth - MARGIN - 3,
                        y + rowHeight - 5, 0xFF000000 | stateColor(row));
            }
            if (hovered) {
                tooltip = ClientCatalogNames.name(row).copy()
                        .append("\n" + row.id() + "\n" + row.source() + "\n")
                        .append(text(label));
            }
        }
        graphics.disableScissor();
        if (maximumCatalogScroll() > 0) {
            drawCatalogScrollbar(graphics);
        }
        CatalogEntry row = selected();
        if (row != null) {
            int selectedY = compact ? 42 : 51;
            visuals.renderSkill(graphics, row.id(), workspaceX, selectedY, 24);
            Component selectedName = ClientCatalogNames.name(row);
            List<FormattedCharSequence> lines = font.split(selectedName, Math.max(1, workspaceWidth - 56));
            for (int index = 0; index < Math.min(2, lines.size()); index++) {
                graphics.drawString(font, lines.get(index), workspaceX + 30, selectedY + 1 + index * (font.lineHeight + 1), 0xFFFFFF);
            }
            // The header tooltip region excludes the right 24 pixels, where the help button sits.
            if (mouseX >= workspaceX && mouseX < width - MARGIN - 24
                    && mouseY >= (compact ? 40 : 48) && mouseY < detailsTop) {
                tooltip = selectedName.copy().append("\n" + row.id() + "\n" + row.source());
            }
            List<DetailLine> details = detailLines(row);
            int maxScroll = maximumDetailScroll(details.size());
            // Clamped on every frame because the line count can shrink after a resize or a policy
            // change.
            detailScroll = Math.clamp(detailScroll, 0, maxScroll);
            graphics.enableScissor(workspaceX, detailsTop, width - MARGIN, detailsBottom);
            for (int index = 0; index < details.size(); index++) {
                // Lines are spaced lineHeight + 2 apart and shifted by the scroll; lines entirely
                // outside the pane are skipped.
                int y = detailsTop + index * (font.lineHeight + 2) - detailScroll;
                if (y + font.lineHeight <= detailsTop || y >= detailsBottom) {
                    continue;
                }
                DetailLine line = details.get(index);
                graphics.drawString(font, line.text(), workspaceX, y, line.color());
                // The rightmost 7 pixels are kept for the scrollbar, so hovering there shows no
                // tooltip.
                if (line.skillId() != null && mouseX >= workspaceX
                        && mouseX < width - MARGIN - 7 && mouseY >= Math.max(y, detailsTop)
                        && mouseY < Math.min(y + font.lineHeight + 2, detailsBottom)) {
                    CatalogEntry listed = skillsById.get(line.skillId());
                    tooltip = listed == null ? Component.literal(line.skillId())
                            : ClientCatalogNames.name(listed).copy()
                                    .append("\n" + listed.id() + "\n" + listed.source());
                }
            }
            graphics.disableScissor();
            if (maxScroll > 0) {
                drawDetailScrollbar(graphics, details.size(), maxScroll);
            }
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(Component.translatable(
                    "tensura_framework_control.entries", 0, 1, 1).getString(), workspaceWidth), workspaceX, detailsTop, 0xABC6DF);
        }
        String access = FrameworkControlClient.isLocalBrowse()
                ? "tensura_framework_control.local_browse"
                : snapshot.canEdit() ? "tensura_framework_control.admin"
                        : "tensura_framework_control.readonly";
        Component accessText = Component.translatable(access);
        graphics.drawString(font, font.plainSubstrByWidth(accessText.getString(), leftWidth - MARGIN * 2),
                MARGIN, height - 11, 0xBFBFBF
        );
        graphics.drawString(
                font, font.plainSubstrByWidth(status.getString(), workspaceWidth), workspaceX, height - 11, 0xFFD580
        );
        // The bottom 15 pixels show the access text on the left and the status on the right as
        // full tooltips, since both are cut to width when drawn.
        if (mouseY >= height - 15) {
            tooltip = mouseX < leftWidth ? accessText : status;
        }
        if (tooltip != null && !tooltip.getString().isEmpty()) {
            graphics.renderTooltip(font, font.split(tooltip, Math.min(320, width - 16)), mouseX, mouseY);
        }
    }

    /**
     * Returns the cached lines when the selection and tab are unchanged; policy, help and size
     * changes reach this method only through the places that set detailCache to null.
     */
    private List<DetailLine> detailLines(CatalogEntry row) {
        if (detailCache != null && row.id().equals(detailCacheSelection) && kind.equals(detailCacheKind)) {
            return detailCache;
        }
        List<DetailLine> lines = new ArrayList<>();
        // The first line is always the selected skill's state, in its state colour.
        appendDetails(lines, text(state(row)), stateColor(row));
        if (showHelp) {
            appendDetails(lines, text("future_only"), 0xD7C18C);
            appendDetails(lines, text("native_hint"), 0xC2C2C2);
            if (kind.equals("learnable") && !learningSupported(row)) {
                appendDetails(lines, text("learning_unsupported"), 0xF29B91);
            }
            if (!removalSupported()) {
                appendDetails(lines, text("removal_unsupported"), 0xF29B91);
            }
        } else {
            // Without help, the pane shows the future-only note, a not-learnable warning where it
            // applies, and then the added, removed and native groups of the active tab.
            appendDetails(lines, Component.translatable(isMob()
                    ? "tensura_framework_control.roster.future_mob"
                    : "tensura_framework_control.roster.future"), 0xD7C18C);
            if (kind.equals("learnable") && !learningSupported(row)) {
                appendDetails(lines, text("not_learnable"), 0xF29B91);
            }
            appendRosterGroup(lines, "added", additions(), 0x91DCA1);
            appendRosterGroup(lines, "removed", exclusions(), 0xF29B91);
            appendRosterGroup(lines, "native", nativeCandidates(), 0xC2C2C2);
        }
        detailCacheSelection = row.id();
        detailCacheKind = kind;
        // Stored as an immutable copy, so callers cannot change the cache.
        detailCache = List.copyOf(lines);
        return detailCache;
    }

    /**
     * Wraps the message to the workspace width minus 9 pixels, which keeps text clear of the
     * scrollbar strip.
     */
    private void appendDetails(List<DetailLine> lines, Component message, int color) {
        for (FormattedCharSequence line : font.split(message, Math.max(1, workspaceWidth - 9))) {
            lines.add(new DetailLine(line, color));
        }
    }

    /**
     * Writes a header with the list size followed either by an "empty" line or by one indented
     * entry per id; ids missing from the catalog are shown raw, and every line carries its id for
     * tooltips.
     */
    private void appendRosterGroup(List<DetailLine> lines, String section, List<String> ids, int color) {
        appendDetails(lines, Component.translatable("tensura_framework_control.roster." + section)
                .append(" (" + ids.size() + ")"), color);
        if (ids.isEmpty()) {
            appendDetails(lines, Component.literal("  ")
                    .append(Component.translatable("tensura_framework_control.roster.empty")), 0x929292);
            return;
        }
        for (String id : ids) {
            CatalogEntry entry = skillsById.get(id);
            Component label = entry == null ? Component.literal(id) : ClientCatalogNames.name(entry);
            for (FormattedCharSequence line : font.split(Component.literal("  ").append(label),
                    Math.max(1, workspaceWidth - 9))) {

                lines.add(new DetailLine(line, 0xEEEEEE, id));
            }
        }
    }

    /**
     * Content height minus viewport height; 20 lines at 11 pixels each in a 150-pixel pane give
     * 220 - 150 = 70.
     */
    private int maximumDetailScroll(int lines) {
        return Math.max(0, lines * (font.lineHeight + 2) - (detailsBottom - detailsTop));
    }

    /**
     * The thumb is sized to the viewport squared over the content height, kept between 12 pixels
     * (or the viewport) and the viewport; with 150 over 220 it is 102, and scroll 35 of 70 places
     * it 35 * 48 / 70 = 24 pixels down. Callers guarantee maxScroll > 0.
     */
    private void drawDetailScrollbar(GuiGraphics graphics, int lines, int maxScroll) {
        int viewport = detailsBottom - detailsTop;
        int thumb = Math.clamp(viewport * viewport / Math.max(1, lines * (font.lineHeight + 2)),
                Math.min(12, viewport), viewport);
        int y = detailsTop + detailScroll * (viewport - thumb) / maxScroll;
        graphics.fill(width - MARGIN - 4, detailsTop, width - MARGIN - 1, detailsBottom, 0xFF292929);
        graphics.fill(width - MARGIN - 4, y, width - MARGIN - 1, y + thumb, 0xFF999999);
    }

    /**
     * At least 1, so that thumb and fraction calculations never divide by zero.
     */
    private int catalogViewport() {
        return Math.max(1, listBottom - listY);
    }

    private double maximumCatalogScroll() {
        return Math.max(0, filtered.size() * (double) rowHeight - catalogViewport());
    }

    /**
     * Keeps the scroll within range and derives the page from it; with 7 rows of 22 pixels, a
     * scroll of 160 lands on page 1.
     */
    private void clampCatalogScroll() {
        catalogScroll = Math.clamp(catalogScroll, 0, maximumCatalogScroll());
        page = Math.min(maxPage(), (int) (catalogScroll / Math.max(1, rowCount * rowHeight)));
    }

    private void scrollCatalog(double amount) {
        catalogScroll += amount;
        clampCatalogScroll();
        updateControls();
    }

    /**
     * Called only when maximumCatalogScroll is positive, so the division below is defined.
     */
    private void drawCatalogScrollbar(GuiGraphics graphics) {
        int viewport = catalogViewport();
        int thumb = catalogThumb();
        int y = listY + (int) Math.round(catalogScroll * (viewport - thumb) / maximumCatalogScroll());
        graphics.fill(leftWidth - 6, listY, leftWidth - 3, listBottom, 0xFF292929);
        graphics.fill(leftWidth - 6, y, leftWidth - 3, y + thumb, 0xFF999999);
    }

    private int catalogThumb() {
        int viewport = catalogViewport();
        return Math.clamp(viewport * viewport / Math.max(1, filtered.size() * rowHeight),
                Math.min(12, viewport), viewport);
    }

    /**
     * Vertical centre of a filtered row in screen coordinates, taking the current scroll into
     * account.
     */
    int rosterEntryY(int absoluteIndex) {
        return listY + absoluteIndex * rowHeight - (int) Math.round(catalogScroll) + rowHeight / 2;
    }

    /**
     * Centre of the row that is visibleIndex rows after the first partly visible one.
     */
    int rosterRowY(int visibleIndex) {
        return rosterEntryY((int) (catalogScroll / rowHeight) + visibleIndex);
    }

    @Override
    protected boolean canvasMouseClicked(double mouseX, double mouseY, int button) {
        // Checks the scrollbar strip, from leftWidth - MARGIN to leftWidth, before the rows, and
        // only when the list can scroll.
        if (button == 0 && mouseX >= leftWidth - MARGIN && mouseX < leftWidth
                && mouseY >= listY && mouseY < listBottom && maximumCatalogScroll() > 0) {
            int viewport = catalogViewport();
            int thumb = catalogThumb();
            int thumbY = listY + (int) Math.round(catalogScroll * (viewport - thumb) / maximumCatalogScroll());
            // Pressing on the thumb keeps the grab point; pressing elsewhere on the strip centres
            // the thumb under the cursor and jumps to that position.
            catalogGrabOffset = mouseY >= thumbY && mouseY < thumbY + thumb ? mouseY - thumbY : thumb / 2.0;
            draggingCatalog = true;
            detailsFocused = false;
            setFocused(null);
            dragCatalog(mouseY);
            return true;
        }
        // A click anywhere in the details pane gives it keyboard focus for Page Up and Page Down
        // and is consumed, even when it does not land on the scrollbar.
        if (button == 0 && mouseX >= workspaceX && mouseX < width - MARGIN
                && mouseY >= detailsTop && mouseY < detailsBottom) {
            detailsFocused = true;
            setFocused(null);
            CatalogEntry row = selected();
            if (row != null && mouseX >= width - MARGIN - 7) {
                int lines = detailLines(row).size();
                int maxScroll = maximumDetailScroll(lines);
                if (maxScroll > 0) {
                    int viewport = detailsBottom - detailsTop;
                    int thumb = Math.clamp(viewport * viewport / Math.max(1, lines * (font.lineHeight + 2)),
                            Math.min(12, viewport), viewport);
                    int thumbY = detailsTop + detailScroll * (viewport - thumb) / maxScroll;
                    detailGrabOffset = mouseY >= thumbY && mouseY < thumbY + thumb
                            ? mouseY - thumbY : thumb / 2.0;
                    draggingDetails = true;
                    dragDetails(mouseY);
                    return true;
                }
            }
            return true;
        }
        if (button == 0 && mouseX >= MARGIN - 2 && mouseX < leftWidth - MARGIN
                && mouseY >= listY && mouseY < listBottom) {
            // Converts the click into an absolute row index; with mouseY 130, listY 98, scroll 44
            // and rows of 22, (32 + 44) / 22 = 3, the fourth row.
            int index = ((int) mouseY - listY + (int) Math.round(catalogScroll)) / rowHeight;
            if (index >= 0 && index < filtered.size()) {
                selectedId = filtered.get(index).id();
                selections.put(kind, selectedId);
                detailScroll = 0;
                detailsFocused = false;
                setFocused(null);
                updateControls();
                return true;
            }
        }
        return super.canvasMouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean canvasMouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Horizontal-only scrolling is passed on unchanged.
        if (vertical == 0) {
            return super.canvasMouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        if (mouseX >= MARGIN - 2 && mouseX < leftWidth && mouseY >= listY && mouseY < listBottom) {
            // One wheel notch moves the catalog 1.5 rows; a positive vertical value scrolls up.
            scrollCatalog(-vertical * rowHeight * 1.5);
            detailsFocused = false;
            return true;
        }
        if (mouseX >= workspaceX && mouseX < width - MARGIN
                && mouseY >= detailsTop && mouseY < detailsBottom) {
            // One wheel notch moves the details pane three lines.
            scrollDetails((int) Math.round(-vertical * (font.lineHeight + 2) * 3));
            detailsFocused = true;
            return true;
        }
        return super.canvasMouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    private void scrollDetails(int amount) {
        CatalogEntry row = selected();
        detailScroll = row == null ? 0 : Math.clamp(detailScroll + amount, 0, maximumDetailScroll(detailLines(row).size()));
    }

    private void dragDetails(double mouseY) {
        CatalogEntry row = selected();
        if (row == null) {
            return;
        }
        int lines = detailLines(row).size();
        int viewport = detailsBottom - detailsTop;
        int maxScroll = maximumDetailScroll(lines);
        int thumb = Math.clamp(viewport * viewport / Math.max(1, lines * (font.lineHeight + 2)),
                Math.min(12, viewport), viewport);
        // Maps the thumb's top edge across the free track to a fraction between 0 and 1 of the
        // maximum scroll.
        double fraction = Math.clamp((mouseY - detailsTop - detailGrabOffset)
                / Math.max(1, viewport - thumb), 0, 1);
        detailScroll = (int) Math.round(fraction * maxScroll);
    }

    /**
     * Same mapping as dragDetails, applied to the catalog, followed by a clamp and refreshed ▲ and
     * ▼ states.
     */
    private void dragCatalog(double mouseY) {
        double fraction = Math.clamp((mouseY - listY - catalogGrabOffset)
                / Math.max(1, catalogViewport() - catalogThumb()), 0, 1);
        catalogScroll = fraction * maximumCatalogScroll();
        clampCatalogScroll();
        updateControls();
    }

    @Override
    protected boolean canvasMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Details dragging is checked first; only one drag flag is set by a single press.
        if (button == 0 && draggingDetails) {
            dragDetails(mouseY);
            return true;
        }
        if (button == 0 && draggingCatalog) {
            dragCatalog(mouseY);
            return true;
        }
        return super.canvasMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    protected boolean canvasMouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingDetails) {
            draggingDetails = false;
            return true;
        }
        if (button == 0 && draggingCatalog) {
            draggingCatalog = false;
            return true;
        }
        return super.canvasMouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Page Up (266) and Page Down (267) scroll whichever pane has focus.
        if (search != null && !search.isFocused() && source != null && !source.isFocused()
                && (key == 266 || key == 267)) {
            int direction = key == 266 ? -1 : 1;
            if (detailsFocused) {
                // Details page by the pane height, at least one line; the catalog pages by its
                // viewport.
                scrollDetails(direction * Math.max(font.lineHeight + 2, detailsBottom - detailsTop));
            } else {
                scrollCatalog(direction * catalogViewport());
            }
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Leaving is refused while an edit is pending, so its answer still reaches this screen;
     * otherwise the parent receives the latest snapshot before it is shown again.
     */
    @Override
    public void onClose() {
        if (pending != null) {
            status = text("pending_back");
            return;
        }
        parent.update(snapshot);
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Releases the resources held by CatalogVisuals when the screen goes away.
        visuals.close();
        super.removed();
    }

    /**
     * Builds a translation key under the mob_skills or race_skills prefix, depending on the key
     * type.
     */
    private Component text(String suffix, Object... arguments) {
        return Component.translatable(
                "tensura_framework_control." + (isMob() ? "mob_skills." : "race_skills.") + suffix, arguments);
    }
}
