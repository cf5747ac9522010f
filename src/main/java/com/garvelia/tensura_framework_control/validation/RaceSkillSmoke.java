/*
 * Runs end-to-end checks of race-driven skill grants against live server objects. Each assertion
 * goes through check, which logs a pass marker or throws AssertionError on the first failure. run
 * is self-contained: it saves the policies of three races, rewrites them on throwaway zombies
 * across assignment, NBT round-trip, reload, evolution and exclusion, then restores the policies
 * and discards the entities. The player path spans separate calls in a fixed order (preparePlayer,
 * verifyPlayerBeforeRespawn, beginPlayerRespawn, then verifyPlayerRespawn once respawned). These
 * share one static PlayerFixture, whose PlayerState snapshot abortPlayerFixture writes back before
 * clearing it.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAdvancementsAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlStatsAccess;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.storage.LevelResource;

public final class RaceSkillSmoke {
    /**
     * Keys keep a "race:" prefix because policy lookups use the full string, while race() drops
     * the first five characters before the registry lookup, e.g. "race:tensura:human" becomes
     * "tensura:human".
     */
    private static final String HUMAN = "race:tensura:human";
    private static final String EVOLVED = "race:tensura:enlightened_human";
    private static final String SLIME = "race:tensura:slime";
    /**
     * Held statically so the separate player calls can share it; non-null only between
     * preparePlayer and restoration, which lets preparePlayer refuse to start over an unrestored
     * fixture.
     */
    private static PlayerFixture playerFixture;

    private RaceSkillSmoke() {}

    /**
     * The existing policies are read before anything changes so the finally block can write them
     * back; EntityType.create builds the zombies without adding them to the level, and each one is
     * discarded at the end whatever happens.
     */
    public static void run(MinecraftServer server) throws Exception {
        Map<String, RaceSkillPolicy> previous = policies(HUMAN, EVOLVED, SLIME);
        Zombie existing = EntityType.ZOMBIE.create(server.overworld());
        Zombie target = EntityType.ZOMBIE.create(server.overworld());
        Zombie restored = EntityType.ZOMBIE.create(server.overworld());
        Zombie excluded = EntityType.ZOMBIE.create(server.overworld());
        // create may return null, and every later step needs all four entities.
        if (existing == null || target == null || restored == null || excluded == null)
            throw new AssertionError("Missing race skill fixtures");
        try {
            // Three unowned skills are picked in registry order: the first is used as an intrinsic
            // grant, the second as a learning grant, and the third is held back for a later policy
            // change.
            List<TensuraSkill> selected = skills(target, 3);
            String first = id(selected.get(0));
            String learning = id(selected.get(1));
            String future = id(selected.get(2));
            ManasRace human = race(HUMAN);
            ManasRace evolved = race(EVOLVED);
            // Both Human and the evolved race are cleared first so that the assignment of the
            // existing zombie happens with no declarations at all.
            policy(HUMAN, RaceSkillPolicy.empty());
            policy(EVOLVED, RaceSkillPolicy.empty());
            check(RaceAPI.getRaceFrom(existing).setRace(human, false),
                    "actual Human assignment before policy");
            ManasRaceInstance existingRace = RaceAPI.getRaceFrom(existing).getRace().orElseThrow();
            // This copy of the race NBT is the baseline for proving that a later rebuild and
            // reload leaves an already assigned race untouched.
            CompoundTag originalRace = existingRace.toNBT().copy();

            // The first skill goes in the list that yields an intrinsic grant and the second in
            // the list that yields a negative-mastery learning instance, as the checks below
            // expect.
            RaceSkillPolicy initial = new RaceSkillPolicy(List.of(first), List.of(),
                    List.of(learning), List.of());
            policy(HUMAN, initial);
            // Rebuilding the catalog and reloading is the path a policy edit takes; the check then
            // requires that the existing Human gained neither skill and kept identical race NBT.
            Catalog.build(server);
            FrameworkControl.reload();
            check(SkillAPI.getSkillsFrom(existing).getSkill(selected.get(0)).isEmpty()
                            && SkillAPI.getSkillsFrom(existing).getSkill(selected.get(1)).isEmpty()
                            && existingRace.toNBT().equals(originalRace),
                    "edit query reload cannot grant or reclassify an existing Human");

            // Both Magicule values are read before assignment and compared with exact equality
            // afterwards, so any deduction at all by either grant fails the check.
            double maxMagiculeBefore =
                    target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE);
            double magiculeBefore =
                    TensuraStorages.getExistenceFrom(target).getMagicule();
            check(RaceAPI.getRaceFrom(target).setRace(human, false),
                    "actual configured Human assignment");
            ManasRaceInstance targetRace = RaceAPI.getRaceFrom(target).getRace().orElseThrow();
            ManasSkillInstance firstInstance = SkillAPI.getSkillsFrom(target)
                    .getSkill(selected.get(0)).orElseThrow();
            ManasSkillInstance learningInstance = SkillAPI.getSkillsFrom(target)
                    .getSkill(selected.get(1)).orElseThrow();
            // Mastery of at least zero marks the intrinsic grant and below zero marks the learning
            // instance; comparing the race snapshot with initial proves the policy was captured
            // into the race instance at assignment, which the reload step below relies on.
            check(firstInstance.getMastery() >= 0D
                            && learningInstance.getMastery() < 0D
                            && targetRace.isIntrinsicSkill(target, selected.get(0))
                            && RaceSkillHooks.snapshot(targetRace).equals(initial),
                    "Human configured intrinsic and real negative learning instances use captured policy");
            check(target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE)
                            == maxMagiculeBefore
                            && TensuraStorages.getExistenceFrom(target).getMagicule()
                            == magiculeBefore,
                    "intrinsic grant and initial negative learning do not deduct permanent or current Magicule");
            check(targetRace.getObtainedIntrinsicSkills()
                            .containsAll(selected.subList(0, 2)),
                    "successful new grants have real race-source records");

            // Non-default removal time, mastery, cooldowns and a custom tag are written so that
            // any reset during save, load, reload or later grants shows up as an NBT difference.
            firstInstance.setRemoveTime(120);
            firstInstance.setMastery(4D);
            firstInstance.setCoolDown(27, 0);
            learningInstance.setMastery(-7D);
            learningInstance.setCoolDown(19, 0);
            learningInstance.getOrCreateTag().putString("smoke_preserved", "earned-progress");
            // These copies are taken before the round-trip; loadedBaseline then swaps each for the
            // loaded NBT after checking that the only change is the permitted ledger
            // initialization.
            CompoundTag firstSaved = firstInstance.toNBT().copy();
            CompoundTag learningSaved = learningInstance.toNBT().copy();
            // Loading target's full saved NBT into a fresh zombie stands in for the entity being
            // saved and read back.
            restored.load(target.saveWithoutId(new CompoundTag()));
            firstSaved = loadedBaseline(restored, selected.get(0), firstSaved);
            learningSaved = loadedBaseline(restored, selected.get(1), learningSaved);
            ManasRaceInstance restoredRace = RaceAPI.getRaceFrom(restored).getRace().orElseThrow();
            check(RaceSkillHooks.snapshot(restoredRace).equals(initial),
                    "native entity NBT preserves race grant policy snapshot");
            // Human now declares only the third skill; because restoredRace keeps its captured
            // snapshot, the first skill must stay intrinsic while the third is neither intrinsic
            // nor granted.
            policy(HUMAN, new RaceSkillPolicy(List.of(future), List.of(),
                    List.of(), List.of()));
            Catalog.build(server);
            FrameworkControl.reload();
            check(restoredRace.isIntrinsicSkill(restored, selected.get(0))
                            && !restoredRace.isIntrinsicSkill(restored, selected.get(2))
                            && SkillAPI.getSkillsFrom(restored).getSkill(selected.get(2)).isEmpty(),
                    "new server rules cannot replace an existing instance predicate or grant on reload");
            // After every following step both earlier instances are compared field by field with
            // their loaded baselines.
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);

            // The evolved race declares the same two skills restored already owns, so evolution
            // must run its grants without touching their existing NBT.
            policy(EVOLVED, new RaceSkillPolicy(List.of(first), List.of(),
                    List.of(learning), List.of()));
            check(RaceHelper.evolveRace(restored, evolved, false, true),
                    "real native evolution invokes configured grants");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);
            // Selecting Human again makes a new race instance that captures the current Human
            // policy, so only now is the third skill granted.
            check(RaceAPI.getRaceFrom(restored).setRace(human, false),
                    "future Human reselection applies the new declaration");
            check(SkillAPI.getSkillsFrom(restored).getSkill(selected.get(2)).isPresent(),
                    "future actual race selection grants the new addition");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);

            // The Slime policy lists one skill id in its exclusion list; the checks then require
            // that skill to be missing while "tensura:self_regeneration" is still granted, showing
            // only the listed grant is filtered.
            String excludedId = "tensura:absorb_and_dissolve";
            policy(SLIME, new RaceSkillPolicy(List.of(), List.of(excludedId),
                    List.of(), List.of()));
            check(RaceAPI.getRaceFrom(excluded).setRace(race(SLIME), false),
                    "actual native Slime assignment with exclusion");
            check(SkillAPI.getSkillsFrom(excluded)
                            .getSkill(ResourceLocation.parse(excludedId)).isEmpty()
                            && SkillAPI.getSkillsFrom(excluded)
                            .getSkill(ResourceLocation.parse("tensura:self_regeneration"))
                            .isPresent(),
                    "exclusion filters only the selected native grant and retains another intrinsic");
            // Reached only when every check above passed, since check throws on the first failure.
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_PRODUCTION_PASS "
                    + "human learning snapshot reload progression evolution exclusion");
        } finally {
            // Nested so the zombies are discarded even if writing a policy back throws.
            try {
                restorePolicies(previous);
            } finally {
                existing.discard();
                target.discard();
                restored.discard();
                excluded.discard();
            }
        }
    }

    /**
     * The fixture is registered before any change so the catch block can restore the player; the
     * player must start with no Human declarations and without Great Sage, and ends owning a Magic
     * Sense learning instance at mastery -41 whose NBT is saved as the baseline.
     */
    public static void preparePlayer(ServerPlayer player) throws Exception {
        linkGuard(player.server);
        if (playerFixture != null)
            throw new IllegalStateException("Previous race player fixture not restored");
        PlayerFixture fixture = new PlayerFixture(player.getUUID(), new PlayerState(player));
        playerFixture = fixture;
        try {
            check(FrameworkControl.rules().raceSkillPolicy(HUMAN).isEmpty(),
                    "player fixture starts before any Human skill declarations");
            fixture.greatSage = SkillAPI.getSkillRegistry()
                    .get(ResourceLocation.parse("tensura:great_sage"));
            ManasSkill magic = SkillAPI.getSkillRegistry()
                    .get(ResourceLocation.parse("tensura:magic_sense"));
            // Both skills must exist in the registry and Magic Sense must be a TensuraSkill,
            // because a learning instance is created from it below.
            if (fixture.greatSage == null || !(magic instanceof TensuraSkill magicSense))
                throw new AssertionError("Missing actual Great Sage/Magic Sense");
            fixture.magicSense = magicSense;
            check(SkillAPI.getSkillsFrom(player).getSkill(fixture.greatSage).isEmpty(),
                    "owned fixture does not already have Great Sage");
            check(RaceAPI.getRaceFrom(player).setRace(race(HUMAN), false),
                    "native Human selection before real editor requests");
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            ManasSkillInstance instance = skills.getSkill(magicSense).orElse(null);
            // An owned Magic Sense instance is reused; otherwise a learning instance is created,
            // tagged and stored through learnSkill before its values are forced below.
            if (instance == null) {
                instance = magicSense.createLearningInstance(player);
                instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                check(skills.learnSkill(instance),
                        "real framework initializes the existing Magic Sense learning fixture");
            }
            instance.setMastery(-41D);
            instance.setCoolDown(23, 0);
            instance.getOrCreateTag().putString(
                    "framework_control_smoke_preserved", "native-player-learning");
            // Flags the storage as changed after the direct edits to the instance above.
            skills.markDirty();
            fixture.magicSaved = instance.toNBT().copy();
            verifyPlayerBeforeRespawn(player);
        } catch (Exception | Error failure) {
            try {
                fixture.original.restore(player);
            } finally {
                playerFixture = null;
            }
            throw failure;
        }
    }

    /**
     * Can be called repeatedly between preparation and respawn; even once the server policy lists
     * Great Sage, the player's current race snapshot must not, and Magic Sense must still hold
     * mastery -41 and its tag.
     */
    public static void verifyPlayerBeforeRespawn(ServerPlayer player) {
        PlayerFixture fixture = fixture(player);
        check(SkillAPI.getSkillsFrom(player).getSkill(fixture.greatSage).isEmpty(),
                "save reload and query have not granted Great Sage");
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(fixture.magicSense).orElseThrow();
        check(instance.getMastery() == -41D
                        && instance.getOrCreateTag().getString("framework_control_smoke_preserved")
                        .equals("native-player-learning"),
                "save reload and query preserve existing Magic Sense learning points and own tag");
        check(!RaceSkillHooks.snapshot(
                RaceAPI.getRaceFrom(player).getRace().orElseThrow()).intrinsicAdd()
                        .contains(id(fixture.greatSage)),
                "editor save does not replace the current Human instance policy");
    }

    /**
     * Expects that between the calls an editor saved Great Sage as an intrinsic and Magic Sense as
     * a learnable for Human; the Magic Sense baseline and rule revision are captured right before
     * respawn and the new player object is returned.
     */
    public static ServerPlayer beginPlayerRespawn(ServerPlayer player) throws Exception {
        linkGuard(player.server);
        PlayerFixture fixture = fixture(player);
        verifyPlayerBeforeRespawn(player);
        RaceSkillPolicy policy = FrameworkControl.rules().raceSkillPolicy(HUMAN);
        check(policy.intrinsicAdd().contains(id(fixture.greatSage))
                        && policy.learnableAdd().contains(id(fixture.magicSense)),
                "real editor saved both future Human declarations");
        fixture.magicSaved = SkillAPI.getSkillsFrom(player)
                .getSkill(fixture.magicSense).orElseThrow().toNBT().copy();
        fixture.revision = FrameworkControl.rules().revision();
        return player.server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
    }

    /**
     * The player is looked up by UUID because respawn replaces the player object; the finally
     * block always restores and releases the fixture, pass or fail.
     */
    public static void verifyPlayerRespawn(MinecraftServer server) throws Exception {
        linkGuard(server);
        PlayerFixture fixture = playerFixture;
        if (fixture == null)
            throw new IllegalStateException("Race player fixture not prepared");
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(fixture.uuid);
            if (player == null)
                throw new IllegalStateException("Owned respawn fixture player disconnected");
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            // orElseThrow fails here if the respawn did not grant Great Sage.
            ManasSkillInstance great = skills.getSkill(fixture.greatSage).orElseThrow();
            check(great.getMastery() >= 0D && !great.isTemporarySkill(),
                    "native respawn event grants a real permanent Great Sage instance");
            // Cooldowns may have ticked down since the baseline, so this comparison allows a small
            // countdown and requires everything else unchanged.
            preservedAfterTicks(player, fixture.magicSense, fixture.magicSaved);
            ManasRaceInstance race =
                    RaceAPI.getRaceFrom(player).getRace().orElseThrow();
            check(RaceSkillHooks.snapshot(race).intrinsicAdd().contains(id(fixture.greatSage))
                            && race.isIntrinsicSkill(player, fixture.greatSage)
                            && race.getObtainedIntrinsicSkills()
                            .contains(fixture.greatSage),
                    "native future grant stores the Human snapshot and successful source record");
            // Magic Sense was owned before the new Human declaration, so it must not be recorded
            // among the race-obtained intrinsics.
            check(!race.getObtainedIntrinsicSkills().contains(fixture.magicSense),
                    "existing learning skill is not relabeled as newly granted by Human");
            // The revision saved just before respawn must be unchanged, showing the respawn grants
            // wrote no rules.
            check(FrameworkControl.rules().revision() == fixture.revision,
                    "native respawn does not write or revise server rules");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_NATIVE_RESPAWN_PASS "
                    + "native_event great_sage magic_sense_existing snapshot unchanged_revision");
        } finally {
            abortPlayerFixture(server);
        }
    }

    /**
     * Safe to call with no fixture; if the player has gone, it throws but the finally block still
     * clears the fixture so a new one can be prepared.
     */
    public static void abortPlayerFixture(MinecraftServer server) {
        if (playerFixture == null) return;
        linkGuard(server);
        PlayerFixture fixture = playerFixture;
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(fixture.uuid);
            if (player == null)
                throw new IllegalStateException("Owned fixture body disconnected before restoration; disposable world must be discarded");
            fixture.original.restore(player);
        } finally {
            playerFixture = null;
        }
    }

    /**
     * uuid and original are fixed when the fixture is made; the other fields are filled as the
     * player sequence proceeds.
     */
    private static final class PlayerFixture {
        final UUID uuid;
        final PlayerState original;
        ManasSkill greatSage;
        TensuraSkill magicSense;
        /**
         * Baseline Magic Sense NBT, set in preparePlayer and refreshed in beginPlayerRespawn just
         * before the respawn.
         */
        CompoundTag magicSaved;
        long revision;

        PlayerFixture(UUID uuid, PlayerState original) {
            this.uuid = uuid;
            this.original = original;
        }
    }

    /**
     * Rejects calls for any player other than the one the current fixture was made for, and calls
     * made with no fixture.
     */
    private static PlayerFixture fixture(ServerPlayer player) {
        if (playerFixture == null || !playerFixture.uuid.equals(player.getUUID()))
            throw new IllegalStateException("Wrong race player fixture");
        return playerFixture;
    }

    private static void linkGuard(MinecraftServer server) {
        String world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString();
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")
                || !world.startsWith("framework-control-") || !server.isDedicatedServer()
                || !server.getLocalIp().equals("127.0.0.1"))
            throw new IllegalStateException("Explicit loopback disposable race player validation only");
    }

    /**
     * Takes TensuraSkills the owner lacks whose public getAcquirementMastery is declared in
     * TensuraSkill itself rather than overridden, and whose default instance has at least one mode
     * and cannot be toggled for the owner; getMethod may throw, hence the throws clause, and
     * running out of registry entries fails.
     */
    private static List<TensuraSkill> skills(LivingEntity owner, int count) throws Exception {
        List<TensuraSkill> result = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (skill instanceof TensuraSkill tensura
                    && !SkillAPI.getSkillsFrom(owner).getSkill(skill).isPresent()
                    && skill.getClass().getMethod("getAcquirementMastery", LivingEntity.class)
                    .getDeclaringClass() == TensuraSkill.class) {
                ManasSkillInstance scratch = skill.createDefaultInstance();
                if (scratch.getModes() >= 1 && !scratch.canBeToggled(owner)) {
                    result.add(tensura);
                    if (result.size() == count) return result;
                }
            }
        }
        throw new AssertionError("Insufficient real unowned framework-learning skills");
    }

    /**
     * On a mismatch both NBT values are logged before check throws, so the differing fields can be
     * seen.
     */
    private static void preserved(LivingEntity owner, ManasSkill skill, CompoundTag expected) {
        CompoundTag actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow().toNBT();
        if (!actual.equals(expected))
            FrameworkControl.LOG.error("FRAMEWORK_CONTROL_SKILL_NBT_CHANGED skill={} before={} after={}",
                    id(skill), expected, actual);
        check(actual.equals(expected),
                "existing skill instance NBT unchanged: " + id(skill));
    }

    /**
     * The expected NBT is before plus the ledger flags: if the tracking flag is not set, it is
     * added, and the rewarded flag too when mastery reaches a positive native maximum, e.g.
     * mastery 4 with a maximum of 3 gets both flags while a maximum of 100 gets only tracking; the
     * loaded NBT is returned as the new baseline.
     */
    private static CompoundTag loadedBaseline(LivingEntity owner, ManasSkill skill,
                                              CompoundTag before) {
        CompoundTag actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow()
                .toNBT().copy();
        CompoundTag expected = before.copy();
        String tracking = "tensura_framework_control_reward_tracking";
        // getCompound gives an empty compound when "tag" is absent, so the put below attaches it;
        // expected is a copy, so before is never altered.
        CompoundTag tag = expected.getCompound("tag");
        if (!tag.getBoolean(tracking)) {
            int nativeMax = FrameworkHooks.nativeMastery(skill);
            if (nativeMax > 0 && expected.getDouble("Mastery") >= nativeMax)
                // A skill already at its native maximum mastery counts as rewarded.
                tag.putBoolean("tensura_framework_control_mastery_rewarded", true);
            tag.putBoolean(tracking, true);
            expected.put("tag", tag);
        }
        // Logged whenever loading changed anything, even a permitted change, together with the
        // expected ledger.
        if (!actual.equals(before))
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_SKILL_LOAD_NBT skill={} before={} after={} expected_ledger={}",
                    id(skill), before, actual, expected);
        check(actual.equals(expected),
                "native NBT roundtrip retains every progress field and tag with only validated reward-ledger initialization: "
                        + id(skill));
        return actual;
    }

    private static void preservedAfterTicks(LivingEntity owner, ManasSkill skill,
                                            CompoundTag expected) {
        CompoundTag actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow()
                .toNBT().copy();
        // getIntArray yields an empty array when the key is absent, so two missing lists pass the
        // length check.
        int[] oldTimers = expected.getIntArray("CooldownList");
        int[] liveTimers = actual.getIntArray("CooldownList");
        check(oldTimers.length == liveTimers.length,
                "native clone retains cooldown modes: " + id(skill));
        // Each live timer must lie between zero and its saved value and have dropped by at most
        // two, e.g. saved 23 allows 21 to 23 but not 20.
        for (int i = 0; i < oldTimers.length; i++)
            check(liveTimers[i] >= 0 && liveTimers[i] <= oldTimers[i]
                            && oldTimers[i] - liveTimers[i] <= 2,
                    "only normal elapsed cooldown countdown after native respawn: " + id(skill));
        CompoundTag progress = expected.copy();
        // actual is already a copy and progress copies expected, so dropping the cooldown lists
        // here leaves the live instance and the fixture baseline untouched.
        actual.remove("CooldownList");
        progress.remove("CooldownList");
        check(actual.equals(progress),
                "native death respawn preserves existing earned skill state: " + id(skill));
    }

    private static String id(ManasSkill skill) {
        return skill.getRegistryName().toString();
    }

    private static ManasRace race(String key) {
        ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.parse(key.substring(5)));
        if (race == null) throw new AssertionError("Missing real race " + key);
        return race;
    }

    /**
     * A LinkedHashMap keeps the given key order, so restorePolicies writes policies back in that
     * order.
     */
    private static Map<String, RaceSkillPolicy> policies(String... keys) {
        Map<String, RaceSkillPolicy> result = new LinkedHashMap<>();
        for (String key : keys)
            result.put(key, FrameworkControl.rules().raceSkillPolicy(key));
        return result;
    }

    /**
     * Writes only when the stored policy differs, passing the current revision with the update, so
     * an unchanged policy causes no rule write.
     */
    private static void policy(String key, RaceSkillPolicy policy) throws Exception {
        if (!FrameworkControl.rules().raceSkillPolicy(key).equals(policy))
            FrameworkControl.updateRaceSkillPolicy(2, FrameworkControl.rules().revision(),
                    key, policy, "race-skill-smoke");
    }

    /**
     * Every key is attempted even after a failure; the first exception is thrown at the end with
     * any later ones attached as suppressed.
     */
    private static void restorePolicies(Map<String, RaceSkillPolicy> previous)
            throws Exception {
        Exception failed = null;
        for (Map.Entry<String, RaceSkillPolicy> entry : previous.entrySet())
            try {
                policy(entry.getKey(), entry.getValue());
            } catch (Exception failure) {
                if (failed == null) failed = failure;
                else failed.addSuppressed(failure);
            }
        if (failed != null) throw failed;
    }

    /**
     * The pass line is logged only when the condition holds, so the log lists every assertion
     * passed before any failure.
     */
    private static void check(boolean condition, String label) {
        if (!condition) throw new AssertionError(label);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }

    /**
     * Snapshot of the player's NBT, stats and advancement tracking state taken by preparePlayer,
     * used to put the fixture player back afterwards.
     */
    private static final class PlayerState {
        final CompoundTag nbt;
        final Map<Stat<?>, Integer> stats;
        final Map<AdvancementHolder, AdvancementProgress> progress;
        final Set<AdvancementHolder> visible;
        final Set<AdvancementHolder> changed;
        final Set<AdvancementNode> roots;
        final AdvancementHolder selected;
        final boolean firstPacket;
        final boolean crouching;

        PlayerState(ServerPlayer player) {
            nbt = player.saveWithoutId(new CompoundTag()).copy();
            // Copied into a new map so later changes to the live stat map do not alter the
            // snapshot.
            stats = new HashMap<>(((FrameworkControlStatsAccess) player.getStats())
                    .frameworkControl$stats());
            FrameworkControlAdvancementsAccess access =
                    (FrameworkControlAdvancementsAccess) player.getAdvancements();
            // Progress objects are copied through the codec so later advancement changes on the
            // player cannot reach the snapshot.
            progress = copyProgress(access.frameworkControl$progress());
            visible = new HashSet<>(access.frameworkControl$visible());
            changed = new HashSet<>(access.frameworkControl$changed());
            roots = new HashSet<>(access.frameworkControl$roots());
            selected = access.frameworkControl$selected();
            firstPacket = access.frameworkControl$firstPacket();
            crouching = player.isShiftKeyDown();
        }

        /**
         * Loads a copy of the NBT so the snapshot stays reusable; advancement listeners are
         * stopped before the progress and sets are replaced and registered again only after
         * everything is restored, so they run against the restored state.
         */
        void restore(ServerPlayer player) {
            player.load(nbt.copy());
            player.setShiftKeyDown(crouching);
            Object2IntMap<Stat<?>> liveStats =
                    ((FrameworkControlStatsAccess) player.getStats()).frameworkControl$stats();
            liveStats.clear();
            liveStats.putAll(stats);
            // Marks every stat dirty after the live map's contents were swapped in place.
            player.getStats().markAllDirty();
            player.getAdvancements().stopListening();
            FrameworkControlAdvancementsAccess access =
                    (FrameworkControlAdvancementsAccess) player.getAdvancements();
            access.frameworkControl$progress().clear();
            access.frameworkControl$progress().putAll(copyProgress(progress));
            set(access.frameworkControl$visible(), visible);
            set(access.frameworkControl$changed(), changed);
            set(access.frameworkControl$roots(), roots);
            access.frameworkControl$selected(selected);
            access.frameworkControl$firstPacket(firstPacket);
            access.frameworkControl$registerListeners(player.server.getAdvancements());
        }
    }

    /**
     * Each progress is encoded to JSON and parsed back into a separate object, then updated with
     * its holder's requirements before being stored under the same holder.
     */
    private static Map<AdvancementHolder, AdvancementProgress> copyProgress(
            Map<AdvancementHolder, AdvancementProgress> source) {
        Map<AdvancementHolder, AdvancementProgress> copy = new HashMap<>();
        source.forEach((holder, progress) -> {
            JsonElement json = AdvancementProgress.CODEC.encodeStart(
                    JsonOps.INSTANCE, progress).getOrThrow();
            AdvancementProgress value = AdvancementProgress.CODEC.parse(
                    JsonOps.INSTANCE, json).getOrThrow();
            value.update(holder.value().requirements());
            copy.put(holder, value);
        });
        return copy;
    }

    /**
     * Replaces the contents in place, keeping the live set object that the advancement tracker
     * already holds.
     */
    private static <T> void set(Set<T> live, Set<T> saved) {
        live.clear();
        live.addAll(saved);
    }
}
