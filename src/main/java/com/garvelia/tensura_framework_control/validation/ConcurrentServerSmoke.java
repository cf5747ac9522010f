/*
 * Runs a server-side check in which two clients send rule edits against the same revision and
 * exactly one of them must win. start guards the world and resets the shared static state, and
 * joined records the two expected profiles. tick opens a timed gate once both clients are present,
 * and edited and rejected react to the outcome callbacks. A stage counter sets the order: 0 waits
 * for clients, 1 waits for one commit and one revision conflict, 2 waits for the first client's
 * reset edit, and 3 waits for both clients to leave. Every verdict goes through check and fail,
 * which set the done and passed flags that tick and passed report.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;

public final class ConcurrentServerSmoke {
    private static final String ONE = "FrameworkOne";
    private static final String TWO = "FrameworkTwo";
    /**
     * Maps each accepted profile name to its UUID; only the names ONE and TWO are admitted, and
     * its values are the recipients of every sendAll broadcast.
     */
    private static final Map<String, UUID> CLIENTS = new HashMap<>();
    /**
     * Null until start runs; the callbacks return at once while it is null, so these hooks do
     * nothing on a server that never started this check.
     */
    private static RuleStore store;
    private static long started;
    /**
     * Rule revision captured at start; the expected revisions are baseline+1 after the winning
     * edit and baseline+2 after the reset.
     */
    private static long baseline;
    private static long gate;
    private static long resetAfter;
    private static int stage;
    /**
     * Server tick at which tick opens the gate; zero means fewer than two clients have joined.
     */
    private static int readyAt;
    /**
     * Server tick deadline for both clients to disconnect after the reset broadcast; it is only
     * checked at stage 3.
     */
    private static int finishAt;
    /**
     * Names of the client whose edit committed and the client refused with a revision error;
     * settle acts only once both are set.
     */
    private static String winner;
    private static String rejected;
    private static boolean done;
    private static boolean passed;

    private ConcurrentServerSmoke() {}

    public static void start(MinecraftServer server, RuleStore target) {
        String world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
        if (!world.equals("framework-control-concurrency") || !server.isDedicatedServer()
                || !server.getLocalIp().equals("127.0.0.1") || !FrameworkControl.rules().entries().isEmpty()
                || !server.getPlayerList().getPlayers().isEmpty()) {
            throw new IllegalStateException("Concurrent smoke requires an empty, loopback-only owned concurrency world");
        }
        store = target;
        CLIENTS.clear();
        baseline = FrameworkControl.rules().revision();
        started = System.nanoTime();
        finishAt = 0;
        readyAt = 0;
        stage = 0;
        rejected = null;
        winner = null;
        passed = false;
        done = false;
        server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_CONCURRENT_SERVER_READY port={} revision={} pid={}",
                server.getPort(), baseline, ProcessHandle.current().pid());
    }

    /**
     * Accepts only ONE or TWO, each once by name and once by UUID, and removes operator status so
     * that permission comes only from the later gate. When the second client arrives, the gate is
     * scheduled 20 server ticks later; for example, a join at tick 500 gives readyAt 520.
     */
    public static void joined(ServerPlayer player) {
        if (store == null || done) {
            return;
        }
        try {
            String name = player.getGameProfile().getName();
            check((name.equals(ONE) || name.equals(TWO)) && !CLIENTS.containsKey(name)
                            && !CLIENTS.containsValue(player.getUUID()),
                    "known, unique concurrent client profile joined: " + name);
            player.server.getPlayerList().deop(player.getGameProfile());
            CLIENTS.put(name, player.getUUID());
            if (CLIENTS.size() == 2) {
                readyAt = player.server.getTickCount() + 20;
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Called on each successful rule edit. Every such edit must come from a recorded client
     * holding permission level 2, and the saved file read back must already equal the active rules
     * when the edit is acknowledged.
     */
    public static void edited(ServerPlayer player) {
        if (store == null || done) {
            return;
        }
        try {
            String name = player.getGameProfile().getName();
            check(known(player) && player.hasPermissions(2),
                    "concurrent mutation used actual permission level 2");
            check(store.read().equals(FrameworkControl.rules()),
                    "concurrent mutation persisted before acknowledgement");
            // At stage 1 the edit must be the first commit and raise the revision by exactly one.
            // It must leave one entry whose zombie ep_bonus is 200.0 when ONE wins or 300.0 when
            // TWO wins, which ties the stored value to the sender.
            if (stage == 1) {
                check(winner == null && FrameworkControl.rules().revision() == baseline + 1L
                                && FrameworkControl.rules().entries().size() == 1
                                && Double.valueOf(
                                        name.equals(ONE) ? 200.0 : 300.0)
                                        .equals(FrameworkControl.rules().get("mob:minecraft:zombie", "ep_bonus")),
                        "exactly one same-revision proposal committed: " + name);
                winner = name;
                settle(player.server);
            } else if (stage == 2) {
                check(name.equals(ONE) && player.level().getGameTime() >= resetAfter
                                && FrameworkControl.rules().revision() == baseline + 2L
                                && FrameworkControl.rules().entries().isEmpty(),
                        "coordinator reset restored native rules through normal edit API");
                JsonObject reset = signal("reset");
                reset.addProperty("revision", baseline + 2L);
                reset.addProperty("digest", digest(FrameworkControl.rules()));
                sendAll(player.server, reset);
                stage = 3;
                finishAt = player.server.getTickCount() + 200;
            } else {
                throw new IllegalStateException("Unexpected concurrent successful edit at stage " + stage);
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Accepts exactly one refusal, at stage 1, carrying the revision error key and coming from a
     * recorded level-2 client. The active revision must already be baseline+1 and match the saved
     * file, so the refusal has to follow the winner's commit.
     */
    public static void rejected(ServerPlayer player, String reason) {
        if (store == null || done) {
            return;
        }
        try {
            String name = player.getGameProfile().getName();
            check(stage == 1 && known(player) && player.hasPermissions(2)
                            && rejected == null
                            && "tensura_framework_control.error.revision".equals(reason),
                    "other same-revision proposal rejected by revision: " + name);
            check(FrameworkControl.rules().revision() == baseline + 1L
                            && store.read().equals(FrameworkControl.rules()),
                    "rejection changed neither active revision nor saved file");
            rejected = name;
            settle(player.server);
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Runs after each stage-1 outcome but acts only once both the winner and the rejected name are
     * known, in either arrival order. It requires the two names to differ and sets resetAfter to
     * 80 game ticks past the overworld time. It then broadcasts the revision, the winning value,
     * the winner, the digest and that deadline, and moves to stage 2.
     */
    private static void settle(MinecraftServer server) throws Exception {
        if (winner == null || rejected == null) {
            return;
        }
        check(!winner.equals(rejected), "two different clients obtained one success and one conflict");
        double value = FrameworkControl.rules().get("mob:minecraft:zombie", "ep_bonus");
        resetAfter = server.overworld().getGameTime() + 80L;
        JsonObject settled = signal("settled");
        settled.addProperty("revision", baseline + 1L);
        settled.addProperty("value", value);
        settled.addProperty("winner", winner);
        settled.addProperty("digest", digest(FrameworkControl.rules()));
        settled.addProperty("reset_after", resetAfter);
        sendAll(server, settled);
        stage = 2;
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_CONCURRENT_SETTLED winner={} rejected={} revision={} value={} digest={}",
                winner, rejected, baseline + 1L, value, digest(FrameworkControl.rules()));
    }

    /**
     * Polled every server tick; returns false until start has run, then true once the run has
     * ended in a pass or a failure.
     */
    public static boolean tick(MinecraftServer server) {
        if (store == null) {
            return false;
        }
        try {
            // Wall-clock limit of 360 seconds from start, measured with nanoTime; it only applies
            // while the run is still open.
            if (!done && System.nanoTime() - started > 360_000_000_000L) {
                throw new IllegalStateException("Concurrent server timeout at stage " + stage);
            }
            if (done) {
                return true;
            }
            // Once both clients have joined and readyAt has passed, each client is granted level-2
            // operator status and sent its new permission level and a fresh snapshot. Both are
            // then told the gate game time, 40 ticks ahead of the overworld clock, together with
            // the baseline revision they must both edit against.
            if (stage == 0 && readyAt > 0 && server.getTickCount() >= readyAt) {
                for (UUID id : CLIENTS.values()) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    check(player != null, "both clients remain connected at barrier");
                    server.getPlayerList().getOps().add(
                            new ServerOpListEntry(
                                    player.getGameProfile(), 2, false));
                    server.getPlayerList().sendPlayerPermissionLevel(player);
                    FrameworkControlNetwork.snapshot(player, false);
                }
                gate = server.overworld().getGameTime() + 40L;
                JsonObject message = signal("gate");
                message.addProperty("revision", baseline);
                message.addProperty("gate", gate);
                sendAll(server, message);
                stage = 1;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_CONCURRENT_GATE revision={} world_tick={} clients={}",
                        baseline, gate, CLIENTS.size());
            }
            // The run passes when every player is gone at stage 3 and the saved file still equals
            // the empty active rules.
            if (stage == 3 && server.getPlayerList().getPlayers().isEmpty()) {
                check(store.read().equals(FrameworkControl.rules())
                                && FrameworkControl.rules().entries().isEmpty(),
                        "both real clients exited and reset file remains authoritative");
                done = true;
                passed = true;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_CONCURRENT_SERVER_PASS revision={} winner={} rejected={} pid={}",
                        baseline + 2L, winner, rejected, ProcessHandle.current().pid());
                return true;
            }
            // If players remain at stage 3, the run fails once the server tick passes finishAt.
            if (stage == 3 && server.getTickCount() > finishAt) {
                throw new IllegalStateException("Concurrent clients did not finish after reset");
            }
        } catch (Throwable failure) {
            fail(failure);
        }
        return done;
    }

    /**
     * True only when the player's UUID is the one recorded for that profile name, so another
     * account using the name ONE or TWO does not count.
     */
    private static boolean known(ServerPlayer player) {
        return player.getUUID().equals(CLIENTS.get(player.getGameProfile().getName()));
    }

    /**
     * Builds the shared envelope, the protocol version plus a concurrent field naming the action,
     * to which callers add their own fields.
     */
    private static JsonObject signal(String action) {
        JsonObject signal = new JsonObject();
        signal.addProperty("protocol", ProtocolJson.VERSION);
        signal.addProperty("concurrent", action);
        return signal;
    }

    /**
     * Sends to every recorded client; a missing player throws, and the caller's catch block turns
     * that into a failed run.
     */
    private static void sendAll(MinecraftServer server, JsonObject message) {
        for (UUID id : CLIENTS.values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                throw new IllegalStateException("Concurrent participant disconnected before verdict");
            }
            FrameworkControlNetwork.validationMessage(player, message.toString());
        }
    }

    /**
     * Hashes the rules' JSON form from RuleStore.JSON, encoded as UTF-8, with SHA-256 and returns
     * 64 lowercase hex characters; any change in the serialized form changes the result.
     */
    public static String digest(Rules rules) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                RuleStore.JSON.toJson(rules).getBytes(StandardCharsets.UTF_8)));
    }

    public static boolean passed() { return passed; }

    /**
     * Throws AssertionError, which each caller catches as a Throwable and hands to fail; a passing
     * check is logged with its description.
     */
    private static void check(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError(description);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_SERVER_CHECK_PASS {}", description);
    }

    /**
     * Ends the run as failed; since done is set, later callbacks return early and tick reports
     * true.
     */
    private static void fail(Throwable failure) {
        done = true;
        passed = false;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CONCURRENT_SERVER_FAILED", failure);
    }
}
