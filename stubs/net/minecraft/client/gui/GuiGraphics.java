// Stand-in for Minecraft's GUI drawing context (the game is not served here).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws nothing. It keeps a real pose stack and a real scissor stack (each new clip is cut by the
 * one below it), and its size is the window's GUI-scaled size.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    /** Clip rectangles as {x1, y1, x2, y2}, innermost first. */
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /**
     * Only the clip rectangle is kept here, while Minecraft's GuiGraphics also sets the render
     * system's scissor, so this class clips no drawing.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] parent = scissors.peek();
        if (parent != null) {
            x1 = Math.max(x1, parent[0]);
            y1 = Math.max(y1, parent[1]);
            x2 = Math.max(x1, Math.min(x2, parent[2]));
            y2 = Math.max(y1, Math.min(y2, parent[3]));
        }
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] clip = scissors.peek();
        return clip == null || (x >= clip[0] && x < clip[2] && y >= clip[1] && y < clip[3]);
    }

    /**
     * This body is empty, while Minecraft's fill paints the rectangle in the given colour;
     * renderOutline, the centred and wrapped text, the tooltip and the blit methods below draw
     * nothing here either.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    /** Returns the x just past the text (one more with a shadow). */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }
}
