// Stand-in for Minecraft's render target (frame buffer) (the game is not served here).
package com.mojang.blaze3d.pipeline;

/** A frame buffer reduced to its pixel size; it holds no pixels. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only the two size fields are updated here; the game's render target also destroys and
     * recreates its frame buffers on resize.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
