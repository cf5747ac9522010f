/*
 * Runs an in-game self-test on a real server player and checks that rule edits to race energy
 * ranges, race attribute modifiers and a cow's EP bonus agree with Tensura's own kill and
 * Predator-swallow energy gains. run first checks a system property and the world and server
 * conditions. It then snapshots the player and the current entity set, and calls playerRace,
 * prepare, a baseline kill, a bonus kill and devour in that order. Each scenario computes its
 * expected result by calling Tensura's handlers directly, resets the player from a PlayerState
 * snapshot, replays the real attack and compares the two with close. Nested finally blocks put
 * back the cow bonus rule, the player and the entity set even when a check throws.
 */
package com.garvelia.tensura_framework_control.validation;

import com.mojang.serialization.JsonOps;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAdvancementsAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlStatsAccess;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.handler.DeathHandler;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

public final class NativeCombatSmoke {
    /**
     * Rule entry whose "ep_bonus" property edit() sets and clears; run reads the same literal to
     * save the value it started with.
     */
    private static final String ENTRY = "mob:minecraft:cow";
    /**
     * Registry id of the skill that devour and predator() look up.
     */
    private static final String PREDATOR = "tensura:predator";

    private NativeCombatSmoke() {
    }

    /**
     * The world name is the last segment of the normalized absolute root path, so a save folder
     * named framework-control-x passes the prefix test. If any gate fails, IllegalStateException
     * is thrown before anything is changed.
     */
    public static void run(ServerPlayer player) throws Exception {
        String world = player.server.getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize().getFileName().toString();
        // Only runs on an explicitly enabled, disposable, loopback-only dedicated server world
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")
                || !world.startsWith("framework-control-") || !player.server.isDedicatedServer()
                || !player.server.getLocalIp().equals("127.0.0.1")) {
            throw new IllegalStateException("Native combat smoke requires the explicit loopback disposable world");
        }
        // Taken before any step, so the outer finally can return the player to the pre-run NBT,
        // stats and advancements even if a check fails partway.
        PlayerState original = new PlayerState(player);
        Set<UUID> originalEntities = new HashSet<>();
        // Only UUIDs are kept, so the cleanup below can tell entities that existed before the run
        // from the cows and mist the run spawns.
        player.serverLevel().getAllEntities().forEach(entity -> originalEntities.add(entity.getUUID()));
        // This holds the cow bonus from before the run, null if none was set. It is put back in
        // the finally block below.
        Double oldBonus = FrameworkControl.rules().get("mob:minecraft:cow", "ep_bonus");
        try {
            // playerRace restores its own rules and player state; prepare then fixes the energy
            // pools that kill and devour build their expectations from.
            playerRace(player);
            prepare(player);
            // Each kill call clears the bonus first, so the baseline and bonus passes do not
            // depend on each other's leftovers.
            kill(player, false);
            kill(player, true);
            devour(player);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_COMBAT_PASS kill baseline bonus predator native_formula");
        } finally {
            // Each cleanup stage sits in its own finally, so the player restore and entity removal
            // still run if an earlier stage throws.
            try {
                // edit skips the call when the rule already holds the old value, including when
                // both are null.
                edit(oldBonus);
            } finally {
                try {
                    original.restore(player);
                } finally {
                    // Remove every non-player entity spawned during the run
                    List<Entity> spawned = new ArrayList<>();
                    // Entities are first collected into a list, so the loop runs over a fixed copy
                    // while it discards.
                    player.serverLevel().getAllEntities().forEach(spawned::add);
                    for (Entity entity : spawned) {
                        if (!originalEntities.contains(entity.getUUID()) && !(entity instanceof Player)) entity.discard();
                    }
                }
            }
        }
    }

    /**
     * Key for one rule field; record equality lets change() notice a field that was already
     * edited.
     */
    private record RuleField(String entry, String property) {
    }

    /**
     * Makes the player a Human and edits that race's Aura and Magicule ranges and its
     * attack-damage override. It checks that reload and tick keep the player's current and base
     * energy and that the modifier refreshes, then resets the rules and runs NativeRaceSmoke. It
     * keeps its own snapshot and edit log and undoes both in its finally.
     */
    private static void playerRace(ServerPlayer player) throws Exception {
        PlayerState original = new PlayerState(player);
        // Insertion order is kept so restoreRules can undo the edits in reverse.
        Map<RuleField, Double> previous = new LinkedHashMap<>();
        try {
            var human = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:human"));
            if (!(human instanceof DefaultRace race)) throw new AssertionError("Missing native Human race fixture");
            // setRace must return true, otherwise check throws before any rule is edited.
            check(RaceAPI.getRaceFrom(player).setRace(race, false), "native race storage initializes the real player fixture");

            var modifier = race.getAttributeModifiers().get(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            var damage = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            // Later steps read and compare this modifier by id on the player's attack-damage
            // instance, so all three must exist.
            if (modifier == null || damage == null || damage.getModifier(modifier.id()) == null) {
                throw new AssertionError("Missing real player non-EP race attack modifier");
            }
            // Baseline for the record-equality checks below, which compare exact doubles, not
            // close.
            Energy energy = Energy.read(player);
            var baseAura = race.getBaseAuraRange();
            var baseMagicule = race.getBaseMagiculeRange();
            String entry = "race:" + race.getRegistryName();
            // Each bound moves by a different amount. For example, an Aura range of (100, 200)
            // becomes min 110 and max 220. The race getters must report the new values at once,
            // before any reload.
            change(previous, entry, "aura_max", baseAura.getSecond() + 20D);
            change(previous, entry, "aura_min", baseAura.getFirst() + 10D);
            change(previous, entry, "magicule_max", baseMagicule.getSecond() + 20D);
            change(previous, entry, "magicule_min", baseMagicule.getFirst() + 10D);
            check(close(race.getBaseAuraRange().getFirst(), baseAura.getFirst() + 10D)
                            && close(race.getBaseAuraRange().getSecond(), baseAura.getSecond() + 20D)
                            && close(race.getBaseMagiculeRange().getFirst(), baseMagicule.getFirst() + 10D)
                            && close(race.getBaseMagiculeRange().getSecond(), baseMagicule.getSecond() + 20D),
                    "real player race interfaces expose changed Aura and Magicule ranges");
            // Reload and tick run after the edits to show that neither rerolls the player's stored
            // energy.
            FrameworkControl.reload();
            EntityOverrides.tick(player);
            check(Energy.read(player).equals(energy),
                    "race range edits and reload preserve existing player current and base Aura/Magicule");

            // Rule properties for attributes are the attribute's registry key with an "attribute."
            // prefix.
            String property = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(
                    Attributes.ATTACK_DAMAGE.value());
            double initialAmount = damage.getModifier(modifier.id()).amount();
            double initialValue = damage.getValue();
            // For example, an amount of 2 becomes 3. After the tick the stored amount must match
            // and the effective attack value must move away from its initial value.
            change(previous, entry, property, initialAmount + 1D);
            EntityOverrides.tick(player);
            check(close(damage.getModifier(modifier.id()).amount(), initialAmount + 1D)
                            && !close(damage.getValue(), initialValue),
                    "real player's non-EP race modifier and effective attack attribute refresh");
            // The modifier must appear in the saved attribute data.
            check(damage.save().getList("modifiers", Tag.TAG_COMPOUND).stream().anyMatch(tag ->
                            ((CompoundTag) tag).getString("id").equals(modifier.id().toString())),
                    "real player race override remains a saved permanent modifier");
            check(Energy.read(player).equals(energy),
                    "non-EP race attribute edit preserves player current and base Aura/Magicule");

            // Run here so the reset can be checked; the second call in finally then finds every
            // field already equal and edits nothing.
            restoreRules(previous);
            EntityOverrides.tick(player);
            check(close(damage.getModifier(modifier.id()).amount(), initialAmount)
                            && close(damage.getValue(), initialValue)
                            && race.getBaseAuraRange().equals(baseAura)
                            && race.getBaseMagiculeRange().equals(baseMagicule)
                            && Energy.read(player).equals(energy),
                    "real player race rule reset restores attributes and ranges without rerolling EP");
            // Runs while the player still has the Human race set here, since the player snapshot
            // is only restored in finally.
            NativeRaceSmoke.run(player);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_PLAYER_RACE_PASS range current_ep base_ep attribute permanent reset");
        } finally {
            try {
                // The inner finally restores the player even if a rule edit throws.
                restoreRules(previous);
            } finally {
                original.restore(player);
            }
        }
    }

    /**
     * Only the value before a field's first edit is recorded, so restoreRules returns to the
     * original value and not to an intermediate one. Each edit passes the current rules revision.
     */
    private static void change(Map<RuleField, Double> previous, String entry, String property,
            Double value) throws Exception {
        RuleField field = new RuleField(entry, property);
        if (!previous.containsKey(field)) previous.put(field, FrameworkControl.rules().get(entry, property));
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), entry, property,
                value, "native-player-race-smoke");
    }

    /**
     * Undoes the edits newest-first and skips fields whose current value already equals the saved
     * one; a saved null is written back as null.
     */
    private static void restoreRules(Map<RuleField, Double> previous) throws Exception {
        List<RuleField> fields = new ArrayList<>(previous.keySet());
        Collections.reverse(fields);
        for (RuleField field : fields) {
            Double value = previous.get(field);
            if (!Objects.equals(FrameworkControl.rules().get(field.entry(), field.property()), value)) {
                FrameworkControl.edit(2, FrameworkControl.rules().revision(), field.entry(),
                        field.property(), value, "native-player-race-smoke");
            }
        }
    }

    /**
     * Computes the expected player energy by calling Tensura's death-gain handler directly,
     * restores the player, then kills the cow with a real player attack and compares the maxima.
     * With bonus set, an ep_bonus of 200 is applied to the cow first.
     */
    private static void kill(ServerPlayer player, boolean bonus) throws Exception {
        // Clearing the bonus before spawning means the original base values and nativeEP measure
        // the cow without any bonus.
        edit(null);
        Cow target = target(player);
        double originalAP = target.getAttributeBaseValue(TensuraAttributes.MAX_AURA);
        double originalMP = target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE);
        double nativeEP = EnergyHelper.getEPGain(target, player, false);
        if (bonus) {
            // Example: a bonus of 200 must raise both base maxima by exactly 100 and record an
            // applied EP of 200, an even split.
            edit(200D);
            EntityOverrides.applyMobEP(target);
            check(close(target.getAttributeBaseValue(TensuraAttributes.MAX_AURA), originalAP + 100D)
                            && close(target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE), originalMP + 100D)
                            && ((FrameworkControlEntityState) target).frameworkControl$getAppliedEP() == 200D,
                    "kill fixture adds exactly 100 Aura and 100 Magicule");
            check(EnergyHelper.getEPGain(target, player, false) > nativeEP,
                    "native EP helper sees the monster's extra EP");
        }
        // The dry run below changes the player, so it is rolled back at once and the real kill
        // starts from the same energy.
        PlayerState before = new PlayerState(player);
        Energy starting = Energy.read(player);
        // Dry run on the live cow, which is still alive, using the same gain formula the real
        // death path is expected to use.
        DeathHandler.gainEPEntity(player, target, nativeDeathGain(target, player));
        Energy expected = Energy.read(player);
        before.restore(player);
        check(expected.maxAP() > starting.maxAP() || expected.maxMP() > starting.maxMP(),
                "native kill expectation grants positive EP");

        // The hurt call must report damage and leave the cow dead; 1,000,000 is far beyond a cow's
        // health.
        check(target.hurt(target.damageSources().playerAttack(player), 1_000_000F) && !target.isAlive(),
                "real player attack kills the target");
        Energy actual = Energy.read(player);
        // Only the base maxima are compared here, not the current pools.
        check(close(actual.maxAP(), expected.maxAP()) && close(actual.maxMP(), expected.maxMP()),
                "real " + (bonus ? "bonus" : "baseline") + " kill uses Tensura's original reduced gain, split, alignment and caps");

        // Resets the player and removes the cow and bonus, so the next pass starts from the state
        // prepare left.
        before.restore(player);
        target.discard();
        edit(null);
    }

    /**
     * Learns Predator, presses it to spawn its mist and gives the mist huge damage. It spawns a
     * cow with a 200 bonus at 1 health and works out the expected player and corpse energy with
     * gainEPEntity and the private devourTarget. It then restores player and cow, fires the
     * private hitEntity and compares. A second devourTarget call checks that a corpse pays max EP
     * only once.
     */
    private static void devour(ServerPlayer player) throws Exception {
        var predator = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(PREDATOR));
        if (predator == null) throw new AssertionError("Missing native Predator skill");
        ManasSkillInstance skill = predator.createDefaultInstance();
        // The tag is written on the instance before learnSkill so the learned copy carries it.
        skill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        check(SkillAPI.getSkillsFrom(player).learnSkill(skill, net.minecraft.network.chat.Component.empty()),
                "real player learns the Predator fixture");
        // The press is made with shift released; the PlayerState snapshots put back the original
        // crouch flag later.
        player.setShiftKeyDown(false);
        skill.onPressed(player, 0, 0);
        PredatorMistProjectile mist = null;
        // Keeps the last mist in the level owned by this player; if none is found, the next line
        // throws.
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof PredatorMistProjectile projectile && projectile.getOwner() == player) mist = projectile;
        }
        if (mist == null) throw new AssertionError("Real Predator cast did not create its mist");
        mist.setDamage(1_000_000F);

        // The bonus is cleared before spawning so target() checks the cow's native EP, then 200 is
        // applied to this cow.
        edit(null);
        Cow target = target(player);
        edit(200D);
        EntityOverrides.applyMobEP(target);
        // Health 1 is saved in the snapshot below, so the dry run and the real hit both start from
        // the same health.
        target.setHealth(1F);
        // This snapshot has the bonus EP applied and health at 1. It is reloaded below so
        // the real hit meets the same target the expectation was computed on.
        CompoundTag targetBefore = target.saveWithoutId(new CompoundTag());
        PlayerState before = new PlayerState(player);
        Energy starting = Energy.read(player);
        // Private Tensura methods are invoked directly to compute the expected swallow result
        Method swallow = PredatorMistProjectile.class.getDeclaredMethod("devourTarget",
                net.minecraft.world.entity.LivingEntity.class, net.minecraft.world.entity.LivingEntity.class);
        swallow.setAccessible(true);
        // Dry run in kill-then-swallow order. Health is set to 0 before devourTarget so the corpse
        // is in its post-lethal state.
        DeathHandler.gainEPEntity(player, target, nativeDeathGain(target, player));
        target.setHealth(0F);
        swallow.invoke(mist, target, player);
        Energy expected = Energy.read(player);
        Energy expectedTarget = Energy.read(target);
        // Copied because before.restore reloads the player and its Predator tag, and the expected
        // values must survive that.
        CompoundTag expectedTag = predator(player).getOrCreateTag().copy();
        check(TensuraStorages.getExistenceFrom(target).isSkippingEPDrop(), "native swallow consumes corpse EP");
        check(expectedTag.getCompound("predationList").getBoolean("minecraft:cow") && expectedTag.getDouble("MpStomach") > 0D,
                "native swallow records species and stores the remaining EP");
        before.restore(player);
        // Restores the cow's bonus EP and 1 health. invulnerableTime is zeroed so the damage
        // cooldown cannot swallow the real hit.
        target.load(targetBefore);
        target.invulnerableTime = 0;
        // The mist is pointed at the player's stored Predator instance, which carries the tag
        // put back by before.restore.
        mist.setSkill(predator(player));
        // hitEntity must return true with the DEFAULT result and leave the target dead.
        Method hit = PredatorMistProjectile.class.getDeclaredMethod("hitEntity", Entity.class, EntityEvents.ProjectileHitResult.class);
        hit.setAccessible(true);
        check((Boolean) hit.invoke(mist, target, EntityEvents.ProjectileHitResult.DEFAULT) && !target.isAlive(),
                "real Predator projectile kills and devours target");

        Energy actual = Energy.read(player);
        Energy actualTarget = Energy.read(target);
        CompoundTag actualTag = predator(player).getOrCreateTag();
        check(close(actual.maxAP(), expected.maxAP()) && close(actual.maxMP(), expected.maxMP())
                        && close(actual.ap(), expected.ap()) && close(actual.mp(), expected.mp()),
                "lethal Predator hit preserves Tensura's original kill and swallowing energy calculations");
        // The corpse must be drained the same way as in the dry run, with the same species ledger
        // and stomach EP.
        check(close(actualTarget.maxAP(), expectedTarget.maxAP())
                        && close(actualTarget.maxMP(), expectedTarget.maxMP())
                        && TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()
                        && actualTag.getCompound("predationList").equals(expectedTag.getCompound("predationList"))
                        && close(actualTag.getDouble("MpStomach"), expectedTag.getDouble("MpStomach")),
                "real Predator hit preserves corpse drain, native species ledger and stomach EP");
        check(actual.maxMP() > starting.maxMP(), "real swallow of extra-EP monster increases player capacity");
        // Stomach value after the real devour, the baseline for the repeat-swallow check.
        double stomach = actualTag.getDouble("MpStomach");
        // A second swallow of the same corpse must change neither player maximum nor the stomach
        // value.
        swallow.invoke(mist, target, player);
        Energy repeated = Energy.read(player);
        check(close(repeated.maxAP(), actual.maxAP()) && close(repeated.maxMP(), actual.maxMP())
                        && close(predator(player).getOrCreateTag().getDouble("MpStomach"), stomach),
                "native Predator species ledger prevents repeated corpse max-EP gain");

        // Leaves the player as prepare set it and removes this scenario's cow, mist and bonus.
        before.restore(player);
        target.discard();
        mist.discard();
        edit(null);
    }

    private static double nativeDeathGain(LivingEntity target, ServerPlayer player) {
        // Example: a helper result of 50 with the multiplier rule at 2 gives 100. A multiplier of
        // 0 gives 0, and the positive-gain check in kill then fails.
        return EnergyHelper.getEPGain(target, player, true)
                * target.level().getGameRules().getInt(TensuraGameRules.EP_GAIN_MULTIPLIER);
    }

    /**
     * Looks up the player's learned instance on every call, so it reads the copy that exists after
     * player.load has restored the tag. orElseThrow fails if the skill is not learned.
     */
    private static ManasSkillInstance predator(ServerPlayer player) {
        var predator = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(PREDATOR));
        return SkillAPI.getSkillsFrom(player).getSkill(predator).orElseThrow();
    }

    /**
     * Spawns a cow with no AI two blocks along +x from the player and persistence required. It
     * checks that the spawn succeeded and that the cow has positive native EP gain and no skip-EP
     * flag. Callers clear the bonus first.
     */
    private static Cow target(ServerPlayer player) {
        Cow target = EntityType.COW.create(player.serverLevel());
        if (target == null) throw new AssertionError("Missing cow fixture");
        target.setNoAi(true);
        target.setPersistenceRequired();
        target.setPos(player.position().add(2D, 0D, 0D));
        check(player.serverLevel().addFreshEntity(target), "native target initialization completes");
        check(!TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()
                && EnergyHelper.getEPGain(target, player, false) > 0D,
                "target has genuine initialized native EP");
        return target;
    }

    private static void prepare(ServerPlayer player) {
        // Both max pools are set to a base of 1000 and marked dirty so the new value is recomputed
        // before the current pools are filled from it at the end of this method.
        for (var attribute : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
            AttributeInstance value = player.getAttribute(attribute);
            if (value == null) throw new AssertionError("Missing native player energy");
            ((FrameworkControlAttributeAccess) value).frameworkControl$base(1_000D);
            ((FrameworkControlAttributeAccess) value).frameworkControl$dirty();
        }
        // Both gain attributes get a fixed base of 100, so the expected gains in kill and devour
        // start from known values.
        for (var attribute : List.of(TensuraAttributes.AURA_GAIN, TensuraAttributes.MAGICULE_GAIN)) {
            AttributeInstance value = player.getAttribute(attribute);
            if (value == null) throw new AssertionError("Missing native player EP gain attribute");
            ((FrameworkControlAttributeAccess) value).frameworkControl$base(100D);
            ((FrameworkControlAttributeAccess) value).frameworkControl$dirty();
        }
        // Current pools are filled to the effective maxima, modifiers included, so they equal 1000
        // only when no modifiers apply.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setAura(player.getAttributeValue(TensuraAttributes.MAX_AURA));
        existence.setMagicule(player.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        existence.markDirty();
    }

    /**
     * Makes no edit call when the rule already holds the requested value.
     */
    private static void edit(Double value) throws Exception {
        if (Objects.equals(FrameworkControl.rules().get(ENTRY, "ep_bonus"), value)) return;
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), ENTRY, "ep_bonus", value, "native-combat-smoke");
    }

    /**
     * The maxima are base attribute values, not effective ones; the current pools come from the
     * existence storage. Record equals compares all four doubles exactly.
     */
    private record Energy(double maxAP, double maxMP, double ap, double mp) {
        static Energy read(LivingEntity entity) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            return new Energy(entity.getAttributeBaseValue(TensuraAttributes.MAX_AURA),
                    entity.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE),
                    existence.getAura(), existence.getMagicule());
        }
    }

    /**
     * Snapshot of everything a scenario may change on the player: saved NBT, statistics, the
     * advancement manager's progress and sets, the selected tab, the first-packet flag and
     * crouching.
     */
    private static final class PlayerState {
        private final CompoundTag nbt;
        private final Map<Stat<?>, Integer> stats;
        private final Map<AdvancementHolder, AdvancementProgress> progress;
        private final Set<AdvancementHolder> visible;
        private final Set<AdvancementHolder> changed;
        private final Set<AdvancementNode> roots;
        private final AdvancementHolder selected;
        private final boolean firstPacket;
        private final boolean crouching;

        PlayerState(ServerPlayer player) throws Exception {
            // Copied at capture and again on each restore, so one snapshot can be restored more
            // than once, as kill and devour do.
            nbt = player.saveWithoutId(new CompoundTag()).copy();
            stats = new HashMap<>(statMap(player));
            // Progress objects are deep-copied so later advancement updates cannot alter the
            // snapshot.
            progress = copyProgress(progressMap(player));
            FrameworkControlAdvancementsAccess advancements = (FrameworkControlAdvancementsAccess) player.getAdvancements();
            visible = new HashSet<>(advancements.frameworkControl$visible());
            changed = new HashSet<>(advancements.frameworkControl$changed());
            roots = new HashSet<>(advancements.frameworkControl$roots());
            selected = advancements.frameworkControl$selected();
            firstPacket = advancements.frameworkControl$firstPacket();
            crouching = player.isShiftKeyDown();
        }

        void restore(ServerPlayer player) throws Exception {
            // Order: load NBT, set crouch, replace stats in place and mark them dirty, stop
            // listeners, replace progress and sets, then register the listeners again against the
            // restored progress.
            player.load(nbt.copy());
            player.setShiftKeyDown(crouching);
            Map<Stat<?>, Integer> liveStats = statMap(player);
            liveStats.clear(); liveStats.putAll(stats); player.getStats().markAllDirty();
            player.getAdvancements().stopListening();
            FrameworkControlAdvancementsAccess advancements =
                    (FrameworkControlAdvancementsAccess) player.getAdvancements();
            Map<AdvancementHolder, AdvancementProgress> liveProgress = progressMap(player);
            liveProgress.clear(); liveProgress.putAll(copyProgress(progress));
            restoreSet(advancements.frameworkControl$visible(), visible);
            restoreSet(advancements.frameworkControl$changed(), changed);
            restoreSet(advancements.frameworkControl$roots(), roots);
            advancements.frameworkControl$selected(selected);
            advancements.frameworkControl$firstPacket(firstPacket);
            advancements.frameworkControl$registerListeners(player.server.getAdvancements());
            // Only the statistics are verified after restore.
            check(liveStats.equals(stats), "fixture player statistics restored");
        }
    }

    /**
     * Returns the player's live stat map through the accessor, so clearing or filling it changes
     * the player directly.
     */
    private static Map<Stat<?>, Integer> statMap(ServerPlayer player) throws Exception {
        return ((FrameworkControlStatsAccess) player.getStats()).frameworkControl$stats();
    }

    /**
     * Returns the live progress map, which restore clears and refills in place.
     */
    private static Map<AdvancementHolder, AdvancementProgress> progressMap(ServerPlayer player) throws Exception {
        return ((FrameworkControlAdvancementsAccess) player.getAdvancements()).frameworkControl$progress();
    }

    private static Map<AdvancementHolder, AdvancementProgress> copyProgress(
            Map<AdvancementHolder, AdvancementProgress> original) {
        // Each copy is re-updated with its advancement's requirements after parsing, and keyed by
        // the same holder.
        Map<AdvancementHolder, AdvancementProgress> result = new HashMap<>();
        // Deep-copy each progress through a JSON round trip
        original.forEach((holder, progress) -> {
            var encoded = AdvancementProgress.CODEC.encodeStart(JsonOps.INSTANCE, progress).getOrThrow();
            AdvancementProgress copy = AdvancementProgress.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
            copy.update(holder.value().requirements());
            result.put(holder, copy);
        });
        return result;
    }

    /**
     * Mutates the live set in place instead of swapping it, so the manager keeps the same set
     * object.
     */
    private static <T> void restoreSet(Set<T> live, Set<T> saved) {
        live.clear();
        live.addAll(saved);
    }

    /**
     * The tolerance is the larger of 1e-7 and 1e-10 times the expected value. For expected
     * 1,000,000 it is 1e-4; for 100 the relative part is 1e-8, so 1e-7 applies.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= Math.max(1e-7, Math.abs(expected) * 1e-10);
    }

    /**
     * Logs the label on success. On failure the AssertionError carries the label and unwinds
     * through run's finally blocks.
     */
    private static void check(boolean condition, String label) {
        if (!condition) throw new AssertionError(label);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }
}
