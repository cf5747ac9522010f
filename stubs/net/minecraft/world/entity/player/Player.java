// Stand-in for Minecraft's player (the engine is not served here): a living entity with a game profile
// (whose UUID it takes), abilities and shown skin layers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    /** Bit mask of shown PlayerModelPart layers; all shown by default. */
    protected int modelCustomisation = 0x7F;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Abilities getAbilities() { return abilities; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    /** Plain players have no permissions; the server and client players override this. */
    public boolean hasPermissions(int level) { return false; }

    public boolean isModelPartShown(PlayerModelPart part) { return (modelCustomisation & part.getMask()) != 0; }

    /** Shows a message to this player; plain players have nowhere to show it. */
    public void displayClientMessage(Component message, boolean actionBar) {}

    /** Also invulnerable while the abilities say so (creative and spectator modes). */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // No game rule is consulted here, unlike Minecraft's player, which also checks the
        // drowning, fall, fire and freeze damage rules.
        return super.isInvulnerableTo(source) || abilities.invulnerable;
    }

    @Override
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the abilities are added here; Minecraft's player also saves its inventory,
        // experience, food and more.
        super.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}
