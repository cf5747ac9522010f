/*
 * Runs a single-client server-side check of the rule panel link, moving through numbered stages as
 * the client's edits succeed or are refused. start guards the world and resets state, and joined
 * runs the combat and race fixtures and then signals readiness. rejected and edited each verify
 * the active rules, the saved file and the revision before advancing the stage. tick handles the
 * timed steps: promoting the client to permission level 2 after the forged payload is refused,
 * checking the respawn between the race edits, and closing the run. Revisions are counted from
 * initialRevision, which rises by one per accepted edit up to initialRevision+8 after the final
 * monster reset.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RuleStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;

public final class LinkServerSmoke {
    /**
     * Null until start runs; tick returns false while it is null.
     */
    private static RuleStore store;
    /**
     * UUID of the first player to join after start; only that player is followed, and rejected and
     * edited ignore everyone else.
     */
    private static UUID playerId;
    /**
     * Position in the script: 0 expects a permission refusal, and 1 to 10 expect the refusal or
     * edits handled in rejected and edited. At 6 the run waits in tick for the respawn check, and
     * 11 is the closing wait after the pass.
     */
    private static int stage;
    /**
     * Countdown decremented once per tick while it is positive; reaching zero promotes the player
     * at stage 1 or ends the run at stage 11.
     */
    private static int waitTicks;
    private static long started;
    /**
     * Revision that later checks count from; it is set at start and set again after the fixtures
     * in joined.
     */
    private static long initialRevision;
    private static boolean done;
    private static boolean passed;

    private LinkServerSmoke() {}

    public static void start(MinecraftServer server, RuleStore target) {
        String world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath()
                .normalize().getFileName().toString();
        if (!world.startsWith("framework-control-") || !server.isDedicatedServer()
                || !server.getLocalIp().equals("127.0.0.1") || !FrameworkControl.rules().entries().isEmpty()
                || !FrameworkControl.rules().raceSkills().isEmpty() || !FrameworkControl.rules().mobSkills().isEmpty()) {
            throw new IllegalStateException(
                    "Link smoke requires an empty, loopback-only disposable development world");
        }
        store = target;
        playerId = null;
        stage = 0;
        waitTicks = 0;
        passed = false;
        done = false;
        server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        started = System.nanoTime();
        initialRevision = FrameworkControl.rules().revision();
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_SERVER_READY port={} revision={}",
                server.getPort(), initialRevision);
    }

    /**
     * Acts only on the first player. playerId is set and operator status removed before the try
     * block, so even if the fixtures fail, this player stays the tracked one and starts without
     * level 2.
     */
    public static void joined(ServerPlayer player) {
        if (store == null || playerId != null) {
            return;
        }
        playerId = player.getUUID();
        player.server.getPlayerList().deop(player.getGameProfile());
        try {
            NativeCombatSmoke.run(player);
            RaceSkillSmoke.preparePlayer(player);
            // The fixtures must leave all three rule maps empty and the saved file equal to the
            // active rules before any network step is taken.
            check(FrameworkControl.rules().entries().isEmpty()
                            && FrameworkControl.rules().raceSkills().isEmpty()
                            && FrameworkControl.rules().mobSkills().isEmpty()
                            && store.read().equals(FrameworkControl.rules()),
                    "native combat fixtures restore world rules before networking tests");
            // The revision is read again after the fixtures, so every later expected revision is
            // relative to the revision the client receives in the ready message.
            initialRevision = FrameworkControl.rules().revision();
            JsonObject ready = new JsonObject();
            ready.addProperty("protocol", ProtocolJson.VERSION);
            ready.addProperty("link", "ready");
            ready.addProperty("revision", initialRevision);
            FrameworkControlNetwork.validationMessage(player, ready.toString());
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_FIXTURES_READY revision={}",
                    initialRevision);
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    public static void rejected(ServerPlayer player, String reason) {
        if (!player.getUUID().equals(playerId) || done) {
            return;
        }
        try {
            // Busy refusals are allowed at any stage and only require the saved file to be
            // unchanged; they never advance the stage.
            if ("tensura_framework_control.error.busy".equals(reason)) {
                check(store.read().equals(FrameworkControl.rules()),
                        "busy reply leaves persisted rules intact");
            } else if (stage == 0 && "tensura_framework_control.error.permission".equals(reason)) {
                check(!player.hasPermissions(2)
                                && FrameworkControl.rules().revision() == initialRevision
                                && FrameworkControl.rules().entries().isEmpty()
                                && FrameworkControl.rules().mobSkills().isEmpty()
                                && store.read().equals(FrameworkControl.rules()),
                        "real non-OP forged monster skill-list payload rejected without disk or revision change");
                stage = 1;
                waitTicks = 20;
            } else if (stage == 2 && "tensura_framework_control.error.revision".equals(reason)) {
                check(FrameworkControl.rules().revision() == initialRevision + 1L
                                && store.read().equals(FrameworkControl.rules())
                                && FrameworkControl.rules().get("mob:minecraft:zombie",
                                        "ep_bonus").doubleValue() == 200.0,
                        "real stale edit rejected without disk or revision change");
                stage = 3;
            } else {
                throw new IllegalStateException("Unexpected rejection at stage "
                        + stage + ": " + reason);
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Each branch checks the revision offset for its stage, so accepted edits must arrive in this
     * order: ep_bonus 200, reset, Human intrinsic, Human learnable, race reset, zombie intrinsic,
     * zombie learnable, monster reset. Every one must come from a level-2 player and already be on
     * disk when acknowledged.
     */
    public static void edited(ServerPlayer player) {
        if (!player.getUUID().equals(playerId) || done) {
            return;
        }
        try {
            check(player.hasPermissions(2) && store.read().equals(FrameworkControl.rules()),
                    "real administrator save persisted before acknowledgement");
            if (stage == 1) {
                check(FrameworkControl.rules().revision() == initialRevision + 1L
                                && FrameworkControl.rules().get("mob:minecraft:zombie",
                                        "ep_bonus").doubleValue() == 200.0,
                        "real panel edit applied 200 EP");
                stage = 2;
            } else if (stage == 3) {
                check(FrameworkControl.rules().revision() == initialRevision + 2L
                                && FrameworkControl.rules().entries().isEmpty(),
                        "real panel reset restores empty rules");
                stage = 4;
            } else if (stage == 4) {
                check(FrameworkControl.rules().revision() == initialRevision + 3L
                                && FrameworkControl.rules().raceSkillPolicy("race:tensura:human")
                                        .intrinsicAdd().equals(List.of("tensura:great_sage")),
                        "real Human intrinsic Include persisted");
                // After the intrinsic Include, the player fixture is verified before any respawn
                // happens.
                RaceSkillSmoke.verifyPlayerBeforeRespawn(player);
                stage = 5;
            } else if (stage == 5) {
                check(FrameworkControl.rules().revision() == initialRevision + 4L
                                && FrameworkControl.rules().raceSkillPolicy("race:tensura:human")
                                        .learnableAdd().equals(List.of("tensura:magic_sense")),
                        "real Human learnable Include persisted");
                // The learnable Include starts the respawn; stage 6 is not advanced by an edit but
                // by tick.
                RaceSkillSmoke.beginPlayerRespawn(player);
                stage = 6;
            } else if (stage == 7) {
                check(FrameworkControl.rules().revision() == initialRevision + 5L
                                && FrameworkControl.rules().entries().isEmpty()
                                && FrameworkControl.rules().raceSkills().isEmpty()
                                && FrameworkControl.rules().mobSkills().isEmpty(),
                        "real race reset restores all empty rule maps");
                stage = 8;
            } else if (stage == 8) {
                // The zombie policy must hold only the intrinsic skill while the race map stays
                // empty, so the monster action wrote to the mob skill map alone.
                RaceSkillPolicy policy = FrameworkControl.rules().mobSkillPolicy("mob:minecraft:zombie");
                check(FrameworkControl.rules().revision() == initialRevision + 6L
                                && policy.intrinsicAdd().equals(List.of("tensura:great_sage"))
                                && policy.learnableAdd().isEmpty()
                                && FrameworkControl.rules().raceSkills().isEmpty(),
                        "real zombie intrinsic Include persisted through monster action");
                stage = 9;
            } else if (stage == 9) {
                // The learnable skill now sits beside the intrinsic one, while the numeric entries
                // map stays empty.
                RaceSkillPolicy policy = FrameworkControl.rules().mobSkillPolicy("mob:minecraft:zombie");
                check(FrameworkControl.rules().revision() == initialRevision + 7L
                                && policy.intrinsicAdd().equals(List.of("tensura:great_sage"))
                                && policy.learnableAdd().equals(List.of("tensura:magic_sense"))
                                && FrameworkControl.rules().entries().isEmpty(),
                        "real zombie learnable Include persisted with globally shared numeric parameters");
                stage = 10;
            } else if (stage == 10) {
                check(FrameworkControl.rules().revision() == initialRevision + 8L
                                && FrameworkControl.rules().entries().isEmpty()
                                && FrameworkControl.rules().raceSkills().isEmpty()
                                && FrameworkControl.rules().mobSkills().isEmpty(),
                        "real monster reset restores all three empty rule maps");
                // The final reset marks the run passed but leaves done false for 30 more ticks
                // before tick closes it.
                passed = true;
                stage = 11;
                waitTicks = 30;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_SERVER_PASS pid={}",
                        ProcessHandle.current().pid());
            } else {
                throw new IllegalStateException("Unexpected edit at stage " + stage);
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Returns true once the run is over, including after a timeout or failure, and false before
     * start and while the run continues.
     */
    public static boolean tick(MinecraftServer server) {
        if (store == null) {
            return false;
        }
        // 420-second wall-clock limit; a timeout marks the run failed, and the done branch below
        // then returns true in the same call.
        if (!done && System.nanoTime() - started > 420_000_000_000L) {
            fail(new IllegalStateException("Link smoke timed out at stage " + stage));
        }
        // While done, the player fixture is aborted again on every tick.
        if (done) {
            RaceSkillSmoke.abortPlayerFixture(server);
            return true;
        }
        // Stage 6 is resolved here. After the respawn check passes, stage becomes 7 before the
        // race_ready message and a fresh snapshot are sent, so the next accepted edit is judged as
        // the race reset.
        if (stage == 6) {
            try {
                RaceSkillSmoke.verifyPlayerRespawn(server);
                var player = server.getPlayerList().getPlayer(playerId);
                JsonObject ready = new JsonObject();
                ready.addProperty("protocol", ProtocolJson.VERSION);
                ready.addProperty("link", "race_ready");
                ready.addProperty("revision", FrameworkControl.rules().revision());
                stage = 7;
                FrameworkControlNetwork.validationMessage(player, ready.toString());
                FrameworkControlNetwork.snapshot(player, false);
            } catch (Throwable failure) {
                fail(failure);
            }
        }
        // The short-circuit keeps waitTicks from going below zero; for example, the 20 set on
        // refusal reaches zero on the 20th tick after it. At stage 11 this ends the run; otherwise
        // it is the promotion that follows the permission refusal.
        if (waitTicks > 0 && --waitTicks == 0) {
            if (stage == 11) {
                done = true;
                return true;
            }
            var player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                fail(new IllegalStateException("Test client disconnected"));
                return true;
            }
            // Grants level-2 operator status, pushes the new level to the client and resends the
            // snapshot, giving the player the level that edited requires for the next accepted
            // edit.
            server.getPlayerList().getOps().add(new ServerOpListEntry(player.getGameProfile(), 2, false));
            server.getPlayerList().sendPlayerPermissionLevel(player);
            FrameworkControlNetwork.snapshot(player, false);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CHECK_PASS test client promoted to permission level 2");
        }
        return false;
    }

    public static boolean passed() { return passed; }

    /**
     * Failure throws AssertionError, which the callers' Throwable catch blocks pass to fail.
     */
    private static void check(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError(description);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CHECK_PASS {}", description);
    }

    /**
     * Marks the run finished and failed, so later callbacks return early and tick aborts the
     * player fixture and returns true.
     */
    private static void fail(Throwable failure) {
        done = true;
        passed = false;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_LINK_SERVER_FAILED", failure);
    }
}
