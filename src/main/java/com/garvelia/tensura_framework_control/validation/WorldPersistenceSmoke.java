/*
 * Runs a two-launch server check that FrameworkControl rule effects on a saved zombie survive a
 * restart and reconcile when rules change. start guards the world, resets the shared static state
 * and loads any JSON fixture left by an earlier process; it must run before tick. tick is called
 * once per server tick and returns true when finished, with passed() giving the outcome. Without a
 * fixture, one tick applies a 200 EP bonus and a race override, spawns the zombie, records a
 * fixture and saves. With one, tick finds the restored zombie and steps through stages 0 to 3:
 * rule reload, raised bonus, then withdrawal.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.rule.RuleStore;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;

/// Verifies saved-world entity reconciliation across two server launches.
/// First launch writes its own rule store and resident entity; second launch proves
/// cross-process restoration, changed-rule deltas and removal.
public final class WorldPersistenceSmoke {
    /**
     * Fixture location inside the world folder; whether it exists decides between the first launch
     * and the restart path.
     */
    private static Path file;
    /**
     * Null on the first launch; on the restart, the checkpoint written by the earlier process,
     * used as the baseline for every later comparison.
     */
    private static Fixture previous;
    private static Zombie mob;
    /**
     * Counts tick calls since the last stage change and is reset to 0 at each transition, so the
     * 1200 limit applies per stage.
     */
    private static int ticks;
    private static int stage;
    private static boolean passed;
    /**
     * Snapshot serialized through RuleStore.JSON. process is the writing JVM's pid, so a fixture
     * from the current process is rejected. The race fields are boxed: when raceBaseline is null,
     * every race check on the restart path is skipped.
     */
    private record Fixture(
        String uuid,
        int x,
        int y,
        int z,
        double aura,
        double magicule,
        long process,
        Double raceBaseline,
        Double raceOverride
    ) {}

    private WorldPersistenceSmoke() {}

    public static void start(MinecraftServer server) {
        if (!server.isDedicatedServer() || !server.getLocalIp().equals("127.0.0.1")
                || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString()
                    .equals("framework-control-world-persistence")) {
            throw new IllegalStateException("World smoke requires its own loopback-only disposable world");
        }
        file = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/tensura_framework_control/world-smoke.json");
        // Resets all statics so a repeated start in the same JVM does not inherit an earlier stage
        // or mob.
        stage = 0; ticks= 0; passed= false; mob= null; previous= null;
        try {
            if (Files.exists(file)) {
                previous = RuleStore.JSON.fromJson(Files.readString(file), Fixture.class);
                if (previous == null || previous.process() == ProcessHandle.current().pid()) {
                    throw new IllegalStateException("Invalid restart fixture");
                }
                // An arithmetic shift by 4 turns block coordinates into chunk coordinates,
                // flooring negatives (x = -20 gives chunk -2). Forcing and loading that chunk lets
                // the saved zombie be found by stage 0.
                server.overworld().setChunkForced(previous.x() >> 4, previous.z() >> 4, true);
                server.overworld().getChunk(previous.x() >> 4, previous.z() >> 4);
            } else if (!FrameworkControl.rules().entries().isEmpty()) {
                throw new IllegalStateException("First world smoke requires empty rules");
            }
            server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        } catch (Exception failure) {
            throw new IllegalStateException("Could not prepare world smoke", failure);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_READY restart={}", previous!= null);
    }

    public static boolean tick(MinecraftServer server) {
        try {
            // Stages that keep returning false, such as waiting for the entity to load, end here;
            // the exception is caught below and reported as a failure.
            if (++ticks > 1200) {
                throw new IllegalStateException("Persistent world verification timed out at stage " + stage);
            }
            if (previous== null) {
                // The bonus rule is set before the zombie exists, so the check after
                // addFreshEntity shows it was applied during native initialization.
                change(200.0D);
                BlockPos pos = server.overworld().getSharedSpawnPos();
                server.overworld().setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, true);
                mob = EntityType.ZOMBIE.create(server.overworld());
                if (mob == null) throw new AssertionError("Could not create validation zombie");
                mob.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
                mob.setNoAi(true); mob.setInvulnerable(true); mob.setPersistenceRequired();
                check(server.overworld().addFreshEntity(mob), "entity added through native world lifecycle");
                check(ledger() == 200.0D, "native initialization receives EP bonus before its first tick");
                ManasRace human = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:human"));
                if (human== null || !RaceAPI.getRaceFrom(mob).setRace(human, false)) {
                    throw new AssertionError("Native race checkpoint fixture failed");
                }
                ManasRace.AttributeTemplate template = human.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE);
                // Example: a template amount of 1.0 gives a baseline of 41.0 and an override of
                // 51.0. The baseline is kept above the template so a later withdrawal must restore
                // this entity's own value rather than the race default.
                double baseline = template.amount() + 40.0D, override= baseline+ 10.0D;
                AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
                // The template modifier is removed first because an attribute instance rejects a
                // permanent modifier whose id is already present.
                attack.removeModifier(template.id());
                attack.addPermanentModifier(new AttributeModifier(template.id(), baseline, template.operation()));
                changeRace(override);
                EntityOverrides.refreshRace(mob);
                check(raceAmount() == override
                        && !((FrameworkControlEntityState) mob).frameworkControl$raceOverrides().isEmpty(),
                    "world checkpoint records higher per-entity native race baseline under override");
                // aura and magicule are recorded with the 200 bonus already included, so later
                // expectations are offsets from these numbers.
                previous= new Fixture(
                    mob.getUUID().toString(),
                    pos.getX(), pos.getY(), pos.getZ(),
                    aura(), magicule(),
                    ProcessHandle.current().pid(),
                    baseline, override);
                // The fixture is written before the save so both are on disk when this launch
                // reports success by returning true.
                Files.writeString(file, RuleStore.JSON.toJson(previous));
                server.saveEverything(false, true, true);
                passed = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_CHECKPOINT pid={} uuid={} aura={} magicule={}",
                    previous.process(), previous.uuid(), previous.aura(), previous.magicule());
                return true;
            }
            if (stage== 0) {
                // Returns null until the forced chunk's entities are loaded; returning false
                // retries on the next tick.
                Entity loaded = server.overworld().getEntity(UUID.fromString(previous.uuid()));
                if (loaded== null) {
                    return false;
                }
                if (!(loaded instanceof Zombie zombie)) throw new AssertionError("Wrong restored entity type");
                mob = zombie;
                check(ledger() == 200.0D && same(aura(), previous.aura()) && same(magicule(), previous.magicule()),
                    "actual entity chunk and EP ledger survive a different JVM");
                if (previous.raceBaseline() != null) {
                    check(raceAmount() == previous.raceOverride()
                            && !((FrameworkControlEntityState) mob).frameworkControl$raceOverrides().isEmpty(),
                        "actual entity race baseline ledger survives a different JVM");
                }
                // Reloads with the rules unchanged. Stage 1 waits 25 ticks, then expects identical
                // bases, showing a reload does not apply the bonus again.
                FrameworkControl.reload();
                stage= 1; ticks= 0; return false;
            }
            if (stage== 1 && ticks>= 25) {
                check(same(aura(), previous.aura()) && same(magicule(), previous.magicule()),
                    "world reload never duplicates existing EP");
                if (previous.raceBaseline() != null) {
                    check(raceAmount() == previous.raceOverride(),
                        "world rule reload preserves the applied race override and native baseline");
                }
                change(300.0D); stage= 2; ticks= 0; return false;
            }
            if (stage== 2 && ticks>= 25) {
                // Raising the rule from 200 to 300 must move the ledger to 300 and each base by
                // +50 from the checkpoint, not by the full new value.
                check(ledger() == 300.0D && same(aura(), previous.aura() + 50.0D)
                    && same(magicule(), previous.magicule() + 50.0D), "living world entity receives only a changed rule's delta");
                // A null value removes the rule. Stage 3 then expects ledger 0 and each base 100
                // below the checkpoint, undoing the +100 per pool that the 300 bonus had added.
                change(null);
                if (previous.raceBaseline() != null) changeRace(null);
                stage= 3; ticks= 0; return false;
            }
            if (stage == 3 && ticks >= 25) {
                check(ledger() == 0.0D
                    && same(aura(), previous.aura() - 100.0D)
                    && same(magicule(), previous.magicule() - 100.0D),
                    "world entity reset restores native energy bases");
                if (previous.raceBaseline() != null) {
                    check(raceAmount() == previous.raceBaseline()
                        && ((FrameworkControlEntityState) mob).frameworkControl$raceOverrides().isEmpty(),
                        "restart then withdrawal restores higher native race baseline and clears its ledger");
                }
                // Cleanup discards the zombie, releases the chunk and deletes the fixture before
                // saving, so the next launch in this world starts as a first launch.
                mob.discard();
                server.overworld().setChunkForced(previous.x() >> 4, previous.z() >> 4, false);
                Files.delete(file);
                server.saveEverything(false, true, true);
                passed = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_PASS pid={} previousPid={}",
                    ProcessHandle.current().pid(), previous.process());
                return true;
            }
        } catch (Throwable failure) {
            // Catches every failure, including AssertionError from check and the timeout. It logs
            // the failure and returns true with passed false, so the run ends instead of retrying.
            passed = false; FrameworkControl.LOG.error("FRAMEWORK_CONTROL_WORLD_FAILED", failure); return true;
        }
        return false;
    }

    /**
     * Reads base values rather than totals, so only the base changes made through the EP ledger
     * are compared.
     */
    private static double aura() { return mob.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue(); }
    private static double magicule() { return mob.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(); }
    private static double ledger() {
        return ((FrameworkControlEntityState) mob).frameworkControl$getAppliedEP();
    }
    private static double raceAmount() {
        // getModifier yields null when no modifier has this id, so .amount() then throws; tick
        // reports that as a failure.
        return mob.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(TensuraRace.DEFAULT_RACE_ID).amount();
    }

    /**
     * Compares within 1e-6 so that floating-point rounding in the base arithmetic does not fail a
     * check.
     */
    private static boolean same(double left, double right) { return Math.abs(left - right) < 1.0E-6D; }

    private static void change(Double value) throws Exception {
        // Passes the current revision so each edit applies on top of the latest rule state; a null
        // value removes the zombie's ep_bonus entry.
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), "mob:minecraft:zombie",
            "ep_bonus", value, "world-persistence-smoke");
    }

    private static void changeRace(Double value) throws Exception {
        // Builds the field name from the attack-damage registry key, giving a name of the form
        // attribute.minecraft:attack_damage.
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), "race:tensura:human",
            "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(Attributes.ATTACK_DAMAGE.value()),
            value, "world-persistence-smoke");
    }

    public static boolean passed() { return passed; }

    /**
     * Logs each passed label so the log traces progress; a failed condition throws, and tick
     * catches and reports it.
     */
    private static void check(boolean condition, String label) {
        if (!condition) throw new AssertionError(label);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_WORLD_CHECK_PASS {}", label);
    }
}
