/*
 * Runs an end-to-end check of per-monster skill policy on a live server. It temporarily replaces
 * the skill policy for the slime entry, creates slime fixtures through several real entry paths
 * (fresh add, NBT reload, legacy chunk load, summon NBT, the world-generation event and stream)
 * and asserts which skills each one ends up with. Every assertion goes through check, which throws
 * AssertionError on failure and logs a pass line otherwise. Steps must run in order, because later
 * checks depend on policy changes and saved NBT from earlier ones. The finally block restores the
 * prior policy and discards every fixture.
 */
package com.garvelia.tensura_framework_control.validation;

import com.mojang.authlib.GameProfile;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.framework.FrameworkControlMobSkillState;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.LevelResource;

public final class MobSkillSmoke {
    /**
     * Policy key for slimes; every policy change and snapshot comparison in this class uses it.
     */
    private static final String ENTRY = "mob:minecraft:slime";
    /**
     * REMOVE and RETAIN are the two skills the native slime initializer grants, as checked before
     * any policy applies.
     */
    private static final String REMOVE = "tensura:absorb_and_dissolve";
    private static final String RETAIN = "tensura:self_regeneration";
    /**
     * ADD is the usable grant and LEARN the learnable one. FUTURE appears only in the policy
     * installed midway through the run.
     */
    private static final String ADD = "tensura:great_sage";
    private static final String LEARN = "tensura:magic_sense";
    private static final String FUTURE = "tensura:predator";

    private MobSkillSmoke() {
    }

    public static void run(MinecraftServer server) throws Exception {
        // Last path component of the absolute world folder, which must start with
        // "framework-control-" for the run to proceed.
        String world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
        // Only runs with a smoke flag set and on a disposable validation world.
        if ((!Boolean.getBoolean("tensura_framework_control.smoke")
                && !Boolean.getBoolean("tensura_framework_control.link.smoke"))
                || !world.startsWith("framework-control-")) {
            throw new IllegalStateException("Monster smoke requires explicit disposable-world validation");
        }
        // Captured before any change so the finally block can put the configured policy back.
        RaceSkillPolicy previous = FrameworkControl.rules().mobSkillPolicy(ENTRY);
        List<LivingEntity> fixtures = new ArrayList<>();
        try {
            // Fails early unless each id resolves to a registered skill whose registry name
            // round-trips to the same string.
            for (String id : List.of(REMOVE, RETAIN, ADD, LEARN, FUTURE)) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
                check(skill != null && id.equals(skill.getRegistryName().toString()),
                        "actual registered monster fixture skill " + id);
            }
            // An empty policy lets the first slime show only its native skills.
            policy(RaceSkillPolicy.empty());
            LivingEntity old = create(EntityType.SLIME, server, fixtures);
            add(old, server);
            check(present(old, REMOVE) && present(old, RETAIN),
                    "native Slime initializer supplies two real baseline skills");
            // Stripping the marker key makes this NBT look like a monster saved before the policy
            // feature existed; the legacy case loads it later.
            CompoundTag preInstall = old.saveWithoutId(new CompoundTag()).copy();
            preInstall.remove("tensura_framework_control_mob_skill_policy");
            // The checks below show the roles of the lists: the first is granted usable, the
            // second removed, the third granted learnable, and the fourth stays empty here.
            RaceSkillPolicy initial = new RaceSkillPolicy(
                    List.of(ADD), List.of(REMOVE), List.of(LEARN), List.of());
            policy(initial);
            // Rebuilding the catalog and reloading must leave the already-spawned slime as it was.
            Catalog.build(server);
            FrameworkControl.reload();
            check(present(old, REMOVE) && !present(old, ADD) && !present(old, LEARN),
                    "saving and reload do not change an existing monster");

            LivingEntity target = create(EntityType.SLIME, server, fixtures);
            add(target, server);
            check(!present(target, REMOVE) && present(target, RETAIN) && present(target, ADD) && present(target, LEARN),
                    "fresh native spawn removes the configured ability, retains another and adds usable plus learnable skills");
            ManasSkillInstance usable = skill(target, ADD);
            ManasSkillInstance learning = skill(target, LEARN);
            // A learnable grant is recognised by negative mastery, and the snapshot must equal the
            // policy in force at spawn.
            check(usable.getMastery() >= 0.0 && learning.getMastery() < 0.0
                            && MobSkillHooks.snapshot(target).equals(initial),
                    "monster acquisition uses real negative learning stage and captured policy");
            // Distinctive mastery, cooldown and tag values let the NBT roundtrip below prove that
            // progress is kept rather than regranted.
            usable.setMastery(9.0);
            usable.setCoolDown(21, 0);
            learning.setMastery(-7.0);
            learning.setCoolDown(19, 0);
            learning.getOrCreateTag().putString("framework_control_mob_smoke", "progress-preserved");
            CompoundTag saved = target.saveWithoutId(new CompoundTag()).copy();
            check(saved.contains("tensura_framework_control_mob_skill_policy", Tag.TAG_COMPOUND),
                    "entity saves an explicit completed monster policy marker");
            // Swaps the rules: FUTURE is now added and RETAIN removed, so any leak into existing
            // monsters is visible.
            policy(new RaceSkillPolicy(List.of(FUTURE), List.of(RETAIN), List.of(), List.of()));
            FrameworkControl.reload();
            // Calling the init hook again on an initialized monster must be a no-op.
            MobSkillHooks.initialized(target);
            check(present(target, RETAIN) && !present(target, FUTURE)
                            && MobSkillHooks.snapshot(target).equals(initial),
                    "changed rules and repeated initialization cannot reapply an existing monster snapshot");
            LivingEntity restored = create(EntityType.SLIME, server, fixtures);
            restored.load(saved.copy());
            // A fresh UUID avoids a clash with target, which is still in the level.
            restored.setUUID(UUID.randomUUID());
            add(restored, server);
            check(MobSkillHooks.snapshot(restored).equals(initial) && !present(restored, REMOVE)
                            && present(restored, RETAIN) && !present(restored, FUTURE),
                    "native NBT roundtrip and world re-add preserve the captured monster policy");
            check(skill(restored, ADD).getMastery() == 9.0 && skill(restored, ADD).getCoolDown(0) == 21
                            && skill(restored, LEARN).getMastery() == -7.0
                            && skill(restored, LEARN).getCoolDown(0) == 19
                            && skill(restored, LEARN).getOrCreateTag().getString("framework_control_mob_smoke")
                            .equals("progress-preserved"),
                    "NBT reload retains existing cooldown mastery and learning progress");
            LivingEntity legacy = create(EntityType.SLIME, server, fixtures);
            legacy.load(preInstall.copy());
            legacy.setUUID(UUID.randomUUID());
            // Enters through the chunk-load path rather than addFreshEntity, so it counts as an
            // existing monster.
            server.overworld().addLegacyChunkEntities(Stream.of(legacy));
            check(present(legacy, REMOVE) && present(legacy, RETAIN) && !present(legacy, FUTURE),
                    "pre-install monster without a policy marker is existing and never receives new spawn rules");
            LivingEntity later = create(EntityType.SLIME, server, fixtures);
            add(later, server);
            // A fresh spawn after the change follows the new policy: FUTURE added, RETAIN removed.
            check(present(later, FUTURE) && !present(later, RETAIN),
                    "only a later genuinely fresh spawn receives the changed policy");
            // Minimal summon-style NBT with only an id and NoAI, built by the same recursive
            // loader that summon and spawners use.
            CompoundTag summon = new CompoundTag();
            summon.putString("id", "minecraft:slime");
            summon.putBoolean("NoAI", true);
            Entity summoned = EntityType.loadEntityRecursive(
                    summon, server.overworld(), entity -> entity);
            if (!(summoned instanceof LivingEntity summonedMob)) {
                throw new AssertionError("Native summon NBT creation failed");
            }
            summonedMob.moveTo(later.position());
            // Registered for cleanup before the add so that it is discarded even if the add fails.
            fixtures.add(summonedMob);
            check(server.overworld().tryAddFreshEntityWithPassengers(summonedMob),
                    "native summon/spawner NBT plus fresh passenger add");
            check(present(summonedMob, FUTURE) && !present(summonedMob, RETAIN),
                    "new NBT-created summon is distinct from an existing disk-loaded monster");
            // This seed is never added to the level. The Tensura fresh-add event is fired on it
            // directly, and a false result counts as rejection.
            LivingEntity generationSeed = create(EntityType.SLIME, server, fixtures);
            check(!TensuraEntityEvents.ADD_FRESH.invoker().add(generationSeed, server.overworld()).isFalse(),
                    "real Tensura world-generation initialization event accepts the fixture");
            // At this stage the native skills are present and the configured policy has not yet
            // applied.
            check(present(generationSeed, REMOVE) && present(generationSeed, RETAIN) && !present(generationSeed, FUTURE),
                    "native generation initializes original skills before the generated entity enters ServerLevel");
            CompoundTag generatedNbt = generationSeed.saveWithoutId(new CompoundTag()).copy();
            LivingEntity generated = create(EntityType.SLIME, server, fixtures);
            generated.load(generatedNbt);
            generated.setUUID(UUID.randomUUID());
            // The seed's NBT, loaded under a new UUID, enters through the world-generation stream.
            server.overworld().addWorldGenChunkEntities(Stream.of(generated));
            check(server.overworld().getEntity(generated.getUUID()) == generated,
                    "native world-generation stream admits its entity into the real level");
            // If joining did not initialize the monster, one live tick must do so. Either way, the
            // native REMOVE skill must survive and the snapshot must match the current policy.
            if (!((FrameworkControlMobSkillState) generated).frameworkControl$mobSkills().initialized()) {
                generated.tick();
            }
            check(present(generated, FUTURE) && !present(generated, RETAIN) && present(generated, REMOVE)
                            && MobSkillHooks.snapshot(generated)
                            .equals(FrameworkControl.rules().mobSkillPolicy(ENTRY)),
                    "generated NBT entity receives configured roster on join or its first live tick without rerolling native skills");
            // Rechecks the legacy slime after world-generation activity.
            check(present(legacy, REMOVE) && present(legacy, RETAIN) && !present(legacy, FUTURE),
                    "world-generation finalization leaves the pre-install disk-loaded entity unchanged");
            // A detached server player built only to prove the init hook ignores players: its
            // learned skill count and marker must stay unchanged.
            ServerPlayer player = new ServerPlayer(server, server.overworld(),
                    new GameProfile(UUID.randomUUID(), "MobPolicySmoke"), ClientInformation.createDefault());
            int before = SkillAPI.getSkillsFrom(player).getLearnedSkills().size();
            MobSkillHooks.initialized(player);
            check(SkillAPI.getSkillsFrom(player).getLearnedSkills().size() == before
                            && !((FrameworkControlMobSkillState) player).frameworkControl$mobSkills().initialized(),
                    "player body is excluded from monster grants and markers");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_MOB_SKILL_PRODUCTION_PASS native_spawn native_removal "
                    + "learning future_only legacy_nbt summon_nbt worldgen_nbt persistence player_exclusion");
        } finally {
            try {
                policy(previous);
            } finally {
                fixtures.forEach(Entity::discard);
            }
        }
    }

    /**
     * Places the entity at the centre of the shared spawn block. Mobs get no AI and required
     * persistence, and every fixture is invulnerable, so the world cannot alter it mid-test. Each
     * fixture is recorded before returning, so cleanup covers it even when a later step fails.
     */
    private static LivingEntity create(
            EntityType<? extends LivingEntity> type, MinecraftServer server, List<LivingEntity> fixtures) {
        LivingEntity owner = type.create(server.overworld());
        if (owner == null) {
            throw new AssertionError("Monster fixture creation failed: " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
        }
        owner.setPos(server.overworld().getSharedSpawnPos().getX() + 0.5,
                server.overworld().getSharedSpawnPos().getY(),
                server.overworld().getSharedSpawnPos().getZ() + 0.5);
        if (owner instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        }
        owner.setInvulnerable(true);
        fixtures.add(owner);
        return owner;
    }

    /**
     * A false result from addFreshEntity, such as a rejected or duplicate entity, fails the run
     * and names the UUID.
     */
    private static void add(LivingEntity owner, MinecraftServer server) {
        check(server.overworld().addFreshEntity(owner), "actual world entity add " + owner.getUUID());
    }

    /**
     * True when the entity's skill storage holds the parsed id, whatever its mastery.
     */
    private static boolean present(LivingEntity owner, String id) {
        return SkillAPI.getSkillsFrom(owner).getSkill(ResourceLocation.parse(id)).isPresent();
    }

    /**
     * Throws NoSuchElementException when the skill is absent, so callers first confirm presence
     * with present.
     */
    private static ManasSkillInstance skill(LivingEntity owner, String id) {
        return SkillAPI.getSkillsFrom(owner)
                .getSkill(ResourceLocation.parse(id)).orElseThrow();
    }

    /**
     * Updates only when the stored policy differs, so restoring an unchanged policy in finally
     * sends no update. The update is tagged with the current rules revision and a fixed source
     * label.
     */
    private static void policy(RaceSkillPolicy policy) throws Exception {
        if (!FrameworkControl.rules().mobSkillPolicy(ENTRY).equals(policy)) {
            FrameworkControl.updateMobSkillPolicy(
                    2, FrameworkControl.rules().revision(), ENTRY, policy, "mob-skill-smoke");
        }
    }

    /**
     * Each passing check leaves a log line with its label, so a failing run shows the last step
     * that passed.
     */
    private static void check(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }
}
