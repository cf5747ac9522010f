// Stand-in for Minecraft's client-side player base class (the game is not served here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player seen by the client; every one wears the same default skin here. */
public abstract class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN =
            new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }
}
