/*
 * Computes every rectangle in one pass from the canvas size and three flags. Sidebar and workspace
 * share the band between top and the status line. Footer and catalog are cut from the sidebar. The
 * editor row is anchored to the workspace bottom, with Restore at the right and Save to its left.
 * Sizes that could go negative are clamped to at least 1.
 */
package com.garvelia.tensura_framework_control.client;

/**
 * Where the parts of FrameworkControlScreen sit on its canvas: the sidebar with the search boxes,
 * catalog rows and footer on the left, and the workspace with the entry title, the toolbar of race
 * and mob entries, the field rows and the editor (value box, Save, Reset) on the right. Below
 * 230 units of height the layout is compact.
 */
public record PanelLayout(Rect sidebar, Rect catalog, Rect sidebarFooter, Rect workspace, Rect toolbar, Rect content,
        Rect input, Rect save, Rect restore, boolean compact, int statusY) {
    /** A rectangle; contains is half-open, like the pixels it covers. */
    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    /**
     * @param entityToolbar   the selected entry is a race or mob, whose toolbar buttons show above
     *                        the field rows; other entries give that space to the rows
     * @param editorHidden    no value box or buttons, so the field rows take their space
     * @param sourceExpanded  the source filter box is shown below the search box
     */
    public static PanelLayout create(int width, int height, boolean entityToolbar, boolean editorHidden,
            boolean sourceExpanded) {
        boolean compact = height < 230;
        // Compact mode shrinks margins, gaps and control height, e.g. controls go from 20 to 16
        // units.
        int margin = compact ? 4 : 8, gap = compact ? 4 : 6, control = compact ? 16 : 20;
        // Leaves room for a header and one control row: 28 + 20 + 6 = 54 normally, 17 + 16 + 4 =
        // 37 compact.
        int top = (compact ? 17 : 28) + control + gap;
        int statusY = height - (compact ? 11 : 14);
        int bottom = statusY - 3;
        // Two fifths of the width within 120..220, e.g. width 400 gives 160 and width 640 gives
        // 220 rather than 256.
        int sidebarWidth = Math.max(120, Math.min(220, width * 2 / 5));
        Rect sidebar = new Rect(margin, top, sidebarWidth, Math.max(1, bottom - top));
        Rect footer = new Rect(sidebar.x() + 2, sidebar.bottom() - control - 2, sidebar.width() - 4, control);
        // The catalog starts below one search box, or two when the source box is shown, each
        // taking control + 2 units.
        int catalogY = sidebar.y() + 2 + (control + 2) * (sourceExpanded ? 2 : 1);
        Rect catalog = new Rect(sidebar.x() + 2, catalogY, sidebar.width() - 4, Math.max(1, footer.y() - 2 - catalogY));
        Rect workspace = new Rect(sidebar.right() + gap, top, Math.max(1, width - margin - sidebar.right() - gap),
                sidebar.height());
        Rect toolbar = new Rect(workspace.x() + 4, workspace.y() + (compact ? 16 : 32), workspace.width() - 8, control);
        int buttonWidth = compact ? 44 : 56;
        int inputY = workspace.bottom() - control - 4;
        Rect restore = new Rect(workspace.right() - 4 - buttonWidth, inputY, buttonWidth, control);
        Rect save = new Rect(restore.x() - 4 - buttonWidth, inputY, buttonWidth, control);
        // The input fills from the workspace's left padding to 4 units before Save.
        Rect input = new Rect(workspace.x() + 4, inputY, Math.max(1, save.x() - 4 - workspace.x() - 4), control);
        int contentY = entityToolbar ? toolbar.bottom() + 4 : toolbar.y();
        // The rows end above the editor row, leaving 11 or 13 units plus 2 for a line below them,
        // or at the workspace bottom when the editor is hidden.
        int contentBottom = editorHidden ? workspace.bottom() - 2 : input.y() - (compact ? 11 : 13) - 2;
        Rect content = new Rect(workspace.x() + 4, contentY, workspace.width() - 8, Math.max(1, contentBottom - contentY));
        return new PanelLayout(sidebar, catalog, footer, workspace, toolbar, content, input, save, restore, compact, statusY);
    }
}
