// Stand-in for Minecraft's sprite image contents (the game is not served here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Only the sprite's name; no pixels. */
public class SpriteContents {
    private final ResourceLocation name;

    public SpriteContents(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }
}
