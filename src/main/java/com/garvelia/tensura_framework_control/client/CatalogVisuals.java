/*
 * Draws small GUI previews for catalog entries: skills as flat icons, and races and mobs as slowly
 * spinning entity models drawn through the inventory-screen entity renderer. Preview entities are
 * built once per entry key and cached in an access-ordered map capped at 64 entries, which evicts
 * the least recently used entry and discards its entity. The cache belongs to the current client
 * level and local player, and all previews are released whenever either changes. Race previews are
 * player copies that borrow the local player's skin and get the race loaded into their race
 * storage. When the optional tensura_tno mod is loaded, its render managers are found by
 * reflection to detect slime appearance and to forget released preview players.
 */
package com.garvelia.tensura_framework_control.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.mixin.PreviewRenderStateAccess;

import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** 客户端技能与种族预览资源。 */
public final class CatalogVisuals {
  /**
   * Cap on cached previews; trim evicts entries beyond it.
   */
  private static final int MAX_PREVIEWS = 64;
  /**
   * Simple class names of optional render managers whose static forget(UUID) is called when a
   * preview player is released.
   */
  private static final String[] TNO_MANAGERS = {
    "PlayerSlimeRenderManager",
    "PlayerOrcRenderManager",
    "PlayerLizardmanRenderManager",
    "PlayerFoxSpiritRenderManager"
  };
  /**
   * The third constructor argument turns on access order, so get moves an entry to the end and
   * iteration starts at the least recently used entry, which trim relies on.
   */
  private final Map<String, Preview> previews = new LinkedHashMap<>(16, 0.75F, true);
  /**
   * Filled once by resolveCleanup; stays empty when the add-on is absent.
   */
  private final List<Method> optionalCleanup = new ArrayList<>();
  /**
   * Static so renderer code can ask isRenderingPreview without an instance; saved and restored
   * around each draw so a nested draw puts back the outer value.
   */
  private static Entity renderingPreview;
  /**
   * Level and player the cached previews were built for, compared by identity in
   * synchronizeContext.
   */
  private ClientLevel level;
  private AbstractClientPlayer owner;
  /**
   * These flags make each reflective lookup run only once, even when it finds nothing.
   */
  private boolean cleanupResolved;
  private boolean slimePredicateResolved;
  private Method slimePredicate;

  /**
   * Compares by identity, so it is true only for the exact entity instance that renderEntity is
   * drawing at that moment.
   */
  public static boolean isRenderingPreview(Entity entity) {
    return renderingPreview == entity;
  }

  /**
   * Skills go straight to icons and never touch the cache. A cache miss stores a Preview even when
   * it holds no entity, so unknown ids are not rebuilt every frame. If drawing a race preview
   * throws, the race player is released and replaced in the cache by a plain player copy, which is
   * drawn in the same call.
   */
  public void render(
      GuiGraphics graphics, CatalogEntry entry, int x, int y, int size, float partialTick) {
    if (entry == null || size <= 0) return;
    if ("skill".equals(entry.kind())) {
      renderSkill(graphics, entry.id(), x, y, size);
      return;
    }
    Minecraft minecraft = Minecraft.getInstance();
    synchronizeContext(minecraft);
    // synchronizeContext may have just emptied the cache; without a world and a player no entity
    // can be built or positioned.
    if (level == null || minecraft.player == null) return;
    Preview preview = previews.get(entry.key());
    if (preview == null) {
      preview = create(entry, minecraft);
      previews.put(entry.key(), preview);
      // Trimming after the put leaves the new entry at the tail, so it is not the one evicted.
      trim();
    }
    if (preview.entity == null || preview.failed) {
      question(graphics, x, y, size);
      return;
    }
    try {
      renderEntity(graphics, preview.entity, x, y, size, partialTick);
    } catch (RuntimeException | LinkageError failure) {
      // Marked failed first, so a preview that cannot render is never drawn again, even if the
      // fallback below fails.
      preview.failed = true;
      warn(entry.key(), failure);
      // Only previews with a loaded race get a fallback; mobs and plain players just show "?".
      if (preview.entity instanceof PreviewPlayer player && player.hasPreviewRace) {
        release(player);
        try {
          Preview fallback =
              new Preview(prepare(new PreviewPlayer(level, minecraft.player), minecraft));
          previews.put(entry.key(), fallback);
          renderEntity(graphics, fallback.entity, x, y, size, partialTick);
          return;
        } catch (RuntimeException | LinkageError fallbackFailure) {
          // Re-read from the map: if the fallback was stored before its draw threw, this marks it
          // failed; if building it threw, this is the original entry, which is already failed.
          Preview fallback = previews.get(entry.key());
          if (fallback != null) fallback.failed = true;
          warn(entry.key(), fallbackFailure);
        }
      }
      question(graphics, x, y, size);
    }
  }

  /**
   * Tries the skill's own icon first, then a category texture from the tensura namespace chosen by
   * the skill's class, and draws "?" otherwise. Unparseable ids, unknown skills and any thrown
   * error all end at "?".
   */
  public void renderSkill(GuiGraphics graphics, String skillId, int x, int y, int size) {
    if (size <= 0) return;
    Minecraft minecraft = Minecraft.getInstance();
    ResourceLocation id = ResourceLocation.tryParse(skillId);
    try {
      ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
      if (skill != null && drawIcon(graphics, skill.getSkillIcon(), x, y, size)) return;
      Icon category = categoryIcon(skill);
      if (category != null
          && minecraft.getResourceManager().getResource(category.texture).isPresent()) {
        // Samples the top-left width×height region and scales it to size×size; for a sheet, that
        // is the upper 32×32 square of a 32-wide, 64-high texture.
        graphics.blit(
            category.texture,
            x,
            y,
            size,
            size,
            0,
            0,
            category.width,
            category.height,
            category.width,
            category.textureHeight);
        return;
      }
    } catch (RuntimeException | LinkageError ignored) {
    }
    question(graphics, x, y, size);
  }

  /**
   * Resolves the icon in three ways, in order: as a full texture path, as a short name expanded to
   * textures/<path>.png, and as a GUI atlas sprite. For example, tensura:skill/x becomes
   * tensura:textures/skill/x.png. It returns false only for a null icon or when the sprite lookup
   * yields the missing-texture sprite, which lets the caller try the category icon instead.
   */
  private boolean drawIcon(
      GuiGraphics graphics, ResourceLocation icon, int x, int y, int size) {
    if (icon == null) return false;
    Minecraft minecraft = Minecraft.getInstance();
    ResourceLocation texture = icon;
    if (minecraft.getResourceManager().getResource(texture).isEmpty()) {
      texture = ResourceLocation.fromNamespaceAndPath(
          icon.getNamespace(), "textures/" + icon.getPath() + ".png");
      if (minecraft.getResourceManager().getResource(texture).isEmpty()) {
        TextureAtlasSprite sprite = minecraft.getGuiSprites().getSprite(icon);
        if (sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())) return false;
        graphics.blit(x, y, 0, size, size, sprite);
        return true;
      }
    }
    // A found texture is treated as a 16×16 image and stretched to size.
    graphics.blit(texture, x, y, size, size, 0, 0, 16, 16, 16, 16);
    return true;
  }

  /**
   * The type's namespace picks the file; for example, a Skill whose type is in namespace foo uses
   * textures/gui/skill/foo.png. A null skill or any other class returns null.
   */
  private static Icon categoryIcon(ManasSkill skill) {
    if (skill instanceof Skill typed) {
      return sheet("textures/gui/skill/" + typed.getType().getNamespace() + ".png");
    }
    if (skill instanceof Magic magic) {
      return sheet(
          "textures/gui/magic/" + magic.getType().getNamespace() + "_magic_button.png");
    }
    if (skill instanceof Battlewill) {
      return new Icon(texture("textures/gui/battlewill/battlewill_tab_icon.png"), 16, 16, 16);
    }
    return null;
  }

  private static Icon sheet(String path) {
    return new Icon(texture(path), 32, 32, 64);
  }

  private static ResourceLocation texture(String path) {
    return ResourceLocation.fromNamespaceAndPath("tensura", path);
  }

  /**
   * Returns a Preview for every input, with an empty one for unparseable ids, unregistered races,
   * unknown mob types and non-living mobs. A race copy loads the tag {race_key:{race:<id>}} into
   * its storage, then refreshDimensions so the bounding box used for scaling matches the race. On
   * any failure the partly built entity is released, and race entries fall back to a plain player
   * copy.
   */
  private Preview create(CatalogEntry entry, Minecraft minecraft) {
    LivingEntity entity = null;
    try {
      ResourceLocation id = ResourceLocation.tryParse(entry.id());
      if (id == null) return new Preview(null);
      if ("race".equals(entry.kind())) {
        if (RaceAPI.getRaceRegistry().get(id) == null) return new Preview(null);
        PreviewPlayer player = new PreviewPlayer(level, minecraft.player);
        entity = player;
        // load is called on the RaceStorage implementation directly, so any other storage type
        // cannot be used.
        if (!(RaceAPI.getRaceFrom(player) instanceof RaceStorage storage)) {
          throw new IllegalStateException("Preview race storage is unavailable");
        }
        CompoundTag race = new CompoundTag();
        race.putString("race", id.toString());
        CompoundTag data = new CompoundTag();
        data.put("race_key", race);
        storage.load(data);
        player.hasPreviewRace = true;
        player.refreshDimensions();
      } else if ("mob".equals(entry.kind()) && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
        Entity created = BuiltInRegistries.ENTITY_TYPE.get(id).create(level);
        if (created instanceof LivingEntity living) {
          entity = living;
        } else if (created != null) {
          // Non-living entities cannot go through the living-entity preview path, so they are
          // discarded right away.
          created.discard();
        }
      }
      if (entity != null) prepare(entity, minecraft);
      return new Preview(entity);
    } catch (RuntimeException | LinkageError failure) {
      warn(entry.key(), failure);
      if (entity != null) release(entity);
      if ("race".equals(entry.kind())) {
        try {
          return new Preview(prepare(new PreviewPlayer(level, minecraft.player), minecraft));
        } catch (RuntimeException | LinkageError fallbackFailure) {
          warn(entry.key(), fallbackFailure);
        }
      }
      return new Preview(null);
    }
  }

  /**
   * Places the entity at the local player's position and makes it silent, gravity-free, visible,
   * unnamed and without collision; returns the same instance so calls can be chained.
   */
  private static <T extends LivingEntity> T prepare(T entity, Minecraft minecraft) {
    entity.setPos(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
    entity.setSilent(true);
    entity.setNoGravity(true);
    entity.setInvisible(false);
    entity.setCustomNameVisible(false);
    entity.noPhysics = true;
    return entity;
  }

  /**
   * Saves the dispatcher state, spins the entity, computes the scale, draws through
   * InventoryScreen inside a scissor box, then restores the state. The yaw is (game time mod 144 +
   * partial tick) × 2.5°, one full turn every 144 ticks; at game time 1000, 1000 mod 144 = 136,
   * which gives 340°.
   */
  private void renderEntity(
      GuiGraphics graphics, LivingEntity entity, int x, int y, int size, float partialTick) {
    Minecraft minecraft = Minecraft.getInstance();
    EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
    PreviewRenderStateAccess access = (PreviewRenderStateAccess) dispatcher;
    boolean shadow = access.frameworkControl$renderShadow();
    boolean hitBoxes = dispatcher.shouldRenderHitBoxes();
    Quaternionf camera = new Quaternionf(dispatcher.cameraOrientation());
    float tick = entity.level().getGameTime() % 144L + partialTick;
    float rotation = tick * 2.5F;
    // Masking to 31 bits keeps tickCount non-negative once game time passes the int range.
    entity.tickCount = (int) (entity.level().getGameTime() & 0x7fffffffL);
    entity.setYRot(rotation);
    entity.yRotO = rotation;
    entity.yBodyRot = rotation;
    entity.yBodyRotO = rotation;
    entity.yHeadRot = rotation;
    entity.yHeadRotO = rotation;
    entity.setXRot(0.0F);
    entity.xRotO = 0.0F;

    // A floor of 0.1 keeps the scale finite for a zero-sized box.
    float height = Math.max(0.1F, entity.getBbHeight());
    float width = Math.max(0.1F, entity.getBbWidth());
    float zoom = hasNativeSlimeAppearance(entity) ? 5.0F / 3.0F : 1.0F;
    // Fits the larger of the height and 1.35 × width into 82% of the box; for size 64, height 1.8
    // and width 0.6, that is 64 × 0.82 / 1.8 ≈ 29.2. A slime appearance multiplies this by 5/3.
    float scale = size * 0.82F / Math.max(height, width * 1.35F) * zoom;
    Quaternionf tilt = new Quaternionf().rotateX(-0.12F);
    // A separate GuiGraphics shares the buffer source but starts from a copy of the current pose,
    // so the renderer works on its own pose stack.
    GuiGraphics previewGraphics = new GuiGraphics(minecraft, graphics.bufferSource());
    previewGraphics.pose().last().pose().set(graphics.pose().last().pose());
    previewGraphics.pose().last().normal().set(graphics.pose().last().normal());
    // Flushes pending GUI draws before the scissor starts, so they are not clipped.
    graphics.flush();
    graphics.enableScissor(x, y, x + size, y + size);
    Entity previousPreview = renderingPreview;
    renderingPreview = entity;
    try {
      dispatcher.setRenderHitBoxes(false);
      InventoryScreen.renderEntityInInventory(
          previewGraphics,
          x + size / 2.0F,
          y + size / 2.0F,
          scale,
          new Vector3f(0, height / (2.0F * zoom), 0),
          new Quaternionf().rotateZ((float) Math.PI).mul(tilt),
          tilt,
          entity);
    } finally {
      // The nested finally restores state even if the final flush throws.
      try {
        graphics.flush();
      } finally {
        renderingPreview = previousPreview;
        // Puts back the saved camera orientation, shadow and hit-box flags, in case the inventory
        // renderer changed them.
        dispatcher.overrideCameraOrientation(camera);
        dispatcher.setRenderShadow(shadow);
        dispatcher.setRenderHitBoxes(hitBoxes);
        graphics.disableScissor();
        RenderSystem.depthMask(true);
        // Clears the depth buffer (GL bit 256) so later GUI elements are not hidden behind the
        // model's depth.
        RenderSystem.clear(256, Minecraft.ON_OSX);
        RenderSystem.enableDepthTest();
        Lighting.setupFor3DItems();
      }
    }
  }

  /**
   * Only preview players qualify. The add-on's static shouldRenderAsSlime(Player) is looked up
   * once; if the mod is absent or the lookup fails, the answer is false from then on. It is also
   * false when the call throws or returns anything other than true.
   */
  private boolean hasNativeSlimeAppearance(LivingEntity entity) {
    if (!(entity instanceof PreviewPlayer)) return false;
    if (!slimePredicateResolved) {
      slimePredicateResolved = true;
      if (Platform.isModLoaded("tensura_tno")) {
        try {
          Class<?> type = Class.forName(
              "com.tensura_tno.client.race.PlayerSlimeRenderManager",
              false,
              CatalogVisuals.class.getClassLoader());
          slimePredicate = type.getMethod("shouldRenderAsSlime", Player.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
      }
    }
    if (slimePredicate == null) return false;
    try {
      return Boolean.TRUE.equals(slimePredicate.invoke(null, entity));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /**
   * Compares by identity, so a new world or a replaced player object releases every cached preview
   * before new ones are built.
   */
  private void synchronizeContext(Minecraft minecraft) {
    if (level != minecraft.level || owner != minecraft.player) {
      close();
      level = minecraft.level;
      owner = minecraft.player;
    }
  }

  /**
   * Removes entries from the front, which is the least recently used end; for example, a 65th
   * entry evicts the entry that has gone longest without a get or put.
   */
  private void trim() {
    while (previews.size() > MAX_PREVIEWS) {
      Iterator<Map.Entry<String, Preview>> first = previews.entrySet().iterator();
      Preview removed = first.next().getValue();
      first.remove();
      if (removed.entity != null) release(removed.entity);
    }
  }

  /**
   * Passes preview players to each add-on forget method by UUID, then discards the entity. Errors
   * are swallowed, so one failing cleanup does not stop the rest.
   */
  private void release(LivingEntity entity) {
    if (entity instanceof PreviewPlayer) {
      resolveCleanup();
      for (Method method : optionalCleanup) {
        try {
          method.invoke(null, entity.getUUID());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
      }
    }
    try {
      entity.discard();
    } catch (RuntimeException | LinkageError ignored) {
    }
  }

  /**
   * Classes are loaded without running their initialisers. Managers that are missing are skipped,
   * so the list can hold fewer than four methods.
   */
  private void resolveCleanup() {
    if (cleanupResolved) return;
    cleanupResolved = true;
    if (!Platform.isModLoaded("tensura_tno")) return;
    for (String manager : TNO_MANAGERS) {
      try {
        Class<?> type = Class.forName(
            "com.tensura_tno.client.race." + manager,
            false,
            CatalogVisuals.class.getClassLoader());
        optionalCleanup.add(type.getMethod("forget", UUID.class));
      } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      }
    }
  }

  /**
   * Releases every cached entity and clears the level and player, so the next render
   * resynchronises and rebuilds.
   */
  public void close() {
    for (Preview preview : previews.values()) {
      if (preview.entity != null) release(preview.entity);
    }
    previews.clear();
    level = null;
    owner = null;
  }

  private static void question(GuiGraphics graphics, int x, int y, int size) {
    graphics.drawCenteredString(
        Minecraft.getInstance().font,
        Component.literal("?"),
        x + size / 2,
        y + Math.max(0, (size - 9) / 2),
        0xFFB7C4D5);
  }

  /**
   * Logged at debug level with only toString, without a stack trace.
   */
  private static void warn(String key, Throwable failure) {
    FrameworkControl.LOG.debug(
        "FrameworkControl preview {} unavailable: {}", key, failure.toString());
  }

  /**
   * A null entity means there is nothing to draw; failed blocks any further draw attempts.
   */
  private static final class Preview {
    private final LivingEntity entity;
    private boolean failed;

    private Preview(LivingEntity entity) {
      this.entity = entity;
    }
  }

  /**
   * width and height give the sampled region, width also serves as the texture width, and
   * textureHeight is the full texture height.
   */
  private record Icon(
      ResourceLocation texture, int width, int height, int textureHeight) {}

  /**
   * Client-only player with a random UUID but the copied player's name and profile properties; its
   * skin and visible model parts come from that player. It is never a spectator, and
   * hasPreviewRace marks copies that had a race loaded.
   */
  private static final class PreviewPlayer extends RemotePlayer {
    private final AbstractClientPlayer appearance;
    private boolean hasPreviewRace;

    private PreviewPlayer(ClientLevel level, AbstractClientPlayer appearance) {
      super(level, profile(appearance));
      this.appearance = appearance;
    }

    private static GameProfile profile(AbstractClientPlayer appearance) {
      // A fresh UUID keeps each preview apart from the real player in UUID-keyed state, such as
      // the add-on managers cleared in release.
      GameProfile profile =
          new GameProfile(UUID.randomUUID(), appearance.getGameProfile().getName());
      profile.getProperties().putAll(appearance.getGameProfile().getProperties());
      return profile;
    }

    @Override
    public PlayerSkin getSkin() {
      // appearance is still null while the superclass constructor runs, so calls made during
      // construction use the default.
      return appearance == null ? super.getSkin() : appearance.getSkin();
    }

    @Override
    public boolean isModelPartShown(PlayerModelPart part) {
      return appearance == null ? super.isModelPartShown(part) : appearance.isModelPartShown(part);
    }

    @Override
    public boolean isSpectator() {
      return false;
    }
  }
}
