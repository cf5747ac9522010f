/*
 * Tests the client panel helpers in isolation. PanelEditSession holds a submitted edit until both
 * its save acknowledgement and a snapshot at the saved revision have arrived. PanelCanvas derives
 * a scale from the window's pixel size, and PanelLayout places the sidebar, catalog, workspace and
 * editor controls. ScrollViewport clamps its offset to the measured content, and CatalogSearch
 * filters catalog rows by query and source. Each test builds its own objects, so no state carries
 * from one test to the next.
 */
package com.garvelia.tensura_framework_control.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the panel screens rest on: edit completion, canvas, layout, scrolling and search. */
class PanelPartsTest {
    /**
     * One entry id and field key, reused by every draft and submit below, so all steps act on the
     * same edit target.
     */
    private static final PanelEditSession.Target GOBLIN = new PanelEditSession.Target("mob:tensura:goblin", "ep_bonus");

    @Test
    void anEditCompletesOnceItsSaveAndSnapshotHaveBothArrivedInEitherOrder() {
        PanelEditSession session = new PanelEditSession();
        session.draft(GOBLIN, "200");
        // The rejection targets request 3, not the pending request 4, and the asserts that follow
        // show that request 4 stays pending.
        session.submit(4, GOBLIN, "200", false, 0L);
        session.reject(3);
        // Request 4 has not been acknowledged yet, so a snapshot at revision 9 cannot complete it.
        assertFalse(session.synchronizedRevision(9));
        // Request 4 is saved as revision 9. From here, only a snapshot at revision 9 or later
        // completes the edit.
        session.acknowledge(4, 9);
        // Revision 8 is older than the save, so the edit stays open. Revision 9 completes it
        // exactly once, and the repeat returns false because nothing is pending any more.
        assertFalse(session.synchronizedRevision(8));
        assertTrue(session.synchronizedRevision(9));
        assertFalse(session.synchronizedRevision(9));
        // The draft held the value that was sent, so completing the edit clears it.
        assertNull(session.draft(GOBLIN));

        session.draft(GOBLIN, "300");
        // The sent value "250" differs from the draft "300", so the draft is kept after
        // completion.
        session.submit(5, GOBLIN, "250", false, 0L);
        session.acknowledge(5, 10);
        assertTrue(session.synchronizedRevision(10));
        assertEquals("300", session.draft(GOBLIN), "a draft typed after sending stays");

        session.submit(6, GOBLIN, "300", false, 0L);
        // With the submit time at 0, a timeout check at exactly 10_000_000_000 still waits. One
        // unit later the edit expires and pending() is cleared.
        assertFalse(session.timeout(10_000_000_000L));
        assertTrue(session.timeout(10_000_000_001L));
        assertNull(session.pending());
    }

    @Test
    void theCanvasScaleFollowsOnlyThePixelSizeAndMapsBothWays() {
        // Worked cases, read as panel size, pixel size and scale: 640x360 gives scale 2 and a
        // 320x180 panel, 1920x1080 gives scale 3 and 640x360, and 427x240 stays at scale 1.
        assertEquals(new PanelCanvas(320, 180, 640, 360, 2), PanelCanvas.create(640, 360));
        assertEquals(new PanelCanvas(640, 360, 1920, 1080, 3), PanelCanvas.create(1920, 1080));
        assertEquals(new PanelCanvas(427, 240, 427, 240, 1), PanelCanvas.create(427, 240));
        // An uneven window size. Mapping GUI x 301 into panel space and back must return 301
        // within 1e-9.
        PanelCanvas canvas = PanelCanvas.create(1414, 740);
        double panelX = canvas.fromGuiX(301, 471);
        assertEquals(301, canvas.toGuiX(panelX, 471), 1e-9);
        assertEquals(2D / 3D, canvas.renderRatio(3), 1e-9);
    }

    @Test
    void layoutsKeepRowsAndEditorApartAtTheSmallestAndUsualSizes() {
        // Covers the smallest size, 320x180, and the usual sizes, each with the expanded flag both
        // off and on.
        for (int[] size : new int[][] {{320, 180}, {427, 240}, {640, 360}}) {
            for (boolean expanded : new boolean[] {false, true}) {
                PanelLayout editing = PanelLayout.create(size[0], size[1], true, false, expanded);
                // The two layouts differ only in the fourth flag, so any difference in the asserts
                // below comes from that flag.
                PanelLayout reading = PanelLayout.create(size[0], size[1], true, true, expanded);
                // Taking 24 as the row height, the catalog must show at least 2 rows when the
                // height is under 230 (here only 180) and at least 3 rows otherwise.
                assertTrue(editing.catalog().height() / 24 >= (size[1] < 230 ? 2 : 3));
                assertTrue(editing.workspace().x() > editing.sidebar().right());
                // In the editing layout the content ends at or above the input row, and it keeps
                // at least 14 + 24 (compact) or 18 + 24 units of height.
                assertTrue(editing.content().bottom() <= editing.input().y());
                assertTrue(editing.content().height() >= (editing.compact() ? 14 + 24 : 18 + 24));
                // In the reading layout the content runs past the input row's top but stays inside
                // the workspace.
                assertTrue(reading.content().bottom() > reading.input().y()
                        && reading.content().bottom() <= reading.workspace().bottom());
                // The controls sit left to right as input, save, restore, with no overlap between
                // them.
                assertTrue(editing.save().right() <= editing.restore().x() && editing.input().right() <= editing.save().x());
            }
            // With the third flag false, expanding moves the catalog down.
            assertTrue(PanelLayout.create(size[0], size[1], false, false, true).catalog().y()
                    > PanelLayout.create(size[0], size[1], false, false, false).catalog().y());
        }
    }

    @Test
    void scrollingStaysWithinTheContent() {
        ScrollViewport scroll = new ScrollViewport();
        // Nothing has been measured yet, so the maximum is 0 and set(50) clamps to 0.
        scroll.set(50);
        assertEquals(0, scroll.offset());
        // A viewport of 100 over content of 340 gives a maximum of 240, so a 1,000 wheel step
        // stops at 240.
        scroll.measure(100, 340);
        scroll.wheel(1_000);
        assertEquals(240, scroll.offset());
        // A row at 24 with height 24 lies above the view at offset 240, so revealing it scrolls up
        // to 24.
        scroll.reveal(24, 24);
        assertEquals(24, scroll.offset());
        // Dragging to 100, the full track, lands on the maximum, and the thumb then ends flush
        // with the bottom of the track.
        scroll.drag(100);
        assertEquals(scroll.maximum(), scroll.offset());
        assertEquals(100 - scroll.thumbHeight(), scroll.thumbTop());
        // Content of 50 fits inside the viewport of 100, so the offset falls back to 0.
        scroll.measure(100, 50);
        assertEquals(0, scroll.offset());
    }

    @Test
    void searchMatchesIdsNamesAndAliasesWithinTheSourceFilter() {
        // The padded, mixed-case query still matches the id "tensura:human".
        assertTrue(CatalogSearch.matches(" Tensura:Human ", "", "Human", "", "tensura:human", "tensura", "EASY"));
        // The query is not a substring of either the name or the id, so there is no match.
        assertFalse(CatalogSearch.matches("tensura:human", "", "Enlightened Human", "", "tensura:enlightened_human", "tensura", "EASY"));
        // The match comes through the alias. The query uses an ASCII colon where the alias has a
        // full-width one.
        assertTrue(CatalogSearch.matches("资源包测试:捕食", "", "Predator", "资源包测试：捕食", "tensura:predator", "tensura", "UNIQUE"));
        // An empty query matches everything within the source, and the source filter ignores case.
        assertTrue(CatalogSearch.matches("", "TENSURA", "Goblin", "", "tensura:goblin", "tensura", "monster"));
        // A row outside the selected source is excluded, even when the query alone would match it.
        assertFalse(CatalogSearch.matches("", "tensura", "Zombie", "", "minecraft:zombie", "minecraft", "monster"));
        assertFalse(CatalogSearch.matches("goblin", "minecraft", "Goblin", "", "tensura:goblin", "tensura", "monster"));
    }
}
