// Stand-in for Minecraft's entity (the engine is not served here): identity (id, UUID), level, position,
// rotation, flags, passengers, removal, persistent data and NBT save/load. Subclasses extend the saved
// data through addAdditionalSaveData / readAdditionalSaveData.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.ValueTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** The NBT key of the tag returned by getPersistentData(). */
    public static final String PERSISTENT_DATA_KEY = "NeoForgeData";

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    public int invulnerableTime;
    public boolean noPhysics;
    private boolean invulnerable, silent, noGravity, invisible, customNameVisible, shiftKeyDown;
    private float bbWidth, bbHeight;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        refreshDimensions();
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public DamageSources damageSources() { return level.damageSources(); }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }

    /**
     * This always gives the type's description, while Minecraft returns the custom name when one
     * is set.
     */
    public Component getName() { return type.getDescription(); }

    // Position and rotation

    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    /** Places the entity without interpolation from its old position. */
    public void moveTo(Vec3 pos) {
        setPos(pos);
        xo = pos.x;
        yo = pos.y;
        zo = pos.z;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getBbWidth() { return bbWidth; }
    public float getBbHeight() { return bbHeight; }

    public void refreshDimensions() {
        bbWidth = type.getWidth();
        bbHeight = type.getHeight();
    }

    // Flags

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isSpectator() { return false; }

    // Life cycle

    /** One game tick. The level counts tickCount up before calling this. */
    public void tick() {
        baseTick();
    }

    /**
     * This only stores the previous position and rotation, while Minecraft's baseTick also handles
     * fire, water, portals and air supply.
     */
    public void baseTick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Creative players' attacks reach invulnerable entities; nothing reaches a removed one. */
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also lets damage tagged to bypass invulnerability through, and checks fire and
        // fall immunity; this stub has neither.
        return isRemoved() || invulnerable && !(source.getEntity() instanceof Player player && player.getAbilities().instabuild);
    }

    /** Plain entities take no damage; living entities override this. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }

    /** Marks the entity removed (the first reason counts), drops its riders and tells its level. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        levelCallback.onRemove(reason);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void setLevelCallback(EntityInLevelCallback callback) { this.levelCallback = callback; }

    // Passengers

    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || this.vehicle == vehicle) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public void ejectPassengers() { List.copyOf(passengers).forEach(Entity::stopRiding); }
    public Entity getVehicle() { return vehicle; }

    public Stream<Entity> getSelfAndPassengers() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    // Saved data

    /** Mod data kept with the entity and saved under PERSISTENT_DATA_KEY. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Writes "id" and the entity's data; false (nothing written) for a removed entity or an unregistered type. */
    public boolean save(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Any removal stops the save here, while Minecraft still saves an entity whose removal
        // reason allows saving, such as UNLOADED_TO_CHUNK.
        if (isRemoved() || BuiltInRegistries.ENTITY_TYPE.get(id) != type) return false;
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only these keys are written, while Minecraft also saves motion, fall distance, fire,
        // air, on-ground state, custom name and tags.
        tag.put("Pos", list(new ValueTag(Tag.TAG_DOUBLE, x), new ValueTag(Tag.TAG_DOUBLE, y), new ValueTag(Tag.TAG_DOUBLE, z)));
        tag.put("Rotation", list(new ValueTag(Tag.TAG_FLOAT, yRot), new ValueTag(Tag.TAG_FLOAT, xRot)));
        tag.putUUID("UUID", uuid);
        tag.putBoolean("Invulnerable", invulnerable);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (persistentData != null) tag.put(PERSISTENT_DATA_KEY, persistentData.copy());
        addAdditionalSaveData(tag);
        ListTag riders = new ListTag();
        for (Entity passenger : passengers) {
            CompoundTag passengerTag = new CompoundTag();
            if (passenger.save(passengerTag)) riders.add(passengerTag);
        }
        if (!riders.isEmpty()) tag.put("Passengers", riders);
        return tag;
    }

    /** Reads what saveWithoutId wrote; parts missing from the tag keep their current value where noted. */
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) moveTo(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)));
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            yRot = yRotO = rotation.getFloat(0);
            xRot = xRotO = rotation.getFloat(1);
        }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        invulnerable = tag.getBoolean("Invulnerable");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        customNameVisible = tag.getBoolean("CustomNameVisible");
        if (tag.contains(PERSISTENT_DATA_KEY, Tag.TAG_COMPOUND)) persistentData = tag.getCompound(PERSISTENT_DATA_KEY).copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    private static ListTag list(Tag... tags) {
        ListTag list = new ListTag();
        list.addAll(List.of(tags));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }
    }
}
