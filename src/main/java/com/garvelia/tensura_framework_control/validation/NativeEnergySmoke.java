/*
 * Runs an in-server smoke test showing that configured energy-cost rules change what real skills
 * actually pay, and nothing else. An invulnerable zombie with no AI is given large energy pools
 * and real learned skills. The test then casts, triggers held callbacks and calls the EnergyHelper
 * payers, comparing Aura and Magicule balance drops against worked expectations. Each rule edit
 * goes through change(), which records the rule's first prior value in a shared map, so run's
 * finally block can restore every touched rule and discard the new entities. The run takes the
 * unsupported read-only branch, the mysticism replacement-dispatcher branch or the native Magic
 * branch, depending on catalog editability and installed mods.
 */
package com.garvelia.tensura_framework_control.validation;

import com.mojang.authlib.GameProfile;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.data.TensuraItemTags;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Static-only holder; all test state lives in locals plus the rule map that run passes to each
 * helper that edits rules.
 */
public final class NativeEnergySmoke {
    private NativeEnergySmoke() {
    }

    /**
     * Refuses to run unless the world folder name starts with "framework-control-" and the run is
     * opted in, either by the smoke system property or by a configured client-pack fixture;
     * otherwise it throws IllegalStateException before spawning anything. Subtests run in a fixed
     * order, and each resets its own rules to null before returning.
     */
    public static void run(MinecraftServer server) throws Exception {
        // Absolute, normalized path, so getFileName yields the world folder's own name for the
        // prefix check.
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // The client fixture counts only when both the property is true and ProductionClientPaths
        // reports a configuration, and only then is the world verified against it.
        boolean clientFixture = Boolean.getBoolean("tensura_framework_control.client.pack.smoke")
                && ProductionClientPaths.configured();
        if (clientFixture) ProductionClientPaths.verifyWorld(world);
        // Example: with neither property set, a world named "framework-control-a" still throws;
        // with the smoke property set, a world named "test" also throws.
        if ((!Boolean.getBoolean("tensura_framework_control.smoke") && !clientFixture)
                || !world.getFileName().toString().startsWith("framework-control-")) {
            throw new IllegalStateException(
                    "Native energy smoke requires an opted-in disposable framework-control-* world");
        }
        // UUID snapshot taken before the fixture spawns, so cleanup can tell pre-existing entities
        // from everything this run created.
        var original = entities(server);
        // Keys are kept in the order each rule was first touched; values are the rule's value
        // before that first edit, which may be null.
        Map<Rule, Double> previous = new LinkedHashMap<>();
        // create can return null, hence the explicit check. No AI, persistence and invulnerability
        // keep the fixture still and alive through repeated casts, and it is placed 3 blocks above
        // the world spawn centre.
        Zombie owner = EntityType.ZOMBIE.create(server.overworld());
        if (owner == null) throw new AssertionError("Missing native energy fixture");
        owner.setNoAi(true);
        owner.setPersistenceRequired();
        owner.setInvulnerable(true);
        owner.setPos(server.overworld().getSharedSpawnPos().getCenter().add(0.0, 3.0, 0.0));
        try {
            // addFreshEntity reports whether the level accepted the entity; a false result aborts
            // before any energy work.
            check(server.overworld().addFreshEntity(owner),
                    "energy fixture enters real native lifecycle");
            // Maxima and wallets are set before skills are learned, so every later balance starts
            // from 1,000,000 in both channels.
            initializeEnergy(owner);
            ManasSkillInstance slash = learned(owner, "tensura:aura_slash");
            ManasSkillInstance flame = learned(owner, "tensura:black_flame");
            ManasSkillInstance predator = learned(owner, "tensura:predator");
            // First browsing pass, taken before any rule edit, so side effects of catalog building
            // alone are caught.
            queries(server, owner, slash, flame, predator);
            CatalogEntry slashRow = row(server, slash);
            // The Aura Slash mode-0 Aura field's editability decides between the supported path
            // and the read-only path.
            CatalogEntry.Field auraField = field(slashRow, "energy_aura.0");
            boolean mysticism = Platform.isModLoaded("mysticism");
            // With mysticism installed, a read-only field fails here instead of falling through to
            // the unsupported branch.
            if (mysticism) {
                check(auraField.editable(),
                        "installed replacement dispatcher exposes real common cost management");
            }
            // Read-only path: it verifies that rules have no effect, logs its own pass marker and
            // returns; the finally block still restores rules and discards entities.
            if (!auraField.editable()) {
                unsupported(server, owner, slash, flame, predator);
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_NATIVE_ENERGY_UNSUPPORTED_PASS native_payments read_only forged_rejection queries_no_spend");
                return;
            }
            // The supported path also requires Black Flame's mode-1 Magicule field to be editable,
            // covering a non-zero mode index.
            check(field(row(server, flame), "energy_magicule.1").editable(),
                    "native mode-index payer exposes Magicule management");
            // Order matters only through the shared previous map, since each subtest withdraws its
            // own rules before the next one starts.
            nativeAndConfiguredCasts(server, owner, slash, flame, previous);
            atomicRefusal(owner, slash, previous);
            learningAndHeld(server, owner, slash, flame, previous);
            if (mysticism) mysticismPayers(server, owner, slash, previous);
            else magicPayer(server, owner, previous);
            // Costs of 800000 far exceed the 11 Aura and 13 Magicule the creative player gets, so
            // a passing creative check proves the bypass rather than affordability.
            change(previous, slash, "energy_aura.0", 800000.0);
            change(previous, slash, "energy_magicule.0", 800000.0);
            creative(server, slash);
            // Null withdraws these rules, so the second browsing pass and the reload run with no
            // slash rules active.
            change(previous, slash, "energy_aura.0", null);
            change(previous, slash, "energy_magicule.0", null);
            queries(server, owner, slash, flame, predator);
            // Balance snapshot around a full reload; a reload must neither refund nor charge the
            // fixture.
            Balance before = balance(owner);
            FrameworkControl.reload();
            equal(balance(owner), before, "energy rule reload does not refill or deduct energy");
            FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_NATIVE_ENERGY_PASS actual_casts fixed multiplier per_mode getters_unchanged damage_unchanged atomic_refusal creative learning held queries_no_spend reload_no_refill reset dispatcher={}",
                    mysticism ? "replacement" : "native");
        } finally {
            // Copies the keys and reverses them, restoring the most recently first-touched rule
            // first; each edit writes back the recorded prior value, and a null value withdraws a
            // rule that did not exist before.
            List<Rule> rules = new ArrayList<>(previous.keySet());
            Collections.reverse(rules);
            // The nested finally ensures entity cleanup even if a restoring edit throws.
            try {
                for (Rule rule : rules) edit(rule, previous.get(rule));
            } finally {
                // Discards only entities that are absent from the starting snapshot and are not
                // players; the owner is discarded explicitly afterwards.
                for (Entity entity : entityList(server)) {
                    if (!original.contains(entity.getUUID()) && !(entity instanceof Player)) entity.discard();
                }
                owner.discard();
            }
        }
    }

    /**
     * Compares real casts before and after rules on Aura Slash mode 0 and Black Flame mode 1.
     * Worked values: Aura 24 × 2.5 = 60, Magicule 17 × 1.5 = 25.5, flame Magicule 31 × 2 = 62. It
     * also checks that getters, projectile damage and damage-source attribution keep their native
     * values, then probes validation through three forged or invalid edits.
     */
    private static void nativeAndConfiguredCasts(
            MinecraftServer server, Zombie owner, ManasSkillInstance slash, ManasSkillInstance flame,
            Map<Rule, Double> previous
    ) throws Exception {
        TensuraSkill auraSkill = (TensuraSkill) slash.getSkill();
        TensuraSkill flameSkill = (TensuraSkill) flame.getSkill();
        // Pins the loadout, so the native cost reads below and the casts that follow see the same
        // equipment.
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        owner.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Native reference costs are read before any rule exists; both must be positive for the
        // later comparisons to prove anything.
        double nativeAura = auraSkill.getAuraCost(owner, slash, 0);
        double nativeMagicule = flameSkill.getMagiculeCost(owner, flame, 1);
        check(nativeAura > 0.0 && nativeMagicule > 0.0,
                "real current native configuration supplies positive Aura and Magicule costs");
        // Funds large enough that no cast in this method is refused for lack of energy.
        energy(owner, 1_000_000.0, 1_000_000.0);
        Shot nativeSlash = cast(server, owner, slash, 0);
        // cost compares the cast's actual balance drops against the getter values for both
        // channels.
        cost(nativeSlash, nativeAura, auraSkill.getMagiculeCost(owner, slash, 0),
                "real native Aura Slash cast");
        Shot nativeFlame = cast(server, owner, flame, 1);
        cost(nativeFlame, flameSkill.getAuraCost(owner, flame, 1), nativeMagicule,
                "real native Black Flame Ball cast");
        // Four rules on the same mode: fixed bases and their multipliers, for both channels.
        change(previous, slash, "energy_aura.0", 24.0);
        change(previous, slash, "energy_aura_multiplier.0", 2.5);
        change(previous, slash, "energy_magicule.0", 17.0);
        change(previous, slash, "energy_magicule_multiplier.0", 1.5);
        close(auraSkill.getAuraCost(owner, slash, 0), nativeAura,
                "public Aura getter retains native gameplay value");
        // The public Magicule getter still returns 0 even though a 17 × 1.5 Magicule payment is
        // configured, so configured payments do not show up through the getters.
        close(auraSkill.getMagiculeCost(owner, slash, 0), 0.0,
                "zero native Magicule getter remains zero despite configured payment");
        Shot configuredSlash = cast(server, owner, slash, 0);
        // The multiplier is applied once: 24 × 2.5 = 60 Aura and 17 × 1.5 = 25.5 Magicule, not 60
        // × 2.5.
        cost(configuredSlash, 60.0, 25.5, "fixed costs multiply once at the actual native payer");
        // Reads the last recorded Aura payment observation for this skill and mode. It must carry
        // the native getter value as nativeCost, 60 as paymentBase, a call multiplier of exactly 1
        // and a context containing "stage=mastery"; all comparisons are exact.
        var observedAura = SkillEnergyHooks.observed(
                slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.AURA);
        check(observedAura != null
                        && observedAura.nativeCost() == nativeAura
                        && observedAura.paymentBase() == 60.0
                        && observedAura.callMultiplier() == 1.0F
                        && observedAura.context().contains("stage=mastery"),
                "actual native payment observation distinguishes its native reference from configured payment input");
        // Exact float equality: energy rules must leave the projectile's primary and secondary
        // damage bit-for-bit native.
        check(configuredSlash.damage == nativeSlash.damage
                        && configuredSlash.secondary == nativeSlash.secondary,
                "Aura rule edits preserve real native projectile damage");
        // The projectile's recorded Aura and Magicule cost values must also stay at the native
        // cast's values, not the configured 60 and 25.5.
        check(configuredSlash.attributedAura == nativeSlash.attributedAura
                        && configuredSlash.attributedMagicule == nativeSlash.attributedMagicule,
                "Aura rule edits preserve native projectile damage-source energy attribution");
        change(previous, flame, "energy_magicule.1", 31.0);
        change(previous, flame, "energy_magicule_multiplier.1", 2.0);
        close(flameSkill.getMagiculeCost(owner, flame, 1), nativeMagicule,
                "public Magicule getter retains native gameplay value");
        // Expected 0 Aura and 31 × 2 = 62 Magicule from the actual mode-1 cast.
        Shot configuredFlame = cast(server, owner, flame, 1);
        cost(configuredFlame, 0.0, 62.0, "actual named Black Flame Ball applies configured Magicule cost");
        check(configuredFlame.damage == nativeFlame.damage
                        && configuredFlame.secondary == nativeFlame.secondary,
                "Magicule rule edits preserve native flame and secondary projectile damage");
        check(configuredFlame.attributedAura == nativeFlame.attributedAura
                        && configuredFlame.attributedMagicule == nativeFlame.attributedMagicule,
                "Magicule rule edits preserve native projectile damage-source energy attribution");
        // Mode 3 has no rule; isOutOfEnergy returning false means the payment went through, and
        // the drop must equal mode 3's own getter value.
        Balance before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, flame, 3),
                "separate native Black Flame mode can pay");
        paid(owner, before, 0.0, flameSkill.getMagiculeCost(owner, flame, 3),
                "another mode retains its own unconfigured native cost");
        // Base withdrawn but multiplier kept: the native cost is scaled, so a native cost N is
        // charged as N × 3.
        change(previous, flame, "energy_magicule.1", null);
        change(previous, flame, "energy_magicule_multiplier.1", 3.0);
        cost(cast(server, owner, flame, 1), 0.0, nativeMagicule * 3.0,
                "multiplier-only rule applies current native cost");
        // With both mode-1 rules gone, the charge returns to exactly the native getter value.
        change(previous, flame, "energy_magicule_multiplier.1", null);
        cost(cast(server, owner, flame, 1), 0.0, nativeMagicule,
                "withdrawal restores the real native cast cost");
        // Permission 2 with a negative or NaN value, and permission 0 with a valid 10, must each
        // throw IllegalArgumentException from the edit and leave rules and balances as they were.
        rejected(server, owner, slash, "energy_aura.0", -1.0, 2, "negative energy rule");
        rejected(server, owner, slash, "energy_aura.0", Double.NaN, 2, "non-finite energy rule");
        rejected(server, owner, slash, "energy_aura.0", 10.0, 0, "unprivileged forged energy edit");
    }

    /**
     * Shows that a payer refuses as a whole, using rules worth 60 Aura and 25.5 Magicule. Holding
     * 100 and 25, the Magicule is short by 0.5; holding 59 and 100, the Aura is short by 1.
     * Neither refusal may take anything from the other channel. Zero bases, and zero multipliers
     * on positive bases, must then pass with an empty wallet and deduct nothing.
     */
    private static void atomicRefusal(
            Zombie owner, ManasSkillInstance slash, Map<Rule, Double> previous
    ) throws Exception {
        change(previous, slash, "energy_aura.0", 24.0);
        change(previous, slash, "energy_aura_multiplier.0", 2.5);
        change(previous, slash, "energy_magicule.0", 17.0);
        change(previous, slash, "energy_magicule_multiplier.0", 1.5);
        energy(owner, 100.0, 25.0);
        Balance before = balance(owner);
        // isOutOfEnergy returning true is the refusal, and the balance must still match the
        // snapshot.
        check(EnergyHelper.isOutOfEnergy(owner, slash, 0),
                "native payer refuses insufficient configured Magicule");
        equal(balance(owner), before, "Magicule refusal consumes neither Aura nor Magicule");
        energy(owner, 59.0, 100.0);
        before = balance(owner);
        check(EnergyHelper.isOutOfEnergy(owner, slash, 0),
                "native payer refuses insufficient configured Aura");
        equal(balance(owner), before, "Aura refusal consumes neither Aura nor Magicule");
        change(previous, slash, "energy_aura.0", 0.0);
        change(previous, slash, "energy_magicule.0", 0.0);
        // Wallet emptied, so any positive charge would either be refused or drive a balance
        // negative; both would fail the checks.
        energy(owner, 0.0, 0.0);
        before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                "explicit zero costs allow a native zero-energy payment");
        equal(balance(owner), before, "zero configured costs deduct nothing");
        change(previous, slash, "energy_aura.0", 24.0);
        change(previous, slash, "energy_magicule.0", 17.0);
        // The bases are positive again but the multipliers are 0, so 24 × 0 = 0 and 17 × 0 = 0.
        // The wallet is still 0/0 from above, so a fallback to native costs would be refused.
        change(previous, slash, "energy_aura_multiplier.0", 0.0);
        change(previous, slash, "energy_magicule_multiplier.0", 0.0);
        before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                "explicit zero multipliers allow a native zero-energy payment");
        equal(balance(owner), before, "zero rule multipliers never fall back to positive native costs");
        change(previous, slash, "energy_aura.0", null);
        change(previous, slash, "energy_aura_multiplier.0", null);
        change(previous, slash, "energy_magicule.0", null);
        change(previous, slash, "energy_magicule_multiplier.0", null);
    }

    /**
     * Covers two non-cast payers. A learning-stage addLearnPoint call must pay 8 × 1.25 = 10 Aura,
     * times the native learning multiplier for mode 0. Black Flame's held callback must pay 9 × 2
     * = 18 Magicule at tick 0, nothing at tick 1 and 18 again at tick 20.
     */
    private static void learningAndHeld(
            MinecraftServer server, Zombie owner, ManasSkillInstance slash, ManasSkillInstance flame,
            Map<Rule, Double> previous
    ) throws Exception {
        energy(owner, 1_000_000.0, 1_000_000.0);
        TensuraSkill auraSkill = (TensuraSkill) slash.getSkill();
        // A fresh default instance that is not added to any storage; mastery -10 puts it in the
        // learning stage for addLearnPoint.
        ManasSkillInstance learning = auraSkill.createDefaultInstance();
        learning.setMastery(-10.0);
        change(previous, slash, "energy_aura.0", 8.0);
        change(previous, slash, "energy_aura_multiplier.0", 1.25);
        Balance before = balance(owner);
        // Mastery snapshot; the learn call must raise it by exactly the 1.0 passed in.
        double mastery = learning.getMastery();
        check(auraSkill.addLearnPoint(learning, owner, 0, 1.0),
                "real native addLearnPoint accepts earned learning progress");
        // Expected Aura is the configured 10 (8 × 1.25) multiplied by the native learning-stage
        // multiplier, so both factors are applied exactly once.
        paid(owner, before, 10.0F * auraSkill.getLearningCostMultiplier(0), 0.0,
                "native learning-stage cost multiplier remains applied after the rule multiplier");
        close(learning.getMastery(), mastery + 1.0,
                "energy management leaves learning increment unchanged");
        change(previous, slash, "energy_aura.0", null);
        change(previous, slash, "energy_aura_multiplier.0", null);
        change(previous, flame, "energy_magicule.0", 9.0);
        change(previous, flame, "energy_magicule_multiplier.0", 2.0);
        before = balance(owner);
        // Tick 0 starts the held breath and pays the initial 18.
        check(flame.onHeld(owner, 0, 0),
                "real native Black Flame held callback creates breath");
        paid(owner, before, 0.0, 18.0, "held callback applies a single initial configured payment");
        before = balance(owner);
        // Tick 1 falls between payment ticks, so the balance must not move.
        check(flame.onHeld(owner, 1, 0),
                "native held breath continues between payment ticks");
        equal(balance(owner), before, "native maintenance frequency is preserved between payment ticks");
        before = balance(owner);
        // Tick 20 is the next payment tick and pays 18 once more.
        check(flame.onHeld(owner, 20, 0),
                "native held breath reaches its next payment tick");
        paid(owner, before, 0.0, 18.0, "native maintenance payment applies once at its own next interval");
        change(previous, flame, "energy_magicule.0", null);
        change(previous, flame, "energy_magicule_multiplier.0", null);
    }

    /**
     * Runs only with mysticism installed. It covers an addon held skill, fractional call
     * multipliers, direct-amount and draining payments that must ignore mode rules, and the
     * addon's preset discount, toggled reducer, pressure, stillness and deferred constant-energy
     * ledger. It ends with the replacement Magic checks. The slash rules give a base of 8 × 1.5 =
     * 12 Aura and 10 × 2 = 20 Magicule.
     */
    private static void mysticismPayers(
            MinecraftServer server, Zombie owner, ManasSkillInstance slash, Map<Rule, Double> previous
    ) throws Exception {
        ManasSkillInstance breath = learned(owner, "mysticism:cryogenic_cessation");
        check(field(row(server, breath), "energy_magicule.0").editable(),
                "registered addon skill exposes its common payment mode");
        // Native breath cost is read before the addon rule exists and is the expected charge after
        // withdrawal.
        double nativeBreath = ((TensuraSkill) breath.getSkill()).getMagiculeCost(owner, breath, 0);
        check(nativeBreath > 0.0, "real addon breath has a positive native cost");
        change(previous, breath, "energy_magicule.0", 19.0);
        change(previous, breath, "energy_magicule_multiplier.0", 2.0);
        energy(owner, 1_000_000.0, 1_000_000.0);
        Balance before = balance(owner);
        check(breath.onHeld(owner, 0, 0),
                "actual addon Ice Breath held callback accepts managed payment");
        // 19 × 2 = 38 Magicule at tick 0, then nothing at tick 1 and 38 again at tick 20.
        paid(owner, before, 0.0, 38.0, "addon held callback pays its configured cost once");
        before = balance(owner);
        check(breath.onHeld(owner, 1, 0),
                "addon held callback continues between payment ticks");
        equal(balance(owner), before, "addon maintenance frequency stays unchanged between payment ticks");
        before = balance(owner);
        check(breath.onHeld(owner, 20, 0),
                "addon held callback reaches its next payment tick");
        paid(owner, before, 0.0, 38.0,
                "addon maintenance pays once at its native next interval");
        change(previous, breath, "energy_magicule.0", null);
        change(previous, breath, "energy_magicule_multiplier.0", null);
        before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, breath, 0),
                "withdrawn addon rule permits the actual native payment");
        paid(owner, before, 0.0, nativeBreath, "withdrawn addon rule restores its native configured cost");
        change(previous, slash, "energy_aura.0", 8.0);
        change(previous, slash, "energy_aura_multiplier.0", 1.5);
        change(previous, slash, "energy_magicule.0", 10.0);
        change(previous, slash, "energy_magicule_multiplier.0", 2.0);
        before = balance(owner);
        // A call multiplier of 0.25 scales the configured 12 and 20 down to 3 Aura and 5 Magicule,
        // applied once.
        check(!EnergyHelper.isOutOfEnergy(owner, slash, 0, 0.25F),
                "replacement dispatcher accepts a native fractional call multiplier");
        paid(owner, before, 3.0, 5.0,
                "rule and call multipliers apply once before installed downstream modifiers");
        before = balance(owner);
        // A direct-amount payment of 7 and 11 right after a managed one must be charged exactly 7
        // and 11, with no slash rule carried over.
        check(!EnergyHelper.isOutOfEnergy(owner, 7.0, 11.0),
                "direct-amount payment remains available after a managed mode payment");
        paid(owner, before, 7.0, 11.0,
                "managed mode context cannot leak into unrelated direct-amount payments");
        before = balance(owner);
        // The draining payer's return value must be 0 here, and it must deduct exactly 13
        // Magicule.
        close(EnergyHelper.isOutOfMagiculeConsuming(owner, 13.0), 0.0,
                "unrelated consuming drain can pay its original amount");
        paid(owner, before, 0.0, 13.0, "mode cost rules never capture unrelated storage drains");
        ManasSkillInstance spiritualist = learned(owner, "mysticism:spiritualist");
        var ability = TensuraStorages.getAbilityFrom(owner);
        // Puts the addon discount skill in ability slot 0 of the active preset; the finally
        // removes it from presets, whether or not the checks pass.
        ability.setAbilitySlot(0, spiritualist.getSkill(), 0);
        try {
            check(ability.isAbilityInActivePreset(spiritualist.getSkill()),
                    "real addon discount skill enters the active native preset");
            // Expectations come from the installed modifier itself, applied twice to 12 and 20;
            // they must fall strictly between 0 and the undiscounted cost.
            double expectedAura = modifiedTwice(owner, "modifyApEnergyCost", 12.0);
            double expectedMagicule = modifiedTwice(owner, "modifyMpEnergyCost", 20.0);
            check(expectedAura > 0.0 && expectedAura < 12.0
                    && expectedMagicule > 0.0 && expectedMagicule < 20.0,
                    "actual installed preset modifiers reduce both energy channels");
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "configured payment retains installed preset discount");
            paid(owner, before, expectedAura, expectedMagicule,
                    "installed preset discount keeps its original two-stage ordering");
        } finally {
            ability.removeSkillFromPresets(spiritualist.getSkill());
        }
        ManasSkillInstance reducer = learned(owner, "mysticism:reducer");
        // Toggle flag and toggle-on callback are both set; the finally reverses both.
        reducer.setToggled(true);
        reducer.onToggleOn(owner);
        try {
            // Aura stays at the configured 12 under the reducer; only Magicule is expected to
            // change, via two applications of the modifier.
            double expectedMagicule = modifiedTwice(owner, "modifyMpEnergyCost", 20.0);
            check(expectedMagicule > 0.0 && expectedMagicule < 20.0,
                    "actual toggled addon modifier reduces Magicule consumption");
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "configured payment retains toggled addon reduction");
            paid(owner, before, 12.0, expectedMagicule,
                    "toggled reduction remains downstream of configured cost");
        } finally {
            reducer.setToggled(false);
            reducer.onToggleOff(owner);
        }
        var pressure = effect("mysticism:pressure");
        // 200-tick effect at amplifier 0 with ambient and visible both false; addEffect must
        // report that it applied.
        check(owner.addEffect(new MobEffectInstance(pressure, 200, 0, false, false)),
                "actual addon pressure effect is installed");
        try {
            double expectedAura = modifiedTwice(owner, "modifyApEnergyCost", 12.0);
            double expectedMagicule = modifiedTwice(owner, "modifyMpEnergyCost", 20.0);
            // Pressure must raise both channels above the configured 12 and 20 before the charge
            // is compared.
            check(expectedAura > 12.0 && expectedMagicule > 20.0,
                    "actual installed pressure modifier increases both costs");
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "configured payment retains installed pressure conversion");
            paid(owner, before, expectedAura, expectedMagicule,
                    "pressure conversion retains its original downstream ordering");
        } finally {
            owner.removeEffect(pressure);
        }
        var stillness = effect("mysticism:stillness");
        check(owner.addEffect(new MobEffectInstance(stillness, 200, 0, false, false)),
                "actual addon stillness effect is installed");
        try {
            before = balance(owner);
            // With stillness active, positive rules of 12 and 20 must still charge nothing in
            // either channel.
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "installed zero-cost effect overrides positive managed costs");
            equal(balance(owner), before,
                    "stillness preserves both native wallets despite positive rules");
        } finally {
            owner.removeEffect(stillness);
        }
        ManasSkillInstance constant = learned(owner, "mysticism:constant");
        var constantEffect = effect("mysticism:constant_energy");
        check(owner.addEffect(new MobEffectInstance(constantEffect, 200, 0, false, false)),
                "actual deferred-energy effect is installed");
        energy(owner, 1_000_000.0, 1_000_000.0);
        // The ledger is the constant skill instance's own tag; baselines are read before the
        // deferred payments so only the added amounts are compared.
        CompoundTag ledger = constant.getOrCreateTag();
        double initialAura = ledger.getDouble("ConstantEnergyAPCost");
        double initialMagicule = ledger.getDouble("ConstantEnergyMPCost");
        before = balance(owner);
        try {
            // With call multiplier 0.5 the first payment adds 12 × 0.5 = 6 Aura and 20 × 0.5 = 10
            // Magicule; the second adds 12 and 20.
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0, 0.5F),
                    "actual deferred-energy dispatcher accepts managed fractional payment");
            check(!EnergyHelper.isOutOfEnergy(owner, slash, 0),
                    "actual deferred-energy dispatcher accepts the next managed payment");
            equal(balance(owner), before,
                    "deferred-energy effect records managed inputs without immediate wallet deductions");
            // Two managed payments, with call multipliers 0.5 and 1, must add exactly 18 Aura and
            // 30 Magicule to the ledger, without touching the wallets.
            close(ledger.getDouble("ConstantEnergyAPCost") - initialAura, 18.0,
                    "native deferred Aura ledger records configured base and call multiplier exactly once");
            close(ledger.getDouble("ConstantEnergyMPCost") - initialMagicule, 30.0,
                    "native deferred Magicule ledger records configured base and call multiplier exactly once");
            // Browsing with the deferred effect active, including the breath and constant
            // instances, must not add debt.
            queries(server, owner, slash, breath, constant);
            FrameworkControl.reload();
            equal(balance(owner), before,
                    "reloading deferred-energy rules cannot settle or refill a wallet");
            close(ledger.getDouble("ConstantEnergyAPCost") - initialAura, 18.0,
                    "browsing and reload cannot duplicate deferred Aura debt");
            close(ledger.getDouble("ConstantEnergyMPCost") - initialMagicule, 30.0,
                    "browsing and reload cannot duplicate deferred Magicule debt");
        } finally {
            // Removing the effect is what settles the ledger; the checks after the finally rely on
            // that settlement.
            owner.removeEffect(constantEffect);
        }
        // The balance was captured before the deferred payments, so removing the effect must
        // settle the initial ledger plus the 18/30 added above, exactly once.
        paid(owner, before, initialAura + 18.0, initialMagicule + 30.0,
                "native effect removal settles the configured deferred debts once");
        // After settlement both ledger entries must read 0.
        close(ledger.getDouble("ConstantEnergyAPCost"), 0.0,
                "native removal resets settled Aura ledger");
        close(ledger.getDouble("ConstantEnergyMPCost"), 0.0,
                "native removal resets settled Magicule ledger");
        change(previous, slash, "energy_aura.0", null);
        change(previous, slash, "energy_aura_multiplier.0", null);
        change(previous, slash, "energy_magicule.0", null);
        change(previous, slash, "energy_magicule_multiplier.0", null);
        // Slash rules are withdrawn first, so only the fire-ball rules take part in the
        // replacement Magic checks.
        replacementMagic(server, owner, previous);
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_MYSTICISM_ENERGY_PASS actual_addon_held rule_reset call_multiplier preset_discount toggled_discount pressure stillness constant_ledger settlement queries_no_spend reload_no_debt replacement_magic_native_behavior");
    }

    /**
     * Looks up the mysticism helper's static modifier by name with a (LivingEntity, double)
     * signature, calls it on cost and feeds the result into a second call: for input 20 it returns
     * modifier(modifier(20)). The class is loaded on each call, so this fails with
     * ClassNotFoundException when the addon is absent.
     */
    private static double modifiedTwice(LivingEntity owner, String method, double cost) throws Exception {
        Method modifier = Class.forName("io.github.Memoires.mysticism.util.MysticismEnergyCostHelper")
                .getMethod(method, LivingEntity.class, double.class);
        Object first = modifier.invoke(null, owner, cost);
        // invoke returns a boxed Double; reflection unboxes the argument for the double parameter
        // of the second call.
        return ((Double) modifier.invoke(null, owner, (Double) first));
    }

    /**
     * Resolves an installed effect holder by id; a missing registration fails as an AssertionError
     * naming the id.
     */
    private static Holder<MobEffect> effect(String id) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(id))
                .orElseThrow(() -> new AssertionError("Missing real installed effect: " + id));
    }

    /**
     * Under the mysticism replacement dispatcher, the fire-ball rule of 37 × 2 = 74 Magicule at
     * call multiplier 0.5 must charge exactly 37 straight from the wallet. The spell-cast weapon's
     * EP must stay unchanged, and an unlearnt instance must be charged the same 37.
     */
    private static void replacementMagic(
            MinecraftServer server, Zombie owner, Map<Rule, Double> previous
    ) throws Exception {
        ManasSkillInstance spell = learned(owner, "tensura:fire_ball");
        check(spell.getSkill() instanceof Magic
                        && field(row(server, spell), "energy_magicule.0").editable(),
                "native Magic mode remains manageable through its installed replacement dispatcher");
        change(previous, spell, "energy_magicule.0", 37.0);
        change(previous, spell, "energy_magicule_multiplier.0", 2.0);
        // Takes the first registry item whose default stack carries the spell-cast weapon tag;
        // registry order decides which one, and an empty tag is an assertion failure.
        ItemStack staff = BuiltInRegistries.ITEM.stream()
                .map(ItemStack::new)
                .filter(stack -> stack.is(TensuraItemTags.SPELL_CAST_WEAPONS))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Native spell-cast weapon tag contains no item"));
        // 10,000 EP, so EP could cover the charge if the dispatcher drew on it.
        staff.set(TensuraDataComponents.EP_DURABILITY.get(), 10_000.0);
        owner.setItemSlot(EquipmentSlot.MAINHAND, staff);
        // Using the staff makes it the use item, which is the stack whose EP is read before and
        // after.
        owner.startUsingItem(InteractionHand.MAIN_HAND);
        energy(owner, 1_000_000.0, 1_000_000.0);
        Balance before = balance(owner);
        double beforeEP = owner.getUseItem().getOrDefault(
                TensuraDataComponents.EP_DURABILITY.get(), 0.0);
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                "installed Magic dispatcher accepts its configured mode cost");
        paid(owner, before, 0.0, 37.0,
                "configured native Magic retains the installed direct-wallet dispatcher");
        close(owner.getUseItem().getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0),
                beforeEP, "replacement dispatcher preserves its native weapon EP bypass");
        // Remove time -3 marks the instance as unlearnt for these checks; the finally restores the
        // original value, ends item use and gives back the sword.
        int removeTime = spell.getRemoveTime();
        try {
            spell.setRemoveTime(-3);
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                    "installed replacement accepts an unlearnt Magic instance");
            paid(owner, before, 0.0, 37.0,
                    "replacement dispatcher keeps its native unlearnt-Magic behavior");
        } finally {
            spell.setRemoveTime(removeTime);
            owner.stopUsingItem();
            owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        }
        change(previous, spell, "energy_magicule.0", null);
        change(previous, spell, "energy_magicule_multiplier.0", null);
    }

    /**
     * Native Magic payer path, used when mysticism is absent. All Magicule expectations scale by
     * the MAGIC_COST_MULTIPLIER attribute m: 37 × 2 × 0.5 = 37 becomes 37m. Weapon EP covers 74m
     * when a spell-cast weapon is in use. An Aura rule of 40 × 1.5 = 60 is tested for refusal,
     * mixed payment and the unlearnt multiplier, and finally a direct-amount payment of 11m.
     */
    private static void magicPayer(
            MinecraftServer server, Zombie owner, Map<Rule, Double> previous
    ) throws Exception {
        ManasSkillInstance spell = learned(owner, "tensura:fire_ball");
        // The pattern binding keeps the Magic type for the direct-amount isOutOfEnergy overload
        // used at the end.
        if (!(spell.getSkill() instanceof Magic magic)) {
            throw new AssertionError("Missing real Magic payer fixture");
        }
        change(previous, spell, "energy_magicule.0", 37.0);
        change(previous, spell, "energy_magicule_multiplier.0", 2.0);
        // Read once and reused for every expectation; it must be finite and positive or all
        // products below are meaningless.
        double magicMultiplier = owner.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        check(Double.isFinite(magicMultiplier) && magicMultiplier > 0.0,
                "native Magic cost attribute is positive");
        energy(owner, 1_000_000.0, 1_000_000.0);
        Balance before = balance(owner);
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                "native Magic mode-index entry accepts payment");
        // Configured 74 times the 0.5 call multiplier gives 37, and the attribute multiplies once
        // more: 37m.
        paid(owner, before, 0.0, 37.0 * magicMultiplier,
                "native call multiplier and Magic attribute multiplier each remain applied once");
        ItemStack staff = BuiltInRegistries.ITEM.stream()
                .map(ItemStack::new)
                .filter(stack -> stack.is(TensuraItemTags.SPELL_CAST_WEAPONS))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Native spell-cast weapon tag contains no item"));
        staff.set(TensuraDataComponents.EP_DURABILITY.get(), 10_000.0);
        owner.setItemSlot(EquipmentSlot.MAINHAND, staff);
        owner.startUsingItem(InteractionHand.MAIN_HAND);
        check(owner.getUseItem().is(TensuraItemTags.SPELL_CAST_WEAPONS),
                "actual native use-item stack is a spell-cast weapon");
        before = balance(owner);
        double beforeEP = owner.getUseItem().getOrDefault(
                TensuraDataComponents.EP_DURABILITY.get(), 0.0);
        // The default call multiplier is 1, so the full 74m is due and is drawn from weapon EP,
        // leaving both living balances equal.
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0),
                "native Magic payer can use weapon EP");
        equal(balance(owner), before, "weapon EP payment preserves living Aura and Magicule balances");
        close(beforeEP - owner.getUseItem().getOrDefault(
                        TensuraDataComponents.EP_DURABILITY.get(), 0.0),
                74.0 * magicMultiplier,
                "configured Magic costs retain native weapon EP payment");
        change(previous, spell, "energy_aura.0", 40.0);
        change(previous, spell, "energy_aura_multiplier.0", 1.5);
        // Aura rule 40 × 1.5 = 60 against 59 Aura: refused even though EP covers the Magicule, and
        // the EP must not be touched.
        energy(owner, 59.0, 1_000.0);
        before = balance(owner);
        beforeEP = owner.getUseItem().getOrDefault(
                TensuraDataComponents.EP_DURABILITY.get(), 0.0);
        check(EnergyHelper.isOutOfEnergy(owner, spell, 0),
                "configured native Magic rejects insufficient Aura even with enough weapon EP");
        equal(balance(owner), before, "Magic Aura refusal leaves both living energy balances unchanged");
        close(owner.getUseItem().getOrDefault(
                        TensuraDataComponents.EP_DURABILITY.get(), 0.0),
                beforeEP, "Magic Aura refusal cannot prematurely consume weapon EP");
        // EP set to exactly 37m, half the 74m due, with 0 Magicule, so together they fall short
        // and nothing may be taken.
        owner.getUseItem().set(TensuraDataComponents.EP_DURABILITY.get(),
                37.0 * magicMultiplier);
        energy(owner, 100.0, 0.0);
        before = balance(owner);
        beforeEP = owner.getUseItem().getOrDefault(
                TensuraDataComponents.EP_DURABILITY.get(), 0.0);
        check(EnergyHelper.isOutOfEnergy(owner, spell, 0),
                "configured native Magic rejects insufficient combined weapon EP and Magicule");
        equal(balance(owner), before,
                "Magicule and weapon EP refusal leaves both living energy balances unchanged");
        close(owner.getUseItem().getOrDefault(
                        TensuraDataComponents.EP_DURABILITY.get(), 0.0),
                beforeEP, "Magicule refusal cannot consume partial weapon EP");
        // EP is back to 10,000 and Aura is 100, so the payment succeeds: 60 Aura from the wallet
        // and 74m from EP, each once.
        owner.getUseItem().set(TensuraDataComponents.EP_DURABILITY.get(), 10_000.0);
        energy(owner, 100.0, 0.0);
        before = balance(owner);
        beforeEP = owner.getUseItem().getOrDefault(
                TensuraDataComponents.EP_DURABILITY.get(), 0.0);
        check(!EnergyHelper.isOutOfEnergy(owner, spell, 0),
                "configured native Magic accepts sufficient Aura plus weapon EP");
        paid(owner, before, 60.0, 0.0,
                "native mixed Magic payment consumes configured Aura once");
        close(beforeEP - owner.getUseItem().getOrDefault(
                        TensuraDataComponents.EP_DURABILITY.get(), 0.0),
                74.0 * magicMultiplier,
                "native mixed Magic payment consumes weapon EP once");
        int originalRemoveTime = spell.getRemoveTime();
        try {
            spell.setRemoveTime(-3);
            // 60 times the native unlearnt multiplier; the float literal matches the precision the
            // payer is expected to use. Funding Aura to half of that forces a refusal.
            double requiredAura = 60.0F * Magic.MAGIC_CONFIG.unlearntCostMultiplier;
            check(Double.isFinite(requiredAura) && requiredAura > 0.0,
                    "actual native unlearnt Aura requirement is positive");
            energy(owner, requiredAura / 2.0, 1_000.0);
            before = balance(owner);
            beforeEP = owner.getUseItem().getOrDefault(
                    TensuraDataComponents.EP_DURABILITY.get(), 0.0);
            check(EnergyHelper.isOutOfEnergy(owner, spell, 0),
                    "Magic preflight respects the native unlearnt Aura multiplier");
            equal(balance(owner), before,
                    "unlearnt Magic Aura refusal leaves both living balances unchanged");
            close(owner.getUseItem().getOrDefault(
                            TensuraDataComponents.EP_DURABILITY.get(), 0.0),
                    beforeEP, "unlearnt Magic Aura refusal leaves weapon EP unchanged");
        } finally {
            spell.setRemoveTime(originalRemoveTime);
        }
        change(previous, spell, "energy_aura.0", null);
        change(previous, spell, "energy_aura_multiplier.0", null);
        // Funds restored and the staff put away, so the unlearnt charge below comes from the
        // Magicule wallet rather than EP.
        energy(owner, 1_000_000.0, 1_000_000.0);
        owner.stopUsingItem();
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        int removeTime = spell.getRemoveTime();
        try {
            spell.setRemoveTime(-3);
            before = balance(owner);
            check(!EnergyHelper.isOutOfEnergy(owner, spell, 0, 0.5F),
                    "native unlearnt Magic payer can pay configured input");
            // Expected 37m times the unlearnt multiplier, with each factor applied exactly once.
            paid(owner, before, 0.0,
                    37.0 * magicMultiplier * Magic.MAGIC_CONFIG.unlearntCostMultiplier,
                    "native unlearnt Magic multiplier remains part of the custom payer");
        } finally {
            spell.setRemoveTime(removeTime);
        }
        before = balance(owner);
        // Direct-amount call of 0 Aura and 11 Magicule; the mode rule must not replace it, so only
        // the attribute applies: 11m.
        check(!magic.isOutOfEnergy(owner, spell, 0.0, 11.0),
                "native direct-amount Magic payer remains usable");
        paid(owner, before, 0.0, 11.0 * magicMultiplier,
                "mode rule never captures unsupported direct-amount payment");
        change(previous, spell, "energy_magicule.0", null);
        change(previous, spell, "energy_magicule_multiplier.0", null);
    }

    /**
     * A throwaway ServerPlayer with a random UUID is created and given creative abilities but not
     * added to the level here. With 11 Aura and 13 Magicule against the 800000 costs set in run,
     * the payment must pass, charge nothing and leave the last recorded payment observations as
     * the same objects; the finally discards the player.
     */
    private static void creative(MinecraftServer server, ManasSkillInstance slash) {
        ServerPlayer player = new ServerPlayer(
                server, server.overworld(),
                new GameProfile(UUID.randomUUID(), "EnergyCreativeSmoke"),
                ClientInformation.createDefault());
        try {
            GameType.CREATIVE.updatePlayerAbilities(player.getAbilities());
            initializeEnergy(player);
            energy(player, 11.0, 13.0);
            Balance before = balance(player);
            // Observations are compared by reference, so even an equal replacement object would
            // fail the check.
            var auraObservation = SkillEnergyHooks.observed(
                    slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.AURA);
            var magiculeObservation = SkillEnergyHooks.observed(
                    slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.MAGICULE);
            check(player.hasInfiniteMaterials(),
                    "actual ServerPlayer has native Creative infinite-materials ability");
            check(!EnergyHelper.isOutOfEnergy(player, slash, 0),
                    "native creative payer bypasses payment refusal");
            equal(balance(player), before, "Creative ability preserves Aura and Magicule balances");
            check(SkillEnergyHooks.observed(
                                    slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.AURA)
                            == auraObservation
                            && SkillEnergyHooks.observed(
                                    slash.getSkillId().toString(), 0, SkillEnergyHooks.Channel.MAGICULE)
                            == magiculeObservation,
                    "Creative bypass is never published as an actual payment observation");
        } finally {
            player.discard();
        }
    }

    /**
     * Checks that browsing spends nothing. It snapshots the owner's balance, the rule revision,
     * the overworld UUIDs and the current observation for every mode and channel of each given
     * instance, then builds both catalogs and calls every native cost and mode-name getter.
     * Afterwards all snapshots must match, with observations compared by reference identity.
     */
    private static void queries(
            MinecraftServer server, Zombie owner, ManasSkillInstance... instances
    ) {
        Balance before = balance(owner);
        long revision = FrameworkControl.rules().revision();
        Set<UUID> beforeEntities = entities(server);
        Map<Observed, SkillEnergyHooks.Observation> observations = new LinkedHashMap<>();
        for (ManasSkillInstance instance : instances) {
            for (int mode = 0; mode < instance.getModes(); mode++) {
                // Covers every channel constant, so an observation recorded on any channel by the
                // browsing is caught.
                for (var channel : SkillEnergyHooks.Channel.values()) {
                    Observed key = new Observed(instance.getSkillId().toString(), mode, channel);
                    observations.put(key,
                            SkillEnergyHooks.observed(key.id(), key.mode(), key.channel()));
                }
            }
        }
        Catalog.build(server);
        Catalog.buildClient(server.registryAccess());
        for (ManasSkillInstance instance : instances) {
            TensuraSkill skill = (TensuraSkill) instance.getSkill();
            for (int mode = 0; mode < instance.getModes(); mode++) {
                // Return values are ignored; only side effects are being tested.
                skill.getAuraCost(owner, instance, mode);
                skill.getMagiculeCost(owner, instance, mode);
                skill.getModeName(instance, mode);
            }
        }
        equal(balance(owner), before,
                "catalog and native getter queries never spend or refill energy");
        check(revision == FrameworkControl.rules().revision()
                        && beforeEntities.equals(entities(server)),
                "energy browsing changes neither rules nor world entities");
        check(observations.entrySet().stream().allMatch(entry ->
                        SkillEnergyHooks.observed(
                                entry.getKey().id(), entry.getKey().mode(), entry.getKey().channel())
                                == entry.getValue()),
                "energy queries cannot manufacture or replace payment observations");
    }

    /**
     * Read-only branch. Every energy field of the three skills must be non-editable, and a
     * privileged edit must be rejected. Rules written straight to the world's rules file must then
     * load but leave actual payments at native values, and the file is restored byte-for-byte
     * afterwards.
     */
    private static void unsupported(
            MinecraftServer server, Zombie owner, ManasSkillInstance slash,
            ManasSkillInstance flame, ManasSkillInstance predator
    ) throws Exception {
        for (ManasSkillInstance instance : List.of(slash, flame, predator)) {
            for (CatalogEntry.Field property : row(server, instance).fields()) {
                // Only the four energy key families are checked; every other catalog field is
                // skipped.
                if (!(property.key().startsWith("energy_aura.")
                        || property.key().startsWith("energy_magicule.")
                        || property.key().startsWith("energy_aura_multiplier.")
                        || property.key().startsWith("energy_magicule_multiplier."))) {
                    continue;
                }
                check(!property.editable(),
                        "overridden upstream energy entry is explicitly read-only: "
                                + instance.getSkillId() + " " + property.key());
            }
        }
        rejected(server, owner, slash, "energy_aura.0", 23.0, 2,
                "unsupported common payment rule");
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        energy(owner, 1_000_000.0, 1_000_000.0);
        // Native reference payments, taken with no rules; both must show a positive charge.
        Shot nativeSlash = cast(server, owner, slash, 0);
        Shot nativeFlame = cast(server, owner, flame, 1);
        check(nativeSlash.aura > 0.0,
                "optional upstream energy interceptor retains real Aura Slash payment");
        check(nativeFlame.magicule > 0.0,
                "optional upstream energy interceptor retains real Black Flame payment");

        // The rules file under the world's server config folder; its bytes are saved so the
        // finally can put it back exactly.
        Path file = server.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/tensura_framework_control/rules.json");
        byte[] originalFile = Files.readAllBytes(file);
        Rules priorRules = FrameworkControl.rules();
        try {
            // Large values (99,999 Aura with a ×100 multiplier, 99,991 Magicule) make any leak
            // into a payment obvious.
            Rules paused = priorRules
                    .change("skill:" + slash.getSkillId(), "energy_aura.0", 99_999.0)
                    .change("skill:" + slash.getSkillId(), "energy_aura_multiplier.0", 100.0)
                    .change("skill:" + flame.getSkillId(), "energy_magicule.1", 99_991.0);
            new RuleStore(file).write(paused);
            Balance before = balance(owner);
            FrameworkControl.reload();
            equal(balance(owner), before,
                    "loading paused disk energy rules never refills or consumes native energy");
            // The loaded rules must hold the disk values, showing they are kept even though the
            // dispatcher does not apply them.
            check(FrameworkControl.rules().get(
                            "skill:" + slash.getSkillId(), "energy_aura.0") == 99_999.0
                            && FrameworkControl.rules().get(
                    "skill:" + flame.getSkillId(), "energy_magicule.1") == 99_991.0,
                    "unsupported installed dispatcher retains configured energy values from disk");
            Shot pausedSlash = cast(server, owner, slash, 0);
            Shot pausedFlame = cast(server, owner, flame, 1);
            cost(pausedSlash, nativeSlash.aura, nativeSlash.magicule,
                    "paused disk Aura rule leaves native addon payment unchanged");
            cost(pausedFlame, nativeFlame.aura, nativeFlame.magicule,
                    "paused disk Magicule rule leaves native addon payment unchanged");
            check(!field(row(server, slash), "energy_aura.0").editable(),
                    "retained paused disk rule stays read-only");
        } finally {
            // Original bytes are written back and reloaded even if a check above failed, and the
            // restored entries must equal the prior rules.
            Files.write(file, originalFile);
            FrameworkControl.reload();
            check(FrameworkControl.rules().entries().equals(priorRules.entries()),
                    "paused fixture rules restore their original independent-world contents");
        }
    }

    /**
     * Performs one real press of the given mode and measures it. The mode's cooldown is cleared so
     * back-to-back casts each fire, and the first TensuraProjectile not present before the press
     * is taken; if none appears, the cast counts as failed. It returns the balance drops plus the
     * projectile's damage values and recorded costs.
     */
    private static Shot cast(
            MinecraftServer server, Zombie owner, ManasSkillInstance instance, int mode
    ) {
        Set<UUID> beforeEntities = entities(server);
        Balance before = balance(owner);
        instance.setCoolDown(0, mode);
        instance.onPressed(owner, 0, mode);
        TensuraProjectile projectile = entityList(server).stream()
                .filter(entity -> !beforeEntities.contains(entity.getUUID()))
                .filter(TensuraProjectile.class::isInstance)
                .map(TensuraProjectile.class::cast)
                .findFirst()
                .orElseThrow(() -> new AssertionError("Actual native cast did not create projectile: "
                        + instance.getSkillId()));
        Balance after = balance(owner);
        return new Shot(
                before.aura() - after.aura(), before.magicule() - after.magicule(),
                projectile.getDamage(), projectile.getSecondaryDamage(),
                projectile.getApCost(), projectile.getMpCost());
    }

    /**
     * Resolves the id in the skill registry, which must map the skill back to the same id;
     * otherwise this fails. The NoMagiculeCost tag is set on the fresh instance before native
     * storage learns it, and learning must report success.
     */
    private static ManasSkillInstance learned(Zombie owner, String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(key);
        if (skill == null || !key.equals(SkillAPI.getSkillRegistry().getId(skill))) {
            throw new AssertionError("Missing real registered energy fixture: " + id);
        }
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        check(SkillAPI.getSkillsFrom(owner).learnSkill(instance, Component.empty()),
                "native storage acquires energy fixture " + id);
        return instance;
    }

    /**
     * Raises the base of both maximum-energy attributes to 1,000,000 through the mixin accessor
     * and marks each dirty, then fills both wallets; a missing attribute fails the fixture.
     */
    private static void initializeEnergy(LivingEntity owner) {
        for (Holder<Attribute> holder : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
            AttributeInstance attribute = owner.getAttribute(holder);
            if (attribute == null) throw new AssertionError("Missing native energy attribute");
            var access = (FrameworkControlAttributeAccess) attribute;
            access.frameworkControl$base(1_000_000.0);
            access.frameworkControl$dirty();
        }
        energy(owner, 1_000_000.0, 1_000_000.0);
    }

    /**
     * Overwrites both wallets directly, not as a payment, and marks the storage dirty.
     */
    private static void energy(LivingEntity owner, double aura, double magicule) {
        var existence = TensuraStorages.getExistenceFrom(owner);
        existence.setAura(aura);
        existence.setMagicule(magicule);
        existence.markDirty();
    }

    /**
     * Immutable snapshot; record equality compares the doubles exactly, so equal() tolerates no
     * drift.
     */
    private static Balance balance(LivingEntity owner) {
        var existence = TensuraStorages.getExistenceFrom(owner);
        return new Balance(existence.getAura(), existence.getMagicule());
    }

    /**
     * Rebuilds the full server catalog on every call and matches the "skill:" plus skill id key;
     * an absent row throws NoSuchElementException.
     */
    private static CatalogEntry row(MinecraftServer server, ManasSkillInstance instance) {
        return Catalog.build(server).stream()
                .filter(row -> row.key().equals("skill:" + instance.getSkillId()))
                .findFirst()
                .orElseThrow();
    }

    private static CatalogEntry.Field field(CatalogEntry row, String name) {
        return row.fields().stream()
                .filter(field -> field.key().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Missing energy field "
                        + row.key() + " " + name));
    }

    /**
     * The forged edit uses the given permission level and the current revision. Only
     * IllegalArgumentException counts as rejection, after which rules must be equal and balances
     * unchanged; acceptance is an AssertionError, and any other exception propagates.
     */
    private static void rejected(
            MinecraftServer server, Zombie owner, ManasSkillInstance instance,
            String name, Double value, int permission, String label
    ) throws Exception {
        Rules previous = FrameworkControl.rules();
        Balance before = balance(owner);
        try {
            FrameworkControl.edit(permission, previous.revision(),
                    "skill:" + instance.getSkillId(), name, value, "energy-smoke-forged");
        } catch (IllegalArgumentException expected) {
            check(FrameworkControl.rules().equals(previous),
                    label + " rejected without changing rules");
            equal(balance(owner), before, label + " rejection leaves energy untouched");
            return;
        }
        throw new AssertionError(label + " was accepted");
    }

    /**
     * Records the pre-edit value only the first time a rule is touched, so repeated edits still
     * restore the original. Example: a rule absent at first is stored as null; setting it to 24
     * and then 0 later restores null.
     */
    private static void change(
            Map<Rule, Double> previous, ManasSkillInstance instance, String field, Double value
    ) throws Exception {
        Rule rule = new Rule("skill:" + instance.getSkillId(), field);
        if (!previous.containsKey(rule)) {
            previous.put(rule, FrameworkControl.rules().get(rule.entry(), rule.field()));
        }
        edit(rule, value);
    }

    /**
     * Permission level 2 against the current revision, so each edit is based on the latest rule
     * set.
     */
    private static void edit(Rule rule, Double value) throws Exception {
        FrameworkControl.edit(2, FrameworkControl.rules().revision(),
                rule.entry(), rule.field(), value, "native-energy-smoke");
    }

    /**
     * UUID set of all overworld entities, used for before-and-after comparisons.
     */
    private static Set<UUID> entities(MinecraftServer server) {
        Set<UUID> result = new HashSet<>();
        server.overworld().getAllEntities().forEach(entity -> result.add(entity.getUUID()));
        return result;
    }

    private static List<Entity> entityList(MinecraftServer server) {
        List<Entity> result = new ArrayList<>();
        server.overworld().getAllEntities().forEach(result::add);
        return result;
    }

    /**
     * Spent-amount check for a Shot, one channel at a time.
     */
    private static void cost(Shot shot, double aura, double magicule, String label) {
        close(shot.aura, aura, label + " Aura");
        close(shot.magicule, magicule, label + " Magicule");
    }

    /**
     * Positive expectations mean energy was spent: before minus after.
     */
    private static void paid(
            LivingEntity owner, Balance before, double aura, double magicule, String label
    ) {
        Balance after = balance(owner);
        close(before.aura() - after.aura(), aura, label + " Aura");
        close(before.magicule() - after.magicule(), magicule, label + " Magicule");
    }

    private static void equal(Balance actual, Balance expected, String label) {
        check(actual.equals(expected), label);
    }

    /**
     * Relative tolerance of 1e-8 × max(1, |expected|): expected 60 allows 6e-7, expected 0 allows
     * 1e-8, and NaN or infinity on either side fails.
     */
    private static void close(double actual, double expected, String label) {
        check(Double.isFinite(actual) && Double.isFinite(expected)
                && Math.abs(actual - expected) <= 1.0E-8 * Math.max(1.0, Math.abs(expected)),
                label + ": actual=" + actual + " expected=" + expected);
    }

    /**
     * Every passing check is logged with its label; a failure throws AssertionError and stops the
     * run at that point.
     */
    private static void check(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }

    /**
     * Key of the restore map; record equality makes a repeated edit of the same entry and field
     * hit the same key.
     */
    private record Rule(String entry, String field) {
    }

    /**
     * Key for one observation lookup: skill id, mode index and channel.
     */
    private record Observed(
            String id, int mode, SkillEnergyHooks.Channel channel
    ) {
    }

    private record Balance(double aura, double magicule) {
    }

    /**
     * aura and magicule are the drops in the owner's balances during the cast; the attributed
     * values are the costs stored on the projectile.
     */
    private record Shot(
            double aura, double magicule, float damage, float secondary,
            double attributedAura, double attributedMagicule
    ) {
    }
}
