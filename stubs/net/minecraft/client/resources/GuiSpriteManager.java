// Stand-in for Minecraft's GUI sprite atlas (the game is not served here).
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** No sprites are loaded here, so every lookup gives the missing-texture sprite. */
public class GuiSpriteManager {
    private final TextureAtlasSprite missing =
            new TextureAtlasSprite(new SpriteContents(MissingTextureAtlasSprite.getLocation()));

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return missing;
    }
}
