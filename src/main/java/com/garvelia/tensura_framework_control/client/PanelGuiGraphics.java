/*
 * Wraps an existing GuiGraphics so panel drawing lands on a PanelCanvas. It copies the original
 * pose scaled by the canvas render ratio and reports the canvas size as the GUI size. It keeps a
 * stack of nested clip rectangles in canvas units, converts them to pixel scissor regions, and
 * draws the vanilla text-field sprites as a flat fill with an outline. finish() must be called
 * after drawing to flush and clear the scissor.
 */
package com.garvelia.tensura_framework_control.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class PanelGuiGraphics extends GuiGraphics {
    private final PanelCanvas canvas;
    private final double ratio;
    /**
     * Top of the stack is the active clip; each entry is already intersected with the one below
     * it.
     */
    private final Deque<PanelLayout.Rect> clips = new ArrayDeque<>();

    PanelGuiGraphics(Minecraft minecraft, GuiGraphics original, PanelCanvas canvas) {
        // Shares the original buffer source, so geometry batches together with the caller's
        // drawing.
        super(minecraft, original.bufferSource());
        this.canvas = canvas;
        ratio = canvas.renderRatio(minecraft.getWindow().getGuiScale());
        pose().last().pose().set(original.pose().last().pose());
        pose().last().normal().set(original.pose().last().normal());
        // Scales only x and y by the ratio; z is left as is.
        pose().last().pose().scale((float) ratio, (float) ratio, 1F);
    }

    @Override public int guiWidth() { return canvas.width(); }
    @Override public int guiHeight() { return canvas.height(); }

    @Override
    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Flushes first so geometry already batched is drawn under the previous clip, not the new
        // one.
        flush();
        PanelLayout.Rect parent = clips.peek();
        if (parent != null) {
            x1 = Math.max(x1, parent.x());
            y1 = Math.max(y1, parent.y());
            x2 = Math.min(x2, parent.right());
            y2 = Math.min(y2, parent.bottom());
        }
        // Width and height are clamped at zero, so a clip that does not overlap its parent becomes
        // empty instead of negative.
        clips.push(new PanelLayout.Rect(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1)));
        applyClip();
    }

    @Override
    public boolean containsPointInScissor(int x, int y) {
        // With no clip active, every point counts as visible.
        return clips.isEmpty() || clips.peek().contains(x, y);
    }

    @Override
    public void disableScissor() {
        flush();
        // An extra disable call on an empty stack just leaves scissoring off.
        if (!clips.isEmpty()) {
            clips.pop();
        }
        applyClip();
    }

    private void applyClip() {
        if (clips.isEmpty()) {
            RenderSystem.disableScissor();
            return;
        }
        PanelLayout.Rect rect = clips.peek();
        if (rect.width() <= 0 || rect.height() <= 0) {
            // An empty clip still enables a zero-sized scissor, so nothing draws, rather than
            // turning clipping off.
            RenderSystem.enableScissor(0, 0, 0, 0);
            return;
        }
        // Y is flipped because GL scissor starts at the bottom. For example, at scale 2 a rect
        // with y 10 and height 5 on a 480-pixel canvas gives y 450 and height 10.
        int x = rect.x() * canvas.scale();
        int right = rect.right() * canvas.scale();
        int top = rect.y() * canvas.scale();
        int bottom = rect.bottom() * canvas.scale();
        RenderSystem.enableScissor(
                x,
                canvas.pixelHeight() - bottom,
                Math.max(0, right - x),
                Math.max(0, bottom - top));
    }

    void finish() {
        try {
            flush();
        } finally {
            // Runs even if the flush throws, so no scissor stays active after the panel is drawn.
            clips.clear();
            RenderSystem.disableScissor();
        }
    }

    @Override
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        // Only the two minecraft text-field sprites are replaced; the highlighted one gets a
        // different outline color.
        if (sprite.getNamespace().equals("minecraft") && (sprite.getPath().equals("widget/text_field")
                || sprite.getPath().equals("widget/text_field_highlighted"))) {
            fill(x, y, x + width, y + height, 0xFF141619);
            renderOutline(x, y, width, height, sprite.getPath().endsWith("_highlighted")
                    ? 0xFFDFCA8B : 0xFF74777C);
        } else {
            super.blitSprite(sprite, x, y, width, height);
        }
    }
}
