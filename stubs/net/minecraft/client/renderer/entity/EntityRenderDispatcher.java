// Stand-in for Minecraft's entity renderer registry (the game is not served here).
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

/**
 * Renders nothing; keeps the camera orientation and the shadow and hit-box flags. The field
 * shouldRenderShadow is named for the project's accessor mixin; the class is not final because
 * the project casts it to that accessor.
 */
public class EntityRenderDispatcher {
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    public void setRenderShadow(boolean renderShadow) {
        shouldRenderShadow = renderShadow;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }
}
