// Stand-in for Minecraft's vertex buffer source (the game is not served here).
package net.minecraft.client.renderer;

/** Nothing is drawn here, so no buffer holds vertices. */
public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public BufferSource() {
        }

        public void endBatch() {
        }
    }
}
