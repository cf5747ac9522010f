// Stand-in for Minecraft's missing-texture sprite (the game is not served here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    private static final ResourceLocation LOCATION = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");

    private MissingTextureAtlasSprite() {
    }

    public static ResourceLocation getLocation() {
        return LOCATION;
    }
}
