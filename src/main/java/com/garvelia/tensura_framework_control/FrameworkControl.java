/*
 * Server-side controller for the rule set. init registers lifecycle, skill, command, player and
 * tick listeners, and its SERVER_STARTED hook calls start. start loads the world's rules.json
 * through templates and store, validates it and publishes it into the volatile active field. The
 * edit, reset and reload methods each build a candidate Rules, check it with ensurePublishable,
 * write it to the store, swap it into active and broadcast snapshots to the online players.
 * rules() returns active while a server is set and clientRules otherwise. The stop hook clears the
 * shared state, and system properties turn on smoke runs that halt the server and exit with a pass
 * or fail code.
 */
package com.garvelia.tensura_framework_control;

import com.mojang.logging.LogUtils;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;
import com.garvelia.tensura_framework_control.framework.RaceRespawnQueue;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.SnapshotChunks;
import com.garvelia.tensura_framework_control.rule.MobSkillEdits;
import com.garvelia.tensura_framework_control.rule.MobSkillValidator;
import com.garvelia.tensura_framework_control.rule.RaceSkillEdits;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RaceSkillValidator;
import com.garvelia.tensura_framework_control.rule.RuleMath;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.RuleTemplates;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ConcurrentServerSmoke;
import com.garvelia.tensura_framework_control.validation.LinkServerSmoke;
import com.garvelia.tensura_framework_control.validation.RuntimeSmoke;
import com.garvelia.tensura_framework_control.validation.WorldPersistenceSmoke;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class FrameworkControl {
    public static final String ID = "tensura_framework_control";
    public static final Logger LOG = LogUtils.getLogger();
    /**
     * Set by start and nulled by the stop hook. rules() and broadcast test it to tell whether a
     * server is running.
     */
    private static MinecraftServer server;
    /**
     * Points at the current world's rules.json from start onward. Edit, reload and export
     * dereference it without a null check, so they only work after start.
     */
    private static RuleStore store;
    private static RuleTemplates templates;
    /**
     * Both fields are replaced by assignment, never mutated here. volatile lets a reader on
     * another thread see the latest assigned Rules.
     */
    private static volatile Rules active = Rules.empty(), clientRules = Rules.empty();
    /**
     * Read by the exit thread in the stop hook to choose the process exit code.
     */
    private static boolean smokePassed;
    /**
     * Countdown of server ticks before a smoke run halts the server; 0 means no pending halt.
     */
    private static int smokeStopTicks;
    /**
     * Keys already warned about; the stop hook clears it, so each key warns once per server run.
     */
    private static final Set<String> WARNED = new HashSet<>();

    private FrameworkControl() {}

    public static MinecraftServer server() { return server; }

    /**
     * With a server running this gives the rules it published. With none (server null) it gives
     * whatever clientRules last received, starting as Rules.empty().
     */
    public static Rules rules() { return server == null ? clientRules : active; }

    /**
     * A null argument is ignored, so clientRules is never null.
     */
    public static void clientRules(Rules rules) { if (rules != null) clientRules = rules; }

    /**
     * Only the first failure for a given key is logged; later failures with the same key are
     * dropped until the next stop.
     */
    public static void warnOnce(String key, Exception failure) {
        if (WARNED.add(key))
            LOG.warn("FrameworkControl could not read/apply {}: {}", key, failure.toString());
    }

    /**
     * Must run before the server starts, because start reads templates. A failure to read or
     * create the global defaults is only logged, and world rules still load from the world store.
     */
    public static void init() {
        templates = new RuleTemplates(Platform.getConfigFolder());
        try { templates.ensureGlobal(); }
        catch (IOException failure) {
            LOG.error("Could not read/create global defaults at {}; existing world rules remain independent",
                    templates.globalStore().path(), failure);
        }
        RaceRespawnQueue.init();
        LifecycleEvent.SERVER_STARTED.register(FrameworkControl::start);
        // Resets every static and hook registry so a later start in the same process begins from
        // empty rules and a fresh warning set.
        LifecycleEvent.SERVER_STOPPED.register(ignored -> {
            EntityOverrides.stop();
            MobSkillHooks.stop();
            Catalog.clear();
            FrameworkHooks.clear();
            SkillEnergyHooks.clear();
            server = null;
            active = Rules.empty();
            clientRules = Rules.empty();
            WARNED.clear();
            FrameworkControlNetwork.clear();
            if (Boolean.getBoolean("tensura_framework_control.smoke.stop")) {
                LOG.info("FRAMEWORK_CONTROL_SERVER_STOPPED passed={} pid={}", smokePassed, ProcessHandle.current().pid());
                // Daemon thread so it cannot keep the JVM alive by itself. After a 2,000 ms sleep
                // it exits with 0 if smokePassed is true, otherwise 1.
                Thread.ofPlatform().daemon().name("framework-control-smoke-exit").start(() -> {
                    try { Thread.sleep(2_000L); } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    System.exit(smokePassed ? 0 : 1);
                });
            }
        });
        // Runs only on the logical server. Looks up the rule key "skill:" plus the skill id, so
        // skill id x reads "skill:x" / mastery_multiplier, with 1 when no rule exists. RuleMath
        // then rescales the proposed mastery from the current mastery.
        SkillEvents.SKILL_MASTERY.register((instance, entity, proposed) -> {
            if (!entity.level().isClientSide) {
                ProgressHooks.track(instance);
                double multiplier = rules().value("skill:" + instance.getSkillId(), "mastery_multiplier", 1D);
                proposed.set(RuleMath.scaledIncrement(instance.getMastery(), proposed.get(), multiplier));
            }
            return EventResult.pass();
        });
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, mode, previous, proposed) -> {
            if (!entity.level().isClientSide) {
                // Acquisition means there was no earlier progress (previous ≤ 0) and mastery is
                // still negative. In that case the baseline is the mastery itself; otherwise it is
                // the value stored in the skill tag under the mode's id.
                boolean acquiring = previous <= 0D && instance.getMastery() < 0D;
                double old = acquiring ? instance.getMastery()
                        : instance.getOrCreateTag().getDouble(((TensuraSkill) instance.getSkill()).getModeId(instance, mode));
                double scaled = RuleMath.scaledIncrement(old, proposed.get(),
                        rules().value("skill:" + instance.getSkillId(), "learning_multiplier", 1D));
                // Excess learning progress is added only while acquiring, after scaling, so the
                // multiplier is not applied to it.
                if (acquiring) scaled += LearningProgress.excess(instance);
                proposed.set(scaled);
            }
            return EventResult.pass();
        });
        // The bare command sends the caller a panel snapshot and fails for non-player sources via
        // getPlayerOrException. reload, export and save-defaults each require permission level 2.
        CommandRegistrationEvent.EVENT.register((dispatcher, access, selection) -> dispatcher.register(Commands.literal("tensuracontrol")
                .executes(context -> { FrameworkControlNetwork.snapshot(context.getSource().getPlayerOrException(), true); return 1; })
                .then(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
                    // Any exception from reload, including validation errors, is reported to the
                    // sender as the failure message, and the command returns 0.
                    try { reload();
                        context.getSource().sendSuccess(() -> Component.translatable("tensura_framework_control.reloaded"), true);
                        return 1; }
                    catch (Exception failure) { context.getSource().sendFailure(Component.literal(failure.getMessage())); return 0; }
                }))
                .then(Commands.literal("export").requires(source -> source.hasPermission(2)).executes(context -> {
                    // Writes catalog.json in the same directory as the world's rules.json.
                    try { Path file = store.path().resolveSibling("catalog.json");
                        Files.writeString(file, RuleStore.JSON.toJson(Catalog.build(server)));
                        context.getSource().sendSuccess(() -> Component.literal(file.toString()), false);
                        return 1; }
                    catch (IOException failure) { context.getSource().sendFailure(Component.literal(failure.getMessage())); return 0; }
                }))
                .then(Commands.literal("save-defaults").requires(source -> source.hasPermission(2)).executes(context -> {
                    try { saveDefaults();
                        context.getSource().sendSuccess(() -> Component.translatable("tensura_framework_control.defaults_saved",
                                templates.globalStore().path().toString()), true);
                        return 1; }
                    catch (IOException failure) { context.getSource().sendFailure(Component.literal(failure.getMessage())); return 0; }
                }))));
        // Smoke hooks see the joining player first, then the player gets a snapshot of the current
        // rules.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke"))
                ConcurrentServerSmoke.joined(player);
            if (Boolean.getBoolean("tensura_framework_control.link.smoke"))
                LinkServerSmoke.joined(player);
            FrameworkControlNetwork.snapshot(player, false);
        });
        // Drops the network layer's per-player state so it does not outlive the connection.
        PlayerEvent.PLAYER_QUIT.register(player -> FrameworkControlNetwork.forget(player.getUUID()));
        TickEvent.SERVER_POST.register(running -> {
            // The pre-decrement means a countdown of 40 halts the server on the 40th tick after it
            // was set; 0 never triggers.
            if (smokeStopTicks > 0 && --smokeStopTicks == 0) running.halt(false);
            // Each enabled smoke test is polled every tick; when its tick returns true, its result
            // is recorded and the server is halted.
            if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke")
                    && ConcurrentServerSmoke.tick(running)) {
                smokePassed = ConcurrentServerSmoke.passed();
                running.halt(false);
            }
            if (Boolean.getBoolean("tensura_framework_control.world.smoke")
                    && WorldPersistenceSmoke.tick(running)) {
                smokePassed = WorldPersistenceSmoke.passed();
                running.halt(false);
            }
            if (Boolean.getBoolean("tensura_framework_control.link.smoke")
                    && LinkServerSmoke.tick(running)) {
                smokePassed = LinkServerSmoke.passed();
                running.halt(false);
            }
        });
    }

    /**
     * Runs on server start. It always resets active, so a load failure leaves empty rules, never
     * the previous world's.
     */
    private static void start(MinecraftServer running) {
        server = running;
        active = Rules.empty();
        smokeStopTicks = 0;
        store = new RuleStore(server.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/tensura_framework_control/rules.json"));
        // Built before the rules load and used here only for the entry count in the log.
        List<CatalogEntry> catalog = Catalog.build(server);
        try {
            // Order matters: legacy import and template seeding may create or fill the store, read
            // then loads it, and ensurePublishable rejects it before it becomes active. Any
            // exception leaves active empty, and the server keeps running.
            if (LegacyIdentity.importRules(server.getWorldPath(LevelResource.ROOT), store, FrameworkControl::ensurePublishable))
                LOG.info("Imported previous prototype rules into {}; original file retained", store.path());
            templates.seedWorld(store, FrameworkControl::ensurePublishable);
            Rules loaded = store.read();
            ensurePublishable(loaded);
            // Writes the loaded rules only when no file exists yet, so an existing file is not
            // rewritten at startup.
            if (!java.nio.file.Files.exists(store.path())) store.write(loaded);
            active = loaded;
        } catch (Exception failure) {
            LOG.error("FrameworkControl rules were not applied; fix {} then reload", store.path(), failure);
        }
        LOG.info("Tensura Framework Control ready: {} catalog entries, rule revision {}, world {}",
                catalog.size(), active.revision(), store.path());
        EntityOverrides.start(server);
        MobSkillHooks.start(server);
        if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke"))
            ConcurrentServerSmoke.start(server, store);
        if (Boolean.getBoolean("tensura_framework_control.world.smoke"))
            WorldPersistenceSmoke.start(server);
        if (Boolean.getBoolean("tensura_framework_control.link.smoke"))
            LinkServerSmoke.start(server, store);
        if (Boolean.getBoolean("tensura_framework_control.smoke")) {
            LOG.info("FRAMEWORK_CONTROL_SMOKE_STARTED pid={}", ProcessHandle.current().pid());
            // smokeStopTicks is set in finally, so the halt is scheduled whether the runtime smoke
            // passed or threw.
            try { RuntimeSmoke.run(server); smokePassed = true; }
            catch (Throwable failure) { LOG.error("FRAMEWORK_CONTROL_SMOKE_FAILED", failure); }
            finally { if (Boolean.getBoolean("tensura_framework_control.smoke.stop")) smokeStopTicks = 40; }
        }
    }

    /**
     * RuleMath.mayEdit combines the permission level with the caller's revision and the active
     * revision. The error key names permission when the level is below 2 and revision otherwise.
     */
    public static void edit(int permission, long revision, String entry, String property, Double value, String actor) throws IOException {
        if (!RuleMath.mayEdit(permission, revision, active.revision()))
            throw new IllegalArgumentException(permission < 2 ? "tensura_framework_control.error.permission"
                    : "tensura_framework_control.error.revision");
        List<CatalogEntry> catalog = Catalog.build(server);
        CatalogEntry selected = catalog.stream().filter(row -> row.key().equals(entry)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown catalog entry: " + entry));
        // Both the entry and the field must exist in the current catalog, and the field validates
        // the value before any rule is built.
        selected.fields().stream().filter(field -> field.key().equals(property)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown field: " + property)).validate(value);
        Rules next = active.change(entry, property, value);
        Catalog.validate(next, catalog, true);
        RaceSkillValidator.validate(next, true);
        ensurePublishable(next);
        // The store is written before active is swapped, so a failed write throws and leaves the
        // in-memory rules unchanged.
        store.write(next);
        // Runs before the new rules take effect.
        ProgressHooks.preserveRewards(server);
        active = next;
        LOG.info("FrameworkControl rule edit at {} by {}: {} {} -> {} (revision {})", Instant.now(), actor, entry, property, value, next.revision());
        broadcast();
    }

    public static void editRaceSkill(int permission, long revision, String entry, String kind, String operation, String skill, String actor) throws IOException {
        RaceSkillEdits.access(permission, revision, active);
        CatalogEntry selected = Catalog.build(server).stream()
                .filter(row -> row.key().equals(entry) && row.kind().equals("race")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown race catalog entry"));
        CatalogEntry.RaceSkillOptions options = selected.raceSkillOptions();
        // Removal is allowed only when the catalog row reports support for it. Any kind other than
        // "intrinsic" uses the learnable flag, and a row without options allows no removal.
        boolean removal = options != null && ("intrinsic".equals(kind)
                ? options.intrinsicRemovalSupported() : options.learnableRemovalSupported());
        Rules next = RaceSkillEdits.change(active, permission, revision, entry, kind, operation, skill,
                RaceSkillValidator::registeredRace, RaceSkillValidator::registeredSkill,
                RaceSkillValidator::learnableSkill, removal);
        publishRaceSkillPolicy(next, entry, actor);
    }

    /**
     * RaceSkillEdits.reset does the access and race checks; the result is published like any other
     * race-skill edit.
     */
    public static void resetRaceSkills(int permission, long revision, String entry, String actor) throws IOException {
        Rules next = RaceSkillEdits.reset(active, permission, revision, entry, RaceSkillValidator::registeredRace);
        publishRaceSkillPolicy(next, entry, actor);
    }

    public static void updateRaceSkillPolicy(int permission, long revision, String entry,
            RaceSkillPolicy policy, String actor) throws IOException {
        RaceSkillEdits.access(permission, revision, active);
        // Called only for its side effect; the return value is not used.
        RaceSkillPolicy.raceKey(entry);
        // The registry ID is the key with its first five characters removed.
        if (!RaceSkillValidator.registeredRace(entry.substring(5)))
            throw new IllegalArgumentException("Unknown race registry ID");
        // A null policy means reset to native behaviour, which goes through resetRaceSkills with
        // the same permission and revision.
        if (policy == null) {
            resetRaceSkills(permission, revision, entry, actor);
            return;
        }
        // Validates the policy by itself inside a throwaway Rules that holds only this entry.
        RaceSkillValidator.validate(new Rules(3,
                revision, Map.of(), Map.of(entry, policy)), false);
        CatalogEntry selected = Catalog.build(server).stream()
                .filter(row -> row.key().equals(entry)).findFirst().orElseThrow();
        CatalogEntry.RaceSkillOptions options = selected.raceSkillOptions();
        // && binds tighter than ||, so the policy is rejected if it removes intrinsic skills
        // without intrinsic support, or learnable skills without learnable support.
        if (!policy.intrinsicRemove().isEmpty() && (options == null || !options.intrinsicRemovalSupported())
                || !policy.learnableRemove().isEmpty() && (options == null || !options.learnableRemovalSupported()))
            throw new IllegalArgumentException("Native skill removal is unsupported");
        publishRaceSkillPolicy(active.changeRaceSkills(entry, policy), entry, actor);
    }

    /**
     * Same publish order as edit: validate, write, swap, log, broadcast. Unlike edit and reload,
     * it does not call ProgressHooks.preserveRewards.
     */
    private static void publishRaceSkillPolicy(Rules next, String entry, String actor) throws IOException {
        ensurePublishable(next);
        store.write(next);
        active = next;
        LOG.info("FrameworkControl future race skills edited at {} by {}: {} -> {} (revision {})",
                Instant.now(), actor, entry, next.raceSkillPolicy(entry), next.revision());
        broadcast();
    }

    public static void editMobSkill(int permission, long revision, String entry, String kind,
            String operation, String skill, String actor) throws IOException {
        MobSkillEdits.access(permission, revision, active);
        CatalogEntry selected = Catalog.build(server).stream()
                .filter(row -> row.key().equals(entry) && row.kind().equals("mob")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown mob catalog entry"));
        CatalogEntry.RaceSkillOptions options = selected.raceSkillOptions();
        boolean removal = options != null && ("intrinsic".equals(kind)
                ? options.intrinsicRemovalSupported() : options.learnableRemovalSupported());
        Rules next = MobSkillEdits.change(active, permission, revision, entry, kind, operation, skill,
                MobSkillValidator::registeredMob, MobSkillValidator::registeredSkill,
                MobSkillValidator::learnableSkill, removal);
        publishMobSkillPolicy(next, entry, actor);
    }

    public static void resetMobSkills(int permission, long revision, String entry, String actor)
            throws IOException {
        Rules next = MobSkillEdits.reset(active, permission, revision, entry,
                MobSkillValidator::registeredMob);
        publishMobSkillPolicy(next, entry, actor);
    }

    public static void updateMobSkillPolicy(int permission, long revision, String entry,
            RaceSkillPolicy policy, String actor) throws IOException {
        MobSkillEdits.access(permission, revision, active);
        // A key without the "mob:" prefix is checked as an empty ID.
        if (!MobSkillValidator.registeredMob(entry.startsWith("mob:") ? entry.substring(4) : ""))
            throw new IllegalArgumentException("Unknown mob registry ID");
        Rules next = active.changeMobSkills(entry, policy);
        // Only the changed entry's policy is validated; a null or empty policy is validated as no
        // policy at all.
        MobSkillValidator.validate(new Rules(3, next.revision(),
                Map.of(), Map.of(), policy == null || policy.isEmpty()
                ? Map.of() : Map.of(entry, policy)), false);
        publishMobSkillPolicy(next, entry, actor);
    }

    private static void publishMobSkillPolicy(Rules next, String entry, String actor) throws IOException {
        ensurePublishable(next);
        store.write(next);
        active = next;
        LOG.info("FrameworkControl future mob skills edited at {} by {}: {} -> {} (revision {})",
                Instant.now(), actor, entry, next.mobSkillPolicy(entry), next.revision());
        broadcast();
    }

    /**
     * Writes the world's current entries and skill policies as global defaults with revision 0.
     */
    public static void saveDefaults() throws IOException {
        templates.globalStore().write(new Rules(3, 0L,
                active.entries(), active.raceSkills(), active.mobSkills()));
    }

    // Validates the rules and round-trips the client snapshot so that unsendable rules are rejected before use.
    private static void ensurePublishable(Rules candidate) {
        // Builds the catalog from the candidate rather than the active rules, so entries that
        // depend on rules reflect the change. Encode, decode and split each throw on failure;
        // their results are discarded.
        List<CatalogEntry> catalog = Catalog.buildWithRules(server, candidate);
        Catalog.validate(candidate, catalog, true);
        RaceSkillValidator.validate(candidate, catalog, true);
        String document = PanelSnapshot.encode(new PanelSnapshot(candidate, true, catalog));
        PanelSnapshot.decode(document);
        SnapshotChunks.split(document);
    }

    /**
     * Takes the file's contents but never reuses a revision. For example, active 7 and file 5 give
     * revision 8. incrementExact throws instead of wrapping at Long.MAX_VALUE.
     */
    public static void reload() throws IOException {
        templates.seedWorld(store, FrameworkControl::ensurePublishable);
        Rules loaded = store.read();
        Catalog.validate(loaded, Catalog.build(server), true);
        RaceSkillValidator.validate(loaded, true);
        Rules next = new Rules(3,
                Math.incrementExact(Math.max(active.revision(), loaded.revision())), loaded.entries(),
                loaded.raceSkills(), loaded.mobSkills());
        ensurePublishable(next);
        store.write(next);
        ProgressHooks.preserveRewards(server);
        active = next;
        broadcast();
    }

    /**
     * Does nothing without a server. A failure for one player is logged, and the loop continues
     * with the rest.
     */
    private static void broadcast() {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            try { FrameworkControlNetwork.snapshot(player, false); }
            catch (RuntimeException failure) {
                LOG.warn("Could not synchronize rules to {}", player.getUUID(), failure);
            }
    }
}
