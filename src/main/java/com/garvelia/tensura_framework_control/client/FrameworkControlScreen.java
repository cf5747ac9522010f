/*
 * Client screen for browsing a snapshot catalog of skill, race and mob entries and editing numeric
 * fields of the selected entry. The sidebar filters snapshot.catalog() by the active tab and the
 * search and source boxes into filtered. The workspace shows either the selected entry's visible
 * fields as collapsible groups of WorkRow items or its related skills list. Typing in the value
 * box records a PanelEditSession draft, and submit sends it through FrameworkControlNetwork.edit
 * tagged with the snapshot revision; message, saved and update then report results and newer
 * snapshots back. Most state changes end in selectField, which re-picks the field, recreates the
 * layout, rebuilds rows and resyncs the editor and toolbar widgets.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Workspace scroll offsets are saved per entry and view in positions and restored whenever the
 * selection or view changes.
 */
public final class FrameworkControlScreen extends IndependentPanelScreen {
    /**
     * Pixel height of each catalog row and each related-skill row; it is also the catalog wheel
     * step and the unit for catalog row indexes and pages.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Height of a field row whose label and amount do not fit on one line, so the amount is drawn
     * on a second line.
     */
    private static final int FIELD_HEIGHT = 24;
    private final CatalogVisuals visuals = new CatalogVisuals();
    /**
     * Replaced only by update, which drops snapshots with an older rules revision unless the
     * client is in local browse mode.
     */
    private PanelSnapshot snapshot;
    /**
     * Active tab, one of "skill", "race" or "mob"; only catalog entries whose kind equals it are
     * listed.
     */
    private String kind = "skill";
    /**
     * Selection is held as key strings, and selected() looks the key up in filtered, so a key
     * missing from the current filter behaves as no selection.
     */
    private String selectedKey;
    private String selectedField;
    private EditBox search;
    private EditBox source;
    private EditBox value;
    private Button save;
    private Button reset;
    private Button related;
    private Button back;
    private Button raceSkills;
    /**
     * Cached sub-screen, reused while it still targets the same entry key and replaced when
     * another entry is opened.
     */
    private RaceSkillConfigScreen raceSkillScreen;

    /**
     * Return state written by jumpToSkill and read by returnToOrigin; a null returnKey means there
     * is no place to go back to.
     */
    private String returnKey;
    private String returnKind;
    private String returnSearch;
    private String returnSource;
    /**
     * Recomputed from the catalog scroll offset in updateNavigation, so it follows scrolling
     * rather than driving it.
     */
    private int page;
    private int fieldPage;
    private int skillPage;
    private int leftWidth;
    /**
     * Number of whole catalog rows that fit, never below 1, so the page arithmetic that divides by
     * it cannot divide by zero.
     */
    private int rowCount;
    /**
     * Counts tick calls; the periodic filter refresh runs once every 10 ticks.
     */
    private int nameRefreshTicks;

    private PanelLayout layout;
    private Button previousPage;
    private Button nextPage;
    private Button sourceToggle;
    /**
     * Which scrollbar is being dragged: 0 none, 1 catalog, 2 workspace. Set by beginDrag and
     * cleared on release of the left button.
     */
    private int scrollingPane;
    /**
     * Distance from the thumb top to the pointer at drag start, kept so the thumb stays under the
     * same point while dragging.
     */
    private double scrollGrab;
    /**
     * When true the workspace lists the entry's related skills instead of its fields, and the
     * editor widgets are hidden.
     */
    private boolean showSkills;
    private boolean sourceExpanded;
    private final ScrollViewport catalogScroll = new ScrollViewport();
    private final ScrollViewport workScroll = new ScrollViewport();
    /**
     * Workspace scroll offsets keyed by positionKey, so each entry remembers one offset for its
     * field view and one for its skills view.
     */
    private final Map<String, Integer> positions = new HashMap<>();
    /**
     * Collapsed groups, keyed as entry key plus "/" plus group name, so collapsing a group on one
     * entry leaves other entries untouched.
     */
    private final Set<String> collapsed = new HashSet<>();
    /**
     * Flat list of group headings and field rows, with tops measured in content pixels from the
     * first row; used for drawing, hit testing and row y lookups.
     */
    private List<WorkRow> workRows = List.of();

    private List<CatalogEntry> filtered = List.of();
    private Component status = Component.empty();
    /**
     * True while the session holds a draft for the current target; update uses it to choose
     * between the two "updated" messages.
     */
    private boolean dirty;
    /**
     * True while an edit request awaits an answer; selectField recomputes it from
     * editing.pending().
     */
    private boolean pending;
    /**
     * Set while the screen itself writes the value box, so the responder does not record that text
     * as a user draft.
     */
    private boolean binding;
    /**
     * Set while setFilters writes both filter boxes, so their responders do not reset paging and
     * refilter once per box.
     */
    private boolean filterBinding;
    private final PanelEditSession editing = new PanelEditSession();
    /**
     * Insertion-ordered so tabs iterate in the order they were added in initPanel.
     */
    private final Map<String, Button> tabs = new LinkedHashMap<>();

    /**
     * Only stores the first snapshot; widgets and layout are built later in initPanel.
     */
    public FrameworkControlScreen(PanelSnapshot snapshot) {
        super(Component.literal("Tensura Framework Control"));
        this.snapshot = snapshot;
    }

    /**
     * Status message not tied to a request; it is passed on with request id 0.
     */
    public void message(Component message) {
        message(0, message);
    }

    /**
     * Rejects the given request in the edit session, shows the message, then resyncs widgets so
     * pending-dependent buttons and editability are recomputed.
     */
    public void message(long request, Component message) {
        editing.reject(request);
        status = message;
        selectField();
    }

    /**
     * The saved status only appears once the session reports the snapshot revision as
     * synchronized; otherwise it is left for a later update to set.
     */
    public void saved(long request, long revision) {
        editing.acknowledge(request, revision);
        completeSave();
        selectField();
    }

    /**
     * Returns whether the saved status was set, so update can avoid overwriting it with an
     * "updated" message.
     */
    private boolean completeSave() {
        if (!editing.synchronizedRevision(snapshot.rules().revision()))
            return false;
        status = Component.translatable("tensura_framework_control.saved");
        return true;
    }

    public void update(PanelSnapshot incoming) {
        // Outside local browse, a snapshot with a lower revision than the current one is ignored,
        // so late packets cannot roll the view back.
        if (!FrameworkControlClient.isLocalBrowse()
                && incoming.rules().revision() < snapshot.rules().revision())
            return;
        // True when the incoming revision differs; combined with dirty it selects the warning that
        // the rules changed under an unsaved draft.
        boolean requested = incoming.rules().revision() != snapshot.rules().revision();
        snapshot = incoming;
        boolean completed = completeSave();
        // Refiltering before selectField matters: the selected entry may have vanished, and
        // applyFilter then picks a new one before fields are resolved.
        refreshFilter();
        selectField();
        // Skipped while a request is pending or the save just completed, so "saving" or "saved"
        // stays visible instead of being replaced.
        if (!pending && !completed) {
            status = Component.translatable(dirty && requested
                    ? "tensura_framework_control.updated_dirty"
                    : "tensura_framework_control.updated");
        }
    }

    /**
     * Checks the edit timeout every tick using the monotonic nanoTime clock; a timeout is reported
     * like any other failed request.
     */
    public void tick() {
        if (editing.timeout(System.nanoTime()))
            message(Component.translatable("tensura_framework_control.error.timeout"));
        if (++nameRefreshTicks < 10)
            return;
        nameRefreshTicks = 0;
        // The filter boxes exist only after initPanel, and matchingCatalog reads both.
        if (search == null || source == null)
            return;
        // Matching uses the displayed name text at call time, so the filter is recomputed
        // periodically; List.equals compares element by element, and when nothing changed only the
        // rows are rebuilt.
        List<CatalogEntry> matches = matchingCatalog();
        if (!matches.equals(filtered))
            applyFilter(matches);
        else
            rebuildRows();
    }

    @Override
    protected void initPanel() {
        // The layout depends on whether the tab is a non-skill kind, whether the editor area is
        // dropped (skills view or no edit rights) and whether the source box is expanded.
        layout = PanelLayout.create(width, height, !kind.equals("skill"),
                showSkills || !hasEditor(), sourceExpanded);
        leftWidth = layout.sidebar().right();
        rowCount = Math.max(1, layout.catalog().height() / ROW_HEIGHT);
        boolean compact = layout.compact();
        int margin = compact ? 4 : 8;
        int controlHeight = compact ? 16 : 20;
        int tabY = compact ? 17 : 28;
        int refreshWidth = compact ? 62 : 82;
        // Tabs share the width left after margins, the refresh button and spacing, capped at 112:
        // at width 400 not compact, (400 - 16 - 82 - 16) / 3 = 95.
        int tabWidth = Math.min(112, Math.max(1, (width - margin * 2 - refreshWidth - 16) / 3));
        String[] kinds = {"skill", "race", "mob"};
        tabs.clear();
        for (int index = 0; index < kinds.length; index++) {
            String tab = kinds[index];
            // Switching tab saves the current workspace offset, clears selection, resets both
            // scrolls and the skills view, then refilters so the first entry of the new kind is
            // selected.
            tabs.put(tab, addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.tab." + tab), button -> {
                rememberPosition();
                kind = tab;
                selectedKey = null;
                selectedField = null;
                page = 0;
                fieldPage = 0;
                skillPage = 0;
                catalogScroll.set(0);
                workScroll.set(0);
                showSkills = false;
                refreshFilter();
                updateTabs();
            }).bounds(margin + index * (tabWidth + 4), tabY, tabWidth, controlHeight).build()));
        }
        // Applied after creation so the button of the current kind is styled and disabled right
        // away.
        updateTabs();
        addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.refresh"),
                button -> {
                    // The status is set before reopening; the new data comes back later through
                    // update.
                    status = Component.translatable("tensura_framework_control.loading");
                    FrameworkControlClient.open();
                })
                .bounds(width - margin - refreshWidth, tabY, refreshWidth, controlHeight).build());

        // initPanel runs again on re-initialization, so filter text is carried over from the old
        // boxes instead of being lost.
        String oldSearch = search == null ? "" : search.getValue();
        String oldSource = source == null ? "" : source.getValue();
        int searchY = layout.sidebar().y() + 2;
        search = new EditBox(font, layout.sidebar().x() + 4, searchY,
                layout.sidebar().width() - controlHeight - 12, controlHeight,
                Component.translatable("tensura_framework_control.search"));
        search.setHint(Component.translatable("tensura_framework_control.search"));
        search.setMaxLength(256);
        search.setValue(oldSearch);
        // Any user edit of the search text restarts the catalog at the top and refilters;
        // setFilters suppresses this via filterBinding.
        search.setResponder(text -> {
            if (!filterBinding) {
                page = 0;
                catalogScroll.set(0);
                refreshFilter();
            }
        });
        addRenderableWidget(search);
        // Toggles the source box; selectField applies the visibility and moves focus off the box
        // if it was hidden.
        sourceToggle = addRenderableWidget(PanelButtons.builder(Component.literal("≡"), button -> {
                    sourceExpanded = !sourceExpanded;
                    selectField();
                })
                .bounds(layout.sidebar().right() - controlHeight - 4, searchY, controlHeight, controlHeight)
                .build());
        sourceToggle.setTooltip(Tooltip.create(
                Component.translatable("tensura_framework_control.layout.filter")));
        source = new EditBox(font, layout.sidebar().x() + 4, searchY + controlHeight + 2,
                layout.sidebar().width() - 8, controlHeight,
                Component.translatable("tensura_framework_control.source"));
        source.setHint(Component.translatable("tensura_framework_control.source"));
        source.setMaxLength(256);
        source.setValue(oldSource);
        source.setTooltip(Tooltip.create(
                Component.translatable("tensura_framework_control.source_hint")));
        source.setResponder(text -> {
            if (!filterBinding) {
                page = 0;
                catalogScroll.set(0);
                refreshFilter();
            }
        });
        addRenderableWidget(source);
        value = new EditBox(font, layout.input().x(), layout.input().y(), layout.input().width(),
                layout.input().height(), Component.translatable("tensura_framework_control.value"));
        // Caps the value box at 32 characters.
        value.setMaxLength(32);
        // User typing records a draft for the current entry and field, updates dirty from the
        // session and revalidates the text.
        value.setResponder(text -> {
            if (!binding) {
                editing.draft(target(), text);
                dirty = editing.dirty(target());
                updateInputValidity();
            }
        });
        addRenderableWidget(value);
        // Save sends the typed number; reset sends null through the same submit path.
        save = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.save"),
                button -> submit(false))
                .bounds(layout.save().x(), layout.save().y(), layout.save().width(), layout.save().height()).build());
        reset = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.reset"),
                button -> submit(true))
                .bounds(layout.restore().x(), layout.restore().y(), layout.restore().width(), layout.restore().height()).build());
        // Page buttons clamp the page to 0..maxPage(), though updateNavigation hides both buttons
        // and recomputes page from the scroll offset.
        previousPage = addRenderableWidget(PanelButtons.builder(Component.literal("<"), button -> {
                    page = Math.max(0, page - 1);
                    updateNavigation();
                })
                .bounds(layout.sidebarFooter().x(), layout.sidebarFooter().y(), 22,
                        layout.sidebarFooter().height()).build());
        nextPage = addRenderableWidget(PanelButtons.builder(Component.literal(">"), button -> {
                    page = Math.min(maxPage(), page + 1);
                    updateNavigation();
                })
                        .bounds(layout.sidebarFooter().right() - 22, layout.sidebarFooter().y(), 22,
                                layout.sidebarFooter().height()).build());
        // Returns to the entry from which a related skill was opened; selectField shows it only
        // while that entry still exists in the catalog.
        back = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.details.back"),
                button -> returnToOrigin())
                .bounds(layout.sidebarFooter().x() + 26, layout.sidebarFooter().y(),
                        Math.max(1, layout.sidebarFooter().width() - 52), layout.sidebarFooter().height()).build());
        back.setTooltip(Tooltip.create(Component.translatable("tensura_framework_control.details.back")));
        // Saves the offset of the current view before flipping showSkills, so restorePosition then
        // loads the saved offset for the other view of the same entry.
        related = addRenderableWidget(PanelButtons.builder(Component.empty(), button -> {
                    rememberPosition();
                    showSkills = !showSkills;
                    skillPage = 0;
                    restorePosition();
                    selectField();
                })
                .bounds(layout.toolbar().x(), layout.toolbar().y(),
                        Math.max(1, (layout.toolbar().width() - 4) / 2), layout.toolbar().height()).build());
        // Opens the skill configuration sub-screen for race or mob entries only, and not while an
        // edit request is pending.
        raceSkills = addRenderableWidget(PanelButtons.builder(Component.translatable("tensura_framework_control.race_skills.open"), button -> {
                    CatalogEntry owner = selected();
                    if (owner == null
                            || (!owner.kind().equals("race") && !owner.kind().equals("mob")
                            || editing.pending() != null))
                        return;
                    // A cached sub-screen for the same entry is refreshed with the current
                    // snapshot rather than rebuilt, which keeps its own state.
                    if (raceSkillScreen == null || !raceSkillScreen.entryKey().equals(owner.key())) {
                        raceSkillScreen = new RaceSkillConfigScreen(this, snapshot, owner.key());
                    } else {
                        raceSkillScreen.update(snapshot);
                    }
                    minecraft.setScreen(raceSkillScreen);
                }).bounds(layout.toolbar().x() + (layout.toolbar().width() + 4) / 2,
                        layout.toolbar().y(), Math.max(1, (layout.toolbar().width() - 4) / 2),
                        layout.toolbar().height()).build());
        raceSkills.setTooltip(Tooltip.create(
                Component.translatable("tensura_framework_control.race_skills.open_hint")));
        // Order matters: refreshFilter settles the selection, selectField rebuilds the layout for
        // that entry's kind, then the catalog is scrolled to the selection and navigation is
        // measured.
        refreshFilter();
        selectField();
        scrollSelectedCatalogIntoView();
        updateNavigation();
    }

    private Component name(CatalogEntry row) {
        return ClientCatalogNames.name(row);
    }

    /**
     * The current tab gets a gold bold label, an explanatory tooltip and is disabled; every other
     * tab shows its plain title and stays clickable.
     */
    private void updateTabs() {
        tabs.forEach((tab, button) -> {
            boolean current = tab.equals(kind);
            Component title = Component.translatable("tensura_framework_control.tab." + tab);
            button.setMessage(current
                    ? Component.translatable("tensura_framework_control.tab.current", title)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                    : title);
            button.active = !current;
            button.setTooltip(current ? Tooltip.create(
                    Component.translatable("tensura_framework_control.tab.current_hint")) : null);
        });
    }

    /**
     * Linear search of the filtered list; null when nothing is selected or the selected key is
     * filtered out.
     */
    private CatalogEntry selected() {
        return filtered.stream().filter(row -> row.key().equals(selectedKey)).findFirst().orElse(null);
    }

    /**
     * Editing needs both server permission in the snapshot and a non-local-browse session.
     */
    private boolean hasEditor() {
        return snapshot.canEdit() && !FrameworkControlClient.isLocalBrowse();
    }

    /**
     * Returns the selected field only if it is also visible, so a hidden field key resolves to
     * null and selectField replaces it.
     */
    private CatalogEntry.Field field() {
        CatalogEntry row = selected();
        return row == null ? null : row.fields().stream()
                .filter(ClientCatalogDisplay::visibleField)
                .filter(field -> field.key().equals(selectedField))
                .findFirst().orElse(null);
    }

    /**
     * Visible fields of the selected entry minus "energy_note", whose value is shown in the
     * workspace header tooltip instead of as a row.
     */
    List<CatalogEntry.Field> displayFields() {
        CatalogEntry row = selected();
        return row == null ? List.of() : row.fields().stream()
                .filter(ClientCatalogDisplay::visibleField)
                .filter(field -> !field.key().equals("energy_note"))
                .toList();
    }

    /**
     * Counts field rows fully inside the workspace viewport at the current scroll offset.
     */
    int fieldsPerPage() {
        return visibleFieldCount();
    }

    /**
     * Screen y of the vertical centre of a catalog row: with catalog y 60, row 2 and offset 10, 60
     * + 48 - 10 + 12 = 110.
     */
    int catalogRowY(int row) {
        return layout.catalog().y() + row * ROW_HEIGHT - catalogScroll.offset() + 12;
    }

    /**
     * Centre y of the row for the given displayFields index; Integer.MIN_VALUE when the index is
     * out of range or no row exists for it, as in a collapsed group or the skills view.
     */
    int fieldRowY(int row) {
        List<CatalogEntry.Field> fields = displayFields();
        if (row < 0 || row >= fields.size())
            return Integer.MIN_VALUE;
        return workRows.stream()
                .filter(work -> work.field != null && work.field.key().equals(fields.get(row).key()))
                .mapToInt(work -> layout.content().y() + work.top - workScroll.offset()
                        + work.height / 2)
                .findFirst().orElse(Integer.MIN_VALUE);
    }

    /**
     * Centre y of a related-skill row in the skills view, using the same 24-pixel rows as the
     * catalog.
     */
    int relatedRowY(int row) {
        return layout.content().y() + row * ROW_HEIGHT - workScroll.offset() + 12;
    }

    /**
     * A row counts only when both its top and bottom lie within the viewport: with offset 20 and
     * content height 100, a row needs top >= 20 and top + height <= 120.
     */
    int visibleFieldCount() {
        return (int) workRows.stream()
                .filter(row -> row.field != null
                        && row.top >= workScroll.offset()
                        && row.top + row.height <= workScroll.offset() + layout.content().height())
                .count();
    }

    /**
     * Empty when no visible field is selected, otherwise the field label as formatted by
     * ClientCatalogLabels.
     */
    Component editorTitle() {
        CatalogEntry.Field field = field();
        return field == null ? Component.empty()
                : ClientCatalogLabels.fieldLabel(selected(), field);
    }

    int groupRowY(String key) {
        // Uses the group of the built row for this field key when there is one.
        String group = workRows.stream()
                .filter(row -> row.field != null && row.field.key().equals(key))
                .map(WorkRow::group)
                .findFirst().orElse(null);
        // Without a built row, the group name is derived from the key and the active tab with the
        // same rules rebuildRows applies.
        if (group == null) {
            int mode = fieldMode(key);
            group = mode >= 0 ? "mode:" + mode : kind.equals("skill") ? "progress"
                    : key.startsWith("attribute.") ? "attributes" : "energy";
        }
        String selectedGroup = group;
        // Returns the centre y of that group's heading row, or Integer.MIN_VALUE when no such
        // heading is built.
        return workRows.stream()
                .filter(row -> row.field == null && row.group.equals(selectedGroup))
                .mapToInt(row -> layout.content().y() + row.top - workScroll.offset()
                        + row.height / 2)
                .findFirst().orElse(Integer.MIN_VALUE);
    }

    /**
     * Derives the group from the key and active tab, then checks the collapse set for the selected
     * entry.
     */
    boolean groupCollapsed(String key) {
        int mode = fieldMode(key);
        String group = mode >= 0 ? "mode:" + mode : kind.equals("skill") ? "progress"
                : key.startsWith("attribute.") ? "attributes" : "energy";
        return collapsed.contains(selectedKey + "/" + group);
    }

    /**
     * One key per entry and view, for example "skill:fire:false" for the field view of that skill.
     */
    private String positionKey() {
        return selectedKey + ":" + showSkills;
    }

    /**
     * Stores the workspace offset only when an entry is selected, because the key would otherwise
     * contain null.
     */
    private void rememberPosition() {
        if (selectedKey != null)
            positions.put(positionKey(), workScroll.offset());
    }

    /**
     * Rows are rebuilt before the saved offset is set, so the workspace viewport is measured for
     * the new content first; an unsaved key starts at 0.
     */
    private void restorePosition() {
        workScroll.set(0);
        rebuildRows();
        workScroll.set(positions.getOrDefault(positionKey(), 0));
    }

    /**
     * Reveals the selected row's pixel span, index * 24 to index * 24 + 24, in the catalog
     * viewport.
     */
    private void scrollSelectedCatalogIntoView() {
        for (int index = 0; index < filtered.size(); index++) {
            if (filtered.get(index).key().equals(selectedKey)) {
                catalogScroll.reveal(index * ROW_HEIGHT, ROW_HEIGHT);
                break;
            }
        }
    }

    private void updateNavigation() {
        // Measures the catalog viewport against the full list height, then derives page: with
        // rowCount 10 and offset 480, 480 / 240 = page 2.
        catalogScroll.measure(layout.catalog().height(), filtered.size() * ROW_HEIGHT);
        page = catalogScroll.offset() / Math.max(1, rowCount * ROW_HEIGHT);
        if (previousPage != null)
            previousPage.visible = false;
        if (nextPage != null)
            nextPage.visible = false;
    }

    /**
     * Null unless both an entry and a field are selected; the edit session keys drafts and
     * requests by this pair.
     */
    private PanelEditSession.Target target() {
        return selectedKey != null && selectedField != null
                ? new PanelEditSession.Target(selectedKey, selectedField) : null;
    }

    /**
     * Last page index: 25 entries with rowCount 10 give 24 / 10 = 2; an empty list gives 0, since
     * Java integer division of -1 by 10 is 0.
     */
    private int maxPage() {
        return Math.max(0, (filtered.size() - 1) / rowCount);
    }

    /**
     * No-op before initPanel, when the filter boxes do not exist yet.
     */
    private void refreshFilter() {
        if (search == null || source == null)
            return;
        applyFilter(matchingCatalog());
    }

    /**
     * Keeps snapshot order and the active kind, then matches search and source text against the
     * displayed name, aliases, id, source and category.
     */
    private List<CatalogEntry> matchingCatalog() {
        String text = search.getValue();
        String mod = source.getValue();
        return snapshot.catalog().stream()
                .filter(row -> row.kind().equals(kind))
                .filter(row -> CatalogSearch.matches(text, mod, name(row).getString(),
                        ClientCatalogLabels.searchAliases(row),
                        row.id(), row.source(), row.category()))
                .toList();
    }

    /**
     * When the current selection is not in the new list, its offset is saved and the first match
     * (or nothing) is selected, with its own saved offset restored.
     */
    private void applyFilter(List<CatalogEntry> matches) {
        filtered = matches;
        if (selected() == null) {
            rememberPosition();
            selectedKey = filtered.isEmpty() ? null : filtered.get(0).key();
            selectedField = null;
            fieldPage = 0;
            skillPage = 0;
            restorePosition();
        }
        selectField();
    }

    /**
     * Central resync after any selection, view, pending or snapshot change; everything after the
     * value null check touches widgets and needs initPanel to have run.
     */
    private void selectField() {
        CatalogEntry row = selected();
        List<CatalogEntry.Field> fields = displayFields();
        // A missing or hidden field falls back to the first displayed field, or null when the
        // entry has none.
        if (row != null && field() == null)
            selectedField = fields.isEmpty() ? null : fields.get(0).key();
        // The layout is recreated here because its shape depends on the selected entry's kind,
        // whether the editor is shown and the source toggle.
        layout = PanelLayout.create(width, height, row != null && !row.kind().equals("skill"),
                showSkills || !hasEditor(), sourceExpanded);
        rowCount = Math.max(1, layout.catalog().height() / ROW_HEIGHT);
        rebuildRows();
        CatalogEntry.Field field = field();
        if (value == null)
            return;
        pending = editing.pending() != null;
        // The value box is usable only in the field view, with edit rights, on an editable field.
        boolean interactive = !showSkills && hasEditor() && field != null && field.editable();
        source.visible = sourceExpanded;
        // Focus leaves a hidden source box for the search box so typing does not go to an
        // invisible widget.
        if (!source.visible && getFocused() == source)
            setFocused(search);
        // The toggle shows an extra dot while the source filter holds text, so an active filter
        // stays visible when the box is collapsed.
        sourceToggle.setMessage(Component.literal(source.getValue().isBlank() ? "≡" : "≡•"));
        if (related != null) {
            // The related-skills toggle exists only for non-skill entries; its label carries the
            // number of related skills.
            related.visible = row != null && !row.kind().equals("skill");
            related.active = related.visible;
            related.setMessage(Component.translatable(
                    showSkills ? "tensura_framework_control.details.values"
                            : "tensura_framework_control.details.skills",
                    row == null ? 0 : row.relatedSkills().size()));
            related.setTooltip(Tooltip.create(Component.translatable(
                    "tensura_framework_control.details.skills_hint")));
        }
        if (raceSkills != null) {
            // Shown for race and mob entries and disabled while any edit request is pending.
            raceSkills.visible = row != null && (row.kind().equals("race") || row.kind().equals("mob"));
            raceSkills.active = raceSkills.visible && editing.pending() == null;
            raceSkills.setMessage(Component.translatable(row != null && row.kind().equals("mob")
                    ? "tensura_framework_control.mob_skills.open"
                    : "tensura_framework_control.race_skills.open"));
            raceSkills.setTooltip(Tooltip.create(Component.translatable(row != null && row.kind().equals("mob")
                    ? "tensura_framework_control.mob_skills.open_hint"
                    : "tensura_framework_control.race_skills.open_hint")));
        }
        // Editor widgets are visible only in the field view when editing is allowed.
        reset.visible = save.visible = value.visible = !showSkills && hasEditor();
        // The back button needs a return key that still exists in the current snapshot catalog.
        back.visible = returnKey != null && snapshot.catalog().stream()
                .anyMatch(candidate -> candidate.key().equals(returnKey));
        if (!value.visible && getFocused() == value)
            setFocused(null);
        // Placeholder: the allowed range for editable fields, otherwise a read-only information
        // hint or a framework-unsupported hint.
        Component placeholder = field == null
                ? Component.translatable("tensura_framework_control.value")
                : field.editable() ? inputRange(field)
                : Component.translatable(readOnlyInformation(field)
                        ? "tensura_framework_control.readonly_info_hint"
                        : "tensura_framework_control.framework_unsupported_hint");
        value.setHint(placeholder);
        value.setTooltip(Tooltip.create(placeholder));
        // While a request is pending, only the field it targets is locked; other fields can still
        // be typed into, but save and reset stay off.
        value.setEditable(interactive && (!pending || !editing.pending().target().equals(target())));
        save.active = interactive && !pending;
        reset.active = interactive && !pending;
        // An existing draft wins over the snapshot value, so switching fields and back keeps
        // unsaved text.
        String draft = editing.draft(target());
        dirty = draft != null;
        String shown = draft != null ? draft : ClientCatalogDisplay.inputValue(field);
        // The box is written only when its text differs, and binding keeps that write out of the
        // draft responder.
        if (!value.getValue().equals(shown)) {
            binding = true;
            try {
                value.setValue(shown);
            } finally {
                binding = false;
            }
        }
        updateInputValidity();
        updateNavigation();
    }

    /**
     * Marks the text red and disables save unless the field is editable and the text parses and
     * passes field.validate.
     */
    private void updateInputValidity() {
        if (value == null || save == null)
            return;
        CatalogEntry.Field field = field();
        boolean valid = field != null && field.editable();
        if (valid) {
            try {
                // Double.valueOf throws NumberFormatException, a subclass of
                // IllegalArgumentException, so non-numeric or blank text is caught here as
                // invalid.
                field.validate(Double.valueOf(value.getValue()));
            } catch (IllegalArgumentException ignored) {
                valid = false;
            }
        }
        // Blank text keeps the normal colour, yet save stays inactive because blank text fails
        // parsing.
        value.setTextColor(valid || value.getValue().isBlank() ? 0xFFFFFF : 0xFF8888);
        save.active = !showSkills && hasEditor() && valid && !pending;
    }

    /**
     * Label and amount share one line when the workspace is at least 250 pixels wide or when both
     * widths plus 20 pixels of spacing fit.
     */
    private boolean inline(CatalogEntry.Field field) {
        return layout.content().width() >= 250
                || font.width(Component.translatable(field.label()))
                + font.width(fieldAmount(field)) + 20 < layout.content().width();
    }

    /**
     * Rebuilds workRows and remeasures the workspace viewport; with no entry or no layout it
     * leaves an empty list with zero content height.
     */
    private void rebuildRows() {
        CatalogEntry row = selected();
        if (row == null || layout == null) {
            workRows = List.of();
            workScroll.measure(layout == null ? 1 : layout.content().height(), 0);
            return;
        }
        // The skills view uses no WorkRows; its content height is the related skill count times
        // 24.
        if (showSkills) {
            workRows = List.of();
            workScroll.measure(layout.content().height(), row.relatedSkills().size() * ROW_HEIGHT);
            return;
        }
        // Insertion order keeps groups in the order their first field appears.
        Map<String, List<CatalogEntry.Field>> grouped = new LinkedHashMap<>();
        for (CatalogEntry.Field field : displayFields()) {
            int mode = fieldMode(field.key());
            // Mode-indexed keys group by mode, skill fields go to "progress", and other kinds
            // split into "attributes" for "attribute." keys and "energy" for the rest.
            String group = mode >= 0 ? "mode:" + mode : row.kind().equals("skill")
                            ? field.key().equals("energy_note") ? "support" : "progress"
                            : field.key().startsWith("attribute.") ? "attributes" : "energy";
            grouped.computeIfAbsent(group, ignored -> new ArrayList<>()).add(field);
        }
        List<WorkRow> result = new ArrayList<>();
        int top = 0;
        for (Map.Entry<String, List<CatalogEntry.Field>> group : grouped.entrySet()) {
            Component label = group.getKey().startsWith("mode:")
                    ? ClientCatalogLabels.modeName(row, Integer.parseInt(group.getKey().substring(5)))
                    : Component.translatable("tensura_framework_control.layout.group." + group.getKey());
            // Layout example, not compact: a heading takes 0..18, two inline fields 18..38 and
            // 38..58, then a 4-pixel gap puts the next heading at 62.
            int heading = layout.compact() ? 14 : 18;
            result.add(new WorkRow(group.getKey(), null, label, top, heading));
            top += heading;
            // A collapsed group keeps only its heading and skips its gap, so the next heading
            // starts right after it.
            if (collapsed.contains(row.key() + "/" + group.getKey()))
                continue;
            for (CatalogEntry.Field field : group.getValue()) {
                int height = inline(field) ? (layout.compact() ? 16 : 20) : FIELD_HEIGHT;
                result.add(new WorkRow(group.getKey(), field,
                        Component.translatable(field.label()), top, height));
                top += height;
            }
            top += layout.compact() ? 2 : 4;
        }
        // workRows is kept as an unmodifiable copy.
        workRows = List.copyOf(result);
        workScroll.measure(layout.content().height(), top);
    }

    // Mode index from "cd.<n>" or "energy_*.<n>" keys, -1 when the key has none.
    private static int fieldMode(String key) {
        // "energy_" keys use the text after the last dot, so "energy_cost.12" gives 12, while
        // "energy_cost" without a dot gives -1.
        String suffix = key.startsWith("cd.") ? key.substring(3)
                : key.startsWith("energy_") && key.contains(".")
                ? key.substring(key.lastIndexOf('.') + 1) : null;
        if (suffix == null)
            return -1;
        try {
            int mode = Integer.parseInt(suffix);
            // Only 0 to 127 are accepted; "cd.3" gives 3, while "cd.200" and "cd.x" give -1.
            return mode >= 0 && mode < 128 ? mode : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Sends one edit for the selected field, or a reset when reset is true, and locks the editor
     * until the session resolves the request.
     */
    private void submit(boolean reset) {
        CatalogEntry row = selected();
        CatalogEntry.Field field = field();
        // Silently ignored without an editable selected field and edit rights, or while another
        // request is pending.
        if (row == null || field == null || !hasEditor() || !field.editable() || pending)
            return;
        Double requested;
        try {
            // A reset sends null instead of a number; the value still passes through
            // field.validate, and any IllegalArgumentException shows the allowed range.
            requested = reset ? null : Double.valueOf(value.getValue());
            field.validate(requested);
        } catch (IllegalArgumentException error) {
            status = Component.translatable("tensura_framework_control.invalid_value", inputRange(field));
            return;
        }
        try {
            // The request carries the current rules revision with the entry and field keys; a
            // negative id means it could not be sent.
            long request = FrameworkControlNetwork.edit(snapshot.rules().revision(),
                    row.key(), field.key(), requested);
            if (request < 0) {
                message(Component.translatable("tensura_framework_control.error.unavailable"));
                return;
            }
            // The session records id, target, typed text, reset flag and send time; the time is
            // what tick compares for the timeout.
            editing.submit(request, target(), value.getValue(), reset, System.nanoTime());
            selectField();
            status = Component.translatable("tensura_framework_control.saving");
        } catch (RuntimeException error) {
            message(Component.translatable("tensura_framework_control.error.unavailable"));
        }
    }

    /**
     * Tooltip text: label, a bracketed read-only or unsupported tag for non-editable fields, then
     * the amount.
     */
    private String fieldText(CatalogEntry.Field field) {
        String label = ClientCatalogLabels.fieldLabel(selected(), field).getString();
        if (!field.editable()) {
            label += " [" + Component.translatable(readOnlyInformation(field)
                    ? "tensura_framework_control.readonly_info"
                    : "tensura_framework_control.framework_unsupported").getString() + "]";
        }
        return label + ": " + fieldAmount(field);
    }

    private String fieldAmount(CatalogEntry.Field field) {
        String base = ClientCatalogDisplay.value(field).getString();
        // Dynamic or contextual values are shown without a unit.
        if (Set.of("dynamic", "dynamic_energy", "contextual").contains(field.value()))
            return base;
        String unit = ClientCatalogDisplay.unit(field).getString();
        return base + (unit.isBlank() ? "" : " " + unit);
    }

    private boolean readOnlyInformation(CatalogEntry.Field field) {
        return ClientCatalogDisplay.readOnlyInformation(field);
    }

    /**
     * Builds the range text; stripTrailingZeros with toPlainString prints 10.0 as "10", 0.50 as
     * "0.5" and 1000000.0 as "1000000" rather than in exponent form.
     */
    private Component inputRange(CatalogEntry.Field field) {
        // A blank unit falls back to the "none" unit key; a non-blank unit string is itself used
        // as a translation key.
        String unit = field.unit().isBlank() ? "tensura_framework_control.unit.none"
                : field.unit();
        return Component.translatable("tensura_framework_control.input_range",
                BigDecimal.valueOf(field.minimum()).stripTrailingZeros().toPlainString(),
                BigDecimal.valueOf(field.maximum()).stripTrailingZeros().toPlainString(),
                Component.translatable(unit), Component.translatable(field.integer()
                        ? "tensura_framework_control.integer" : "tensura_framework_control.decimal"));
    }

    /**
     * Number of related-skill rows that fit below a 14-pixel top band, at least 1.
     */
    int relatedCount() {
        return Math.max(1, (layout.content().height() - 14) / ROW_HEIGHT);
    }

    /**
     * Uses the catalog display name of the matching skill entry when one exists, otherwise the raw
     * skill id.
     */
    private Component relatedName(CatalogEntry.RelatedSkill reference) {
        return snapshot.catalog().stream()
                .filter(candidate -> candidate.key().equals("skill:" + reference.id()))
                .findFirst().map(this::name).orElse(Component.literal(reference.id()));
    }

    private Component relationNote(String note) {
        return ClientCatalogDisplay.relatedNote(note);
    }

    private String relationDescription(CatalogEntry.RelatedSkill reference) {
        return ClientCatalogDisplay.relatedDescription(reference).getString();
    }

    /**
     * Switches to the skill tab showing the related skill, after saving everything returnToOrigin
     * needs to come back.
     */
    private void jumpToSkill(String skillId) {
        rememberPosition();
        returnKey = selectedKey;
        returnKind = kind;
        returnSearch = search.getValue();
        returnSource = source.getValue();
        kind = "skill";
        showSkills = false;
        selectedKey = "skill:" + skillId;
        selectedField = null;
        fieldPage = 0;
        skillPage = 0;
        // The search box is set to the skill id and the source filter cleared, so the target is
        // normally in the filtered list.
        setFilters(skillId, "");
        // Set again because applyFilter replaces a selection missing from the filtered list with
        // the first match; this keeps the jump target selected.
        selectedKey = "skill:" + skillId;
        for (int index = 0; index < filtered.size(); index++) {
            if (filtered.get(index).key().equals(selectedKey)) {
                // Page of the target row, for example index 23 with rowCount 10 is page 2.
                page = index / rowCount;
                break;
            }
        }
        updateTabs();
        // Rows must be restored before selectField so the skill's saved workspace offset is
        // applied to its field view.
        restorePosition();
        selectField();
        scrollSelectedCatalogIntoView();
        status = Component.translatable("tensura_framework_control.details.opened_skill");
    }

    /**
     * Restores the tab, filters and entry saved by jumpToSkill and reopens its skills view, since
     * the jump was made from there.
     */
    private void returnToOrigin() {
        String origin = returnKey;
        if (origin == null)
            return;
        rememberPosition();
        kind = returnKind;
        showSkills = true;
        selectedKey = origin;
        selectedField = null;
        fieldPage = 0;
        skillPage = 0;
        setFilters(returnSearch, returnSource);
        // Reassigned after setFilters for the same reason as in jumpToSkill.
        selectedKey = origin;
        for (int index = 0; index < filtered.size(); index++) {
            if (filtered.get(index).key().equals(origin)) {
                page = index / rowCount;
                break;
            }
        }
        // Clearing the key hides the back button once selectField runs.
        returnKey = null;
        updateTabs();
        restorePosition();
        selectField();
        scrollSelectedCatalogIntoView();
    }

    /**
     * Writes both filter boxes with responders suppressed, then resets the catalog scroll and
     * filters once.
     */
    private void setFilters(String searchText, String sourceText) {
        filterBinding = true;
        try {
            search.setValue(searchText);
            source.setValue(sourceText);
        } finally {
            filterBinding = false;
        }
        catalogScroll.set(0);
        refreshFilter();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        if (layout == null)
            return;
        // Both panels get a translucent dark fill and a grey outline behind the widgets.
        for (var rectangle : List.of(layout.sidebar(), layout.workspace())) {
            graphics.fill(rectangle.x(), rectangle.y(), rectangle.right(),
                    rectangle.bottom(), 0xE0181818);
            graphics.renderOutline(rectangle.x(), rectangle.y(), rectangle.width(),
                    rectangle.height(), 0xFF666666);
        }
    }

    /**
     * Shortens text to fit a pixel width, reserving the width of the ellipsis; a width of zero or
     * less yields an empty string.
     */
    private String fit(String text, int maximum) {
        if (maximum <= 0)
            return "";
        if (font.width(text) <= maximum)
            return text;
        return font.plainSubstrByWidth(text, Math.max(0, maximum - font.width("…"))) + "…";
    }

    /**
     * Draws a 3-pixel track and thumb at the right edge only when the viewport can scroll.
     */
    private void scrollbar(GuiGraphics graphics, PanelLayout.Rect area, ScrollViewport scroll) {
        if (scroll.maximum() <= 0)
            return;
        int thumbY = area.y() + scroll.thumbTop();
        graphics.fill(area.right() - 4, area.y(), area.right() - 1, area.bottom(), 0xFF292929);
        graphics.fill(area.right() - 4, thumbY, area.right() - 1, thumbY + scroll.thumbHeight(), 0xFF999999);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        String tooltip = null;
        String access = Component.translatable(FrameworkControlClient.isLocalBrowse()
                ? "tensura_framework_control.local_browse"
                : snapshot.canEdit()
                ? "tensura_framework_control.admin" : "tensura_framework_control.readonly").getString();
        // The access label takes at most a third of the screen width, and the title gets the rest
        // minus margins.
        int accessWidth = Math.min(width / 3, font.width(access));
        int titleY = layout.compact() ? 4 : 10;
        graphics.drawString(font, fit(title.getString(), width - accessWidth - 28),
                8, titleY, 0xFFFFFF);
        graphics.drawString(font, fit(access, accessWidth), width - 8 - accessWidth,
                titleY, 0xBBBBBB);
        PanelLayout.Rect catalogArea = layout.catalog();
        graphics.enableScissor(catalogArea.x(), catalogArea.y(), catalogArea.right(),
                catalogArea.bottom());
        // Starts at the first row at least partly visible and stops at the first row below the
        // catalog area.
        int startIndex = catalogScroll.offset() / ROW_HEIGHT;
        for (int index = startIndex; index < filtered.size(); index++) {
            int y = catalogArea.y() + index * ROW_HEIGHT - catalogScroll.offset();
            if (y >= catalogArea.bottom())
                break;
            CatalogEntry row = filtered.get(index);
            // Selected rows get a tinted band with a light left edge; other rows are tinted only
            // under the pointer.
            if (row.key().equals(selectedKey)) {
                graphics.fill(catalogArea.x(), y, catalogArea.right() - 6,
                        y + ROW_HEIGHT - 1, 0x405E5E5E);
                graphics.fill(catalogArea.x(), y, catalogArea.x() + 1,
                        y + ROW_HEIGHT - 1, 0xFFDDDDDD);
            } else if (catalogArea.contains(mouseX, mouseY) && mouseY >= y
                    && mouseY < y + ROW_HEIGHT) {
                graphics.fill(catalogArea.x(), y, catalogArea.right() - 6,
                        y + ROW_HEIGHT - 1, 0x20FFFFFF);
            }
            visuals.render(graphics, row, catalogArea.x() + 2, y + 2, 20, partialTick);
            graphics.drawString(font, fit(name(row).getString(), catalogArea.width() - 32),
                    catalogArea.x() + 26, y + 8, 0xFFFFFF);
            // The rightmost 6 pixels belong to the scrollbar and give no row tooltip; a later
            // tooltip assignment in this method overrides this one.
            if (catalogArea.contains(mouseX, mouseY)
                    && mouseX < catalogArea.right() - 6
                    && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                tooltip = name(row).getString() + "\n" + row.id() + "\n"
                        + row.source() + " · "
                        + ClientCatalogLabels.category(row).getString();
            }
        }
        graphics.disableScissor();
        scrollbar(graphics, catalogArea, catalogScroll);
        // The count shares the sidebar footer with the back button, so it is drawn only while back
        // is hidden.
        if (!back.visible) {
            String footer = Component.translatable("tensura_framework_control.layout.count",
                    filtered.size()).getString();
            graphics.drawCenteredString(font, fit(footer, layout.sidebarFooter().width()),
                    layout.sidebarFooter().x() + layout.sidebarFooter().width() / 2,
                    layout.sidebarFooter().y() + 6, 0xAAAAAA);
        }
        CatalogEntry row = selected();
        PanelLayout.Rect content = layout.content();
        int left = content.x();
        int titleWidth = Math.max(1, content.width() - 8);
        if (row == null) {
            graphics.drawWordWrap(font,
                    Component.translatable("tensura_framework_control.layout.empty"), left,
                    layout.workspace().y() + 6, titleWidth, 0xAAAAAA);
        } else {
            String rowTitle = name(row).getString();
            String rowCategory = ClientCatalogLabels.category(row).getString();
            graphics.drawString(font, fit(rowTitle, titleWidth), left,
                    layout.workspace().y() + (layout.compact() ? 4 : 5), 0xFFFFFF);
            if (!layout.compact())
                graphics.drawString(font, fit(rowCategory, titleWidth), left, 73, 0xAAAAAA);
            // Header tooltip: in the skills view it adds the relation note, otherwise the value of
            // the hidden "energy_note" field when the entry has one.
            if (mouseX >= left && mouseX < content.right()
                    && mouseY >= layout.workspace().y() + 2 && mouseY < layout.toolbar().y()) {
                tooltip = rowTitle + "\n" + row.id() + "\n" + row.source() + " · "
                        + rowCategory + (showSkills
                        ? "\n" + relationNote(row.relatedSkillsNote()).getString()
                        : row.fields().stream()
                        .filter(field -> field.key().equals("energy_note"))
                        .map(field -> "\n" + ClientCatalogDisplay.value(field).getString())
                        .findFirst().orElse(""));
            }
            graphics.enableScissor(content.x(), content.y(), content.right(), content.bottom());
            if (showSkills) {
                // Like the catalog, drawing starts at the first related row in view and stops
                // below the content area.
                int skillStart = workScroll.offset() / ROW_HEIGHT;
                for (int index = skillStart; index < row.relatedSkills().size(); index++) {
                    CatalogEntry.RelatedSkill reference = row.relatedSkills().get(index);
                    int y = content.y() + index * ROW_HEIGHT - workScroll.offset();
                    if (y >= content.bottom())
                        break;
                    visuals.renderSkill(graphics, reference.id(), left + 2, y + 2, 20);
                    String relatedText = relatedName(reference).getString();
                    graphics.drawString(font, fit(relatedText, titleWidth - 26),
                            left + 26, y + 8, 0xFFFFFF);
                    // Conditional relations are labelled as candidates, the others as declared.
                    String marker = Component.translatable(reference.conditional()
                            ? "tensura_framework_control.details.candidate"
                            : "tensura_framework_control.details.declared").getString();
                    if (content.contains(mouseX, mouseY) && mouseX < content.right() - 6
                            && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                        tooltip = relatedText + "\n" + reference.id() + "\n"
                                + marker + "\n" + relationDescription(reference) + "\n"
                                + Component.translatable("tensura_framework_control.details.jump_hint").getString();
                    }
                }
                if (row.relatedSkills().isEmpty())
                    graphics.drawWordWrap(font,
                            Component.translatable("tensura_framework_control.details.no_declared_skills"),
                            left, content.y() + 2, titleWidth, 0xAAAAAA);
            } else {
                for (WorkRow item : workRows) {
                    int y = content.y() + item.top - workScroll.offset();
                    // Rows entirely above or below the viewport are skipped.
                    if (y + item.height <= content.y() || y >= content.bottom())
                        continue;
                    // A null field marks a group heading: drawn with a minus or plus for its state
                    // and an underline, and clicking it toggles collapse.
                    if (item.field == null) {
                        boolean expanded = !collapsed.contains(row.key() + "/" + item.group);
                        graphics.fill(left, y + item.height - 1, content.right() - 6, y + item.height,
                                0xFF444444);
                        graphics.drawString(font,
                                fit((expanded ? "− " : "+ ") + item.label.getString(), titleWidth),
                                left + 2, y + (layout.compact() ? 2 : 4), 0xDDD3AA);
                        if (content.contains(mouseX, mouseY) && mouseX < content.right() - 6
                                && mouseY >= y && mouseY < y + item.height)
                            tooltip = item.label.getString() + "\n"
                                    + Component.translatable("tensura_framework_control.layout.group_hint").getString();
                        continue;
                    }
                    CatalogEntry.Field field = item.field;
                    if (field.key().equals(selectedField)) {
                        graphics.fill(left, y, content.right() - 6, y + item.height - 1, 0x305E5E5E);
                        graphics.fill(left, y, left + 1, y + item.height - 1, 0xFFDDDDDD);
                    }
                    int color = field.editable() ? 0xEEEEEE : 0xAAAAAA;
                    String amount = fieldAmount(field);
                    if (inline(field)) {
                        // The amount gets at most 48% of the row width, so at a title width of 200
                        // it is cut to 96 pixels and the label takes the rest minus 12.
                        int amountWidth = Math.min(titleWidth * 48 / 100, font.width(amount));
                        int textY = y + (layout.compact() ? 3 : 6);
                        graphics.drawString(font, fit(item.label.getString(), titleWidth - amountWidth - 12),
                                left + 5, textY, color);
                        graphics.drawString(font, fit(amount, amountWidth),
                                content.right() - 7 - amountWidth, textY, 0xC5D7BB);
                    } else {
                        graphics.drawString(font, fit(item.label.getString(), titleWidth - 5),
                                left + 5, y + 1, color);
                        graphics.drawString(font, fit(amount, titleWidth - 5),
                                left + 5, y + 12, 0xC5D7BB);
                    }
                    if (content.contains(mouseX, mouseY) && mouseX < content.right() - 6
                            && mouseY >= y && mouseY < y + item.height) {
                        tooltip = fieldText(field) + "\n" + (field.editable()
                                ? Component.translatable("tensura_framework_control.allowed_range", inputRange(field)).getString()
                                : Component.translatable(readOnlyInformation(field)
                                ? "tensura_framework_control.readonly_info_hint"
                                : "tensura_framework_control.framework_unsupported_hint")
                                .getString());
                    }
                }
                if (workRows.isEmpty())
                    graphics.drawWordWrap(font,
                            Component.translatable("tensura_framework_control.layout.empty"),
                            left, content.y() + 2, titleWidth, 0xAAAAAA);
            }
            graphics.disableScissor();
            scrollbar(graphics, content, workScroll);
        }
        // The label of the selected field is drawn just above the value box, with the allowed
        // range in its tooltip.
        if (value.visible) {
            int labelY = layout.input().y() - (layout.compact() ? 11 : 13);
            String label = editorTitle().getString();
            graphics.drawString(font, fit(label, layout.input().width()),
                    layout.input().x(), labelY, 0xDDD3AA);
            if (mouseX >= layout.input().x() && mouseX < layout.input().right()
                    && mouseY >= labelY - 1 && mouseY < layout.input().y()) {
                tooltip = label + (field() == null ? "" : "\n"
                        + inputRange(field()).getString());
            }
        }
        // The status line is drawn last and its hover band runs to the bottom of the screen, so it
        // overrides any earlier tooltip.
        if (!status.getString().isBlank()) {
            graphics.drawString(font, fit(status.getString(), width - 16), 8,
                    layout.statusY(), 0xFFD580);
            if (mouseY >= layout.statusY() - 1 && mouseY < height) {
                tooltip = status.getString();
            }
        }
        // Tooltip lines wrap at 320 pixels or at the screen width minus 24, whichever is smaller.
        if (tooltip != null)
            graphics.renderTooltip(font,
                    font.split(Component.literal(tooltip), Math.min(320, width - 24)),
                    mouseX, mouseY);
    }

    /**
     * Left-clicks the base screen does not consume are handled here: the scrollbar strips start a
     * drag, catalog rows select entries, workspace rows jump, collapse or select fields.
     */
    @Override
    protected boolean canvasMouseClicked(double mouseX, double mouseY, int button) {
        if (super.canvasMouseClicked(mouseX, mouseY, button))
            return true;
        if (button != 0)
            return false;
        PanelLayout.Rect catalogArea = layout.catalog();
        PanelLayout.Rect content = layout.content();
        if (catalogArea.contains(mouseX, mouseY)) {
            if (mouseX >= catalogArea.right() - 6 && catalogScroll.maximum() > 0) {
                beginDrag(1, mouseY);
                return true;
            }
            // Row index from pointer y plus scroll offset: catalog y 40, mouse y 100 and offset 30
            // give (100 - 40 + 30) / 24 = 3.
            int index = (int) (mouseY - catalogArea.y() + catalogScroll.offset()) / ROW_HEIGHT;
            if (index >= 0 && index < filtered.size()) {
                // Clicking the already selected entry is consumed but changes nothing, keeping the
                // current field and scroll.
                if (filtered.get(index).key().equals(selectedKey))
                    return true;
                rememberPosition();
                selectedKey = filtered.get(index).key();
                selectedField = null;
                fieldPage = 0;
                skillPage = 0;
                restorePosition();
                selectField();
                return true;
            }
        } else if (content.contains(mouseX, mouseY)) {
            if (mouseX >= content.right() - 6 && workScroll.maximum() > 0) {
                beginDrag(2, mouseY);
                return true;
            }
            int contentY = (int) (mouseY - content.y() + workScroll.offset());
            if (showSkills) {
                CatalogEntry row = selected();
                int index = contentY / ROW_HEIGHT;
                if (row != null && index >= 0 && index < row.relatedSkills().size()) {
                    jumpToSkill(row.relatedSkills().get(index).id());
                    return true;
                }
            } else {
                for (WorkRow item : workRows) {
                    if (contentY >= item.top && contentY < item.top + item.height) {
                        if (item.field == null) {
                            String groupKey = selectedKey + "/" + item.group;
                            // remove returns false when the group was not collapsed, so one call
                            // pair toggles the group.
                            if (!collapsed.remove(groupKey))
                                collapsed.add(groupKey);
                            rebuildRows();
                        } else {
                            selectedField = item.field.key();
                            selectField();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A press on the thumb keeps the grab offset; a press elsewhere on the track centres the thumb
     * on the pointer and jumps there immediately.
     */
    private void beginDrag(int pane, double mouseY) {
        scrollingPane = pane;
        PanelLayout.Rect rectangle = pane == 1 ? layout.catalog() : layout.content();
        ScrollViewport scroll = pane == 1 ? catalogScroll : workScroll;
        double relative = mouseY - rectangle.y();
        double thumbTop = scroll.thumbTop();
        scrollGrab = relative >= thumbTop && relative < thumbTop + scroll.thumbHeight()
                ? relative - thumbTop : scroll.thumbHeight() / 2d;
        dragScroll(mouseY);
    }

    /**
     * Moves the thumb so its top sits at the pointer minus the grab offset, then stores the
     * workspace offset for the current entry.
     */
    private void dragScroll(double mouseY) {
        PanelLayout.Rect rectangle = scrollingPane == 1 ? layout.catalog() : layout.content();
        ScrollViewport scroll = scrollingPane == 1 ? catalogScroll : workScroll;
        scroll.drag(mouseY - rectangle.y() - scrollGrab);
        rememberPosition();
    }

    @Override
    protected boolean canvasMouseDragged(double mouseX, double mouseY, int button,
                                         double deltaX, double deltaY) {
        // Drags are routed to the active scrollbar until the left button is released.
        if (button == 0 && scrollingPane != 0) {
            dragScroll(mouseY);
            return true;
        }
        return super.canvasMouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    protected boolean canvasMouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && scrollingPane != 0) {
            scrollingPane = 0;
            return true;
        }
        return super.canvasMouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean canvasMouseScrolled(double mouseX, double mouseY,
                                          double scrollX, double scrollY) {
        // Horizontal-only scrolling is left to the base screen.
        if (scrollY == 0)
            return super.canvasMouseScrolled(mouseX, mouseY, scrollX, scrollY);
        if (layout.catalog().contains(mouseX, mouseY)) {
            // A wheel notch moves the catalog by one 24-pixel row and the workspace by 20 pixels;
            // the sign is flipped so scrolling up lowers the offset.
            catalogScroll.wheel(-scrollY * ROW_HEIGHT);
            updateNavigation();
        } else if (layout.content().contains(mouseX, mouseY)) {
            workScroll.wheel(-scrollY * 20);
            rememberPosition();
        } else
            return super.canvasMouseScrolled(mouseX, mouseY, scrollX, scrollY);
        return true;
    }

    /**
     * Returning false keeps the game running behind the screen in single player.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Saves the workspace offset and closes the visuals before the base screen handles removal.
     */
    @Override
    public void removed() {
        rememberPosition();
        visuals.close();
        super.removed();
    }


    /**
     * A row with a null field is a group heading; top and height are in content pixels, before the
     * scroll offset is applied.
     */
    private record WorkRow(String group, CatalogEntry.Field field,
                           Component label, int top, int height) {
    }
}
