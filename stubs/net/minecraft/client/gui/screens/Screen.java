// Stand-in for Minecraft's client screen base class (the game is not served here).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A screen with children in the order they were added. init(Minecraft, w, h) stores the game,
 * font and size, drops the old widgets and focus, and calls init(). Mouse presses go to the first
 * child that takes them, which then gets the focus; keys and typed characters go to the focused
 * child; Escape closes the screen. Rendering calls renderBackground and each renderable, all of
 * which draw nothing.
 */
public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves the focus: the old child loses it, the new one (if any) gets it. */
    public void setFocused(GuiEventListener listener) {
        if (focused == listener) {
            if (listener != null) listener.setFocused(true);
            return;
        }
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Renders the screen, then the tooltip of the widget under the pointer, if it has one. */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.isHovered() && widget.getTooltip() != null) {
                graphics.renderTooltip(font, font.split(widget.getTooltip().getMessage(), Math.max(1, width / 2)),
                        mouseX, mouseY);
                break;
            }
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(x, y, button);
        }
        GuiEventListener child = childAt(x, y);
        return child != null && child.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        GuiEventListener child = childAt(x, y);
        return child != null && child.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void mouseMoved(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) {
            child.mouseMoved(x, y);
        }
    }

    /** Escape (GLFW 256) closes the screen if allowed; other keys go to the focused child. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and the arrow keys do not move the focus between children here, unlike the game.
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return focused != null && focused.charTyped(character, modifiers);
    }

    private GuiEventListener childAt(double x, double y) {
        for (GuiEventListener child : children) {
            if (child.isMouseOver(x, y)) return child;
        }
        return null;
    }
}
