/*
 * Lays out and draws a Screen on its own PanelCanvas instead of Minecraft's GUI-scaled space. init
 * builds the canvas from the window's pixel size, takes the canvas width and height as the screen
 * size, then hands over to initPanel. Mouse events arrive in GUI-scaled coordinates and are
 * converted through the canvas before they reach the overridable canvas* hooks or Screen's own
 * handling. renderOnPanelCanvas draws the whole screen into a PanelGuiGraphics wrapper, and a flag
 * blocks re-entry while it runs.
 */
package com.garvelia.tensura_framework_control.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class IndependentPanelScreen extends Screen {
    private PanelCanvas canvas;
    private boolean renderingCanvas;

    protected IndependentPanelScreen(Component title) {
        super(title);
    }

    @Override
    protected final void init() {
        // Screen runs init on open and on every resize, so the canvas is rebuilt each time and
        // follows the current window size.
        canvas = PanelCanvas.create(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        // Replacing the GUI-scaled width and height that Screen just set means any layout done in
        // initPanel works in canvas units.
        width = canvas.width();
        height = canvas.height();
        // Runs last so subclasses see the finished canvas and final dimensions.
        initPanel();
    }

    protected abstract void initPanel();

    public final PanelCanvas panelCanvas() {
        return canvas;
    }

    public final double panelMouseX(double guiX) {
        // The GUI-scaled width is read on each call, so a change of GUI scale is picked up without
        // rebuilding the canvas.
        return canvas.fromGuiX(guiX, minecraft.getWindow().getGuiScaledWidth());
    }

    public final double panelMouseY(double guiY) {
        return canvas.fromGuiY(guiY, minecraft.getWindow().getGuiScaledHeight());
    }

    public final double minecraftMouseX(double panelX) {
        return canvas.toGuiX(panelX, minecraft.getWindow().getGuiScaledWidth());
    }

    public final double minecraftMouseY(double panelY) {
        return canvas.toGuiY(panelY, minecraft.getWindow().getGuiScaledHeight());
    }

    /**
     * Returns false without drawing if a canvas render is already under way, and true after a full
     * pass.
     */
    public final boolean renderOnPanelCanvas(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (renderingCanvas) return false;
        // Pending draws from the outer graphics are flushed so they land before anything drawn
        // through the wrapper.
        graphics.flush();
        PanelGuiGraphics panelGraphics = new PanelGuiGraphics(minecraft, graphics, canvas);
        renderingCanvas = true;
        // Uses the raw cursor rather than the event coordinates, e.g. cursor x 960 on a 1920-wide
        // screen with canvas pixelWidth 2560 and scale 2 gives 960 * 2560 / 1920 / 2 = 640.
        int panelMouseX =
                (int) (minecraft.mouseHandler.xpos() * canvas.pixelWidth() / minecraft.getWindow().getScreenWidth()
                        / canvas.scale());
        int panelMouseY =
                (int) (minecraft.mouseHandler.ypos() * canvas.pixelHeight() / minecraft.getWindow().getScreenHeight()
                        / canvas.scale());
        try {
            renderWithTooltip(panelGraphics, panelMouseX, panelMouseY, partialTick);
        } finally {
            // The nested finally blocks run finish even if rendering throws, and clear the flag
            // even if finish throws, so a failed frame cannot block every later one.
            try {
                panelGraphics.finish();
            } finally {
                renderingCanvas = false;
            }
        }
        return true;
    }

    @Override
    public final boolean mouseClicked(double x, double y, int button) {
        // The public handlers are final; subclasses change behaviour through the canvas* hooks,
        // which receive coordinates that are already converted.
        return canvasMouseClicked(panelMouseX(x), panelMouseY(y), button);
    }

    protected boolean canvasMouseClicked(double x, double y, int button) {
        return super.mouseClicked(x, y, button);
    }

    @Override
    public final boolean mouseReleased(double x, double y, int button) {
        return canvasMouseReleased(panelMouseX(x), panelMouseY(y), button);
    }

    protected boolean canvasMouseReleased(double x, double y, int button) {
        return super.mouseReleased(x, y, button);
    }

    @Override
    public final boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return canvasMouseDragged(panelMouseX(x), panelMouseY(y), button, panelMouseX(dx), panelMouseY(dy));
    }

    protected boolean canvasMouseDragged(double x, double y, int button, double dx, double dy) {
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public final boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return canvasMouseScrolled(panelMouseX(x), panelMouseY(y), horizontal, vertical);
    }

    protected boolean canvasMouseScrolled(double x, double y, double horizontal, double vertical) {
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public final void mouseMoved(double x, double y) {
        // There is no hook for mouse movement, so converted positions go straight to Screen.
        super.mouseMoved(panelMouseX(x), panelMouseY(y));
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        return super.isMouseOver(panelMouseX(x), panelMouseY(y));
    }
}
