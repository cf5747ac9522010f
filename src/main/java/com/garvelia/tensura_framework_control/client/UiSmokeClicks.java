/*
 * Drives screens during UI smoke checks by reading private fields and calling private methods
 * through reflection, then sending synthetic left-clicks and scroll events at computed points.
 * Points are passed in panel space and converted through IndependentPanelScreen's mouse mapping
 * when the screen is one. Row helpers take a viewport and a named geometry method that reports a
 * row's current y, and scroll until that y lies inside the viewport before clicking. The tab and
 * field helpers re-read screen state after clicking, so their true result means the selection
 * actually changed.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

final class UiSmokeClicks {
    private UiSmokeClicks() {}

    /**
     * Walks from the runtime class up through every superclass, so private fields declared in a
     * parent class are found. The first declaring class wins, so a subclass field hides a parent
     * field of the same name. If no class in the chain declares the field, it throws
     * NoSuchFieldException naming the runtime class.
     */
    static Object member(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(owner.getClass().getName() + "." + name);
    }

    /**
     * Uses the same superclass walk as member but matches the exact parameter types. An exception
     * thrown by the target method arrives wrapped in InvocationTargetException.
     */
    static Object method(Object owner, String name, Class<?>[] types, Object... arguments) throws ReflectiveOperationException {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(owner, arguments);
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException(owner.getClass().getName() + "." + name);
    }

    static boolean click(Screen screen, double x, double y) {
        // Button 0 is the left mouse button, and the result is whatever the screen reports about
        // handling the click.
        return screen.mouseClicked(nativeX(screen, x), nativeY(screen, y), 0);
    }

    static boolean scroll(Screen screen, double x, double y, double amount) {
        // Sends 0 as the horizontal scroll and amount as the vertical scroll.
        return screen.mouseScrolled(nativeX(screen, x), nativeY(screen, y), 0, amount);
    }

    private static double nativeX(Screen screen, double x) {
        return screen instanceof IndependentPanelScreen panel
                ? panel.minecraftMouseX(x) : x;
    }

    private static double nativeY(Screen screen, double y) {
        return screen instanceof IndependentPanelScreen panel
                ? panel.minecraftMouseY(y) : y;
    }

    /**
     * Clicks the widget's centre only when it is both visible and active, and sends nothing
     * otherwise. For example, a widget at x=10 with width 41 is clicked at x=30.5.
     */
    static boolean widget(Screen screen, AbstractWidget widget) {
        return widget.visible && widget.active && click(
                screen,
                widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0);
    }

    @SuppressWarnings("unchecked")
    static boolean tab(Screen screen, String tab) throws ReflectiveOperationException {
        // If the screen is already on the requested tab, this counts as success without a click.
        if (tab.equals(member(screen, "kind"))) return true;
        // The unchecked cast assumes "tabs" maps tab names to their buttons. An unknown name gives
        // null, and the method returns false.
        Button button = ((Map<String, Button>) member(screen, "tabs")).get(tab);
        return button != null && widget(screen, button)
                && tab.equals(member(screen, "kind"));
    }

    static boolean catalogRow(Screen screen, int row) throws ReflectiveOperationException {
        int rows = (int) member(screen, "rowCount");
        // A negative row or an empty list fails at once, without any scrolling.
        if (row < 0 || rows < 1) return false;
        PanelLayout.Rect viewport;
        String geometry;
        // The framework screen takes its viewport from the layout's catalog rect. Other screens
        // build one at x=12 with width leftWidth-12 and height listBottom-listY, each clamped to
        // at least 1. For example, listY 40, listBottom 200 and leftWidth 150 give Rect(12, 40,
        // 138, 160).
        if (screen instanceof FrameworkControlScreen) {
            viewport = ((PanelLayout) member(screen, "layout")).catalog();
            geometry = "catalogRowY";
        } else {
            int y = (int) member(screen, "listY");
            int bottom = (int) member(screen, "listBottom");
            viewport = new PanelLayout.Rect(12, y,
                    Math.max(1, (int) member(screen, "leftWidth") - 12),
                    Math.max(1, bottom - y));
            geometry = "rosterEntryY";
        }
        return scrollAndClick(screen, viewport, geometry, row);
    }

    private static boolean scrollAndClick(Screen screen, PanelLayout.Rect viewport,
            String geometry, int index) throws ReflectiveOperationException {
        return scrollAndClick(screen, viewport, geometry, int.class, index);
    }

    private static boolean scrollAndClick(Screen screen, PanelLayout.Rect viewport,
            String geometry, Class<?> parameterType, Object index) throws ReflectiveOperationException {
        // The click x is half of (width - 8) into the viewport, and at least 2. For example, x=12
        // and width 138 give 12+65=77. Scroll events go to that x at the viewport's vertical
        // middle.
        int x = viewport.x() + Math.max(2, (viewport.width() - 8) / 2);
        int scrollX = x;
        int scrollY = viewport.y() + viewport.height() / 2;
        // The 1200-step guard bounds the loop, and running past it throws instead of hanging.
        for (int guard = 0; guard < 1_200; guard++) {
            int y = (int) method(
                    screen, geometry, new Class<?>[]{parameterType}, index);
            // A row counts as visible only if its y is at least one pixel below the top and more
            // than one pixel above the bottom. A viewport spanning 40 to 200 accepts y from 41 to
            // 198.
            if (y >= viewport.y() + 1 && y < viewport.bottom() - 1) {
                return click(screen, x, y);
            }
            // Scrolls by +1 when the row is above the viewport and by -1 when it is below, one
            // step per pass, then re-reads the row's y.
            scroll(screen, scrollX, scrollY, y < viewport.y() + 1 ? 1.0 : -1.0);
            int next = (int) method(
                    screen, geometry, new Class<?>[]{parameterType}, index);
            // If a scroll leaves y unchanged, the list cannot move any further toward the row, so
            // this fails fast instead of repeating the same step.
            if (next == y) {
                throw new AssertionError("Actual continuous scroll did not move "
                        + geometry + " index=" + index + " y=" + y
                        + " viewport=" + viewport);
            }
        }
        throw new AssertionError("Actual continuous scrolling exceeded its "
                + "validation bound for " + geometry + " index=" + index
                + " y=" + method(screen, geometry, new Class<?>[]{parameterType}, index)
                + " viewport=" + viewport);
    }

    static int fieldCount(FrameworkControlScreen screen) throws ReflectiveOperationException {
        return (int) method(screen, "visibleFieldCount", new Class<?>[0]);
    }

    @SuppressWarnings("unchecked")
    static boolean field(FrameworkControlScreen screen, CatalogEntry row, String key)
            throws ReflectiveOperationException {
        // Looks for the first displayed field whose key matches, and passes its position as the
        // fieldRowY index.
        List<CatalogEntry.Field> fields = (List<CatalogEntry.Field>) method(
                screen, "displayFields", new Class<?>[0]);
        int index = -1;
        for (int scan = 0; scan < fields.size(); scan++) {
            if (fields.get(scan).key().equals(key)) {
                index = scan;
                break;
            }
        }
        if (index < 0) return false;
        // Success needs both a handled click and selectedField equal to key afterwards.
        return scrollAndClick(screen, ((PanelLayout) member(screen, "layout")).content(),
                "fieldRowY", index) && key.equals(member(screen, "selectedField"));
    }

    static boolean relation(FrameworkControlScreen screen, int index)
            throws ReflectiveOperationException {
        return scrollAndClick(screen, ((PanelLayout) member(screen, "layout")).content(),
                "relatedRowY", index);
    }

    static boolean group(FrameworkControlScreen screen, String key)
            throws ReflectiveOperationException {
        // Group rows are located by their string key, so this uses the String.class parameter
        // type.
        return scrollAndClick(screen, ((PanelLayout) member(screen, "layout")).content(),
                "groupRowY", String.class, key);
    }
}
