/*
 * Client half of a two-client concurrency check, driven by tick and by network callbacks. After
 * guard checks role, loader and run directory, tick connects to a loopback server, waits for a
 * gate barrier and world tick, then proposes an edit against the shared baseline revision. One
 * client should be saved and the other rejected for revision. The "settled" and "reset" barriers
 * are checked against this client's snapshot revision and digest, and role "one" sends the reset
 * between them. A failed check after guard logs and exits with status 1; a pass exits with 0.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.validation.ConcurrentServerSmoke;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class ConcurrentClientSmoke {
    /**
     * stage: 0 on the title screen, 1 connecting, 2 connected, 3 proposal sent, 4 reset sent.
     */
    private static int stage, menuTicks;
    private static String role, name;
    /**
     * baseline is the revision of the first snapshot; gate is the world tick to propose at;
     * resetAfter is a world tick and resetAfterNanos a wall-clock floor for the reset.
     */
    private static long started, baseline, gate, resetAfter, resetAfterNanos;
    private static long proposalRequest, resetRequest;
    /**
     * success and conflict record this client's proposal outcome and must not both be set; done
     * makes every entry point return at once.
     */
    private static boolean guarded, initialSeen, gateSeen, settled, success, conflict, resetSaved, done;

    private ConcurrentClientSmoke() {
    }

    public static void tick() {
        if (done) return;
        var client = Minecraft.getInstance();
        try {
            if (!guarded) guard(client);
            // Allows 360 seconds in total, counted from guard.
            if (System.nanoTime() - started > 360_000_000_000L) {
                throw new IllegalStateException("Concurrent client timeout at stage " + stage);
            }
            // Once connecting has started, any disconnect counts as failure.
            if (stage > 0 && client.screen instanceof DisconnectedScreen) {
                throw new IllegalStateException("Concurrent connection disconnected at stage " + stage);
            }
            // Skips the first-launch accessibility screen so the title-screen step can run.
            if (client.screen instanceof AccessibilityOnboardingScreen) {
                client.setScreen(new TitleScreen());
            }
            // Waits 20 title-screen ticks before connecting.
            if (stage == 0 && client.screen instanceof TitleScreen && ++menuTicks >= 20) {
                var address = System.getProperty("tensura_framework_control.link.address");
                // Only a loopback IPv4 address with a 1-to-5-digit port is accepted.
                if (address == null || !address.matches("127\\.0\\.0\\.1:[0-9]{1,5}")) {
                    throw new IllegalArgumentException("Concurrent smoke requires an explicit loopback address");
                }
                ConnectScreen.startConnecting(new TitleScreen(), client, ServerAddress.parseString(address),
                        new ServerData("Concurrent validation " + role, address, ServerData.Type.OTHER), false, null);
                stage = 1;
            }
            // initialSeen is set by received(); the connected profile name must match this role's
            // expected name.
            if (stage == 1 && initialSeen && client.player != null && client.level != null) {
                check(client.player.getGameProfile().getName().equals(name), "independent expected profile connected");
                stage = 2;
            }
            if (stage == 2 && gateSeen && client.level.getGameTime() >= gate) {
                check(FrameworkControlClient.snapshot().canEdit(), "server synchronized actual level-2 edit permission");
                stage = 3;
                // Both clients propose against the same baseline with different values (200 for
                // "one", 300 for "two"), so only one proposal can win the revision.
                proposalRequest = FrameworkControlNetwork.edit(baseline, "mob:minecraft:zombie", "ep_bonus",
                        role.equals("one") ? 200.0 : 300.0);
                // The returned request id is what saved and rejected later match against.
                check(proposalRequest > 0, "same-revision proposal sent through ordinary loader payload API");
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_PROPOSAL role={} uuid={} revision={} world_tick={} request={}",
                        role, client.player.getUUID(), baseline, client.level.getGameTime(), proposalRequest);
            }
            // Only the coordinator resets, after settlement, at or past the server's reset_after
            // tick, and at least half a second after the settled message.
            if (stage == 3 && settled && role.equals("one")
                    && client.level.getGameTime() >= resetAfter && System.nanoTime() >= resetAfterNanos) {
                // A null value removes the override. baseline + 1 is the revision left by the
                // winning proposal.
                resetRequest = FrameworkControlNetwork.edit(baseline + 1L, "mob:minecraft:zombie", "ep_bonus", null);
                check(resetRequest > 0, "coordinator reset sent through ordinary loader payload API");
                stage = 4;
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Runs on every snapshot update but checks only the first: no edit permission, no rules. Its
     * revision becomes the baseline.
     */
    public static void received() {
        if (!guarded || done) return;
        try {
            var snapshot = FrameworkControlClient.snapshot();
            if (!initialSeen) {
                check(!snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                        "initial shared revision received before operator barrier");
                baseline = snapshot.rules().revision();
                initialSeen = true;
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Receipts are routed by request id. Example: with baseline 5, the proposal ack must carry
     * revision 6 and the reset ack revision 7. Any other id fails the run.
     */
    public static void saved(long request, long revision) {
        if (!guarded || done) return;
        try {
            if (request == proposalRequest) {
                check(revision == baseline + 1L && !success && !conflict,
                        "proposal received its matching successful acknowledgement");
                success = true;
            } else if (request == resetRequest) {
                check(role.equals("one") && revision == baseline + 2L,
                        "coordinator reset received its matching acknowledgement");
                resetSaved = true;
            } else {
                throw new IllegalStateException("Unexpected concurrent save receipt");
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Only the proposal may be rejected, only for a revision conflict, and only before any outcome
     * is recorded.
     */
    public static void rejected(long request, String reason) {
        if (!guarded || done) return;
        try {
            check(request == proposalRequest && reason.equals("tensura_framework_control.error.revision")
                            && !success && !conflict,
                    "other proposal received its matching revision conflict");
            conflict = true;
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    public static void receive(String json) {
        if (!guarded || done) return;
        try {
            var message = ProtocolJson.object(json, 1024);
            // The message is parsed and version-checked before its barrier state is read; each
            // branch then passes its expected field names to ProtocolJson.fields.
            ProtocolJson.version(message);
            String state = ProtocolJson.text(message, "concurrent", 16);
            if (state.equals("gate")) {
                ProtocolJson.fields(message, Set.of("protocol", "concurrent", "revision", "gate"));
                // The gate must arrive once, after the initial snapshot, and carry the same
                // baseline revision.
                check(initialSeen && !gateSeen && ProtocolJson.integer(message, "revision") == baseline,
                        "both participants share the original revision barrier");
                gate = ProtocolJson.integer(message, "gate");
                check(gate >= 0, "future shared world tick accepted");
                gateSeen = true;
            } else if (state.equals("settled")) {
                ProtocolJson.fields(message, Set.of("protocol", "concurrent", "revision", "value", "winner",
                        "digest", "reset_after"));
                // XOR: exactly one of saved or rejected must have happened.
                check((success ^ conflict) && !settled, "exactly one local proposal outcome confirmed");
                String winner = ProtocolJson.text(message, "winner", 32);
                double value = ProtocolJson.finite(message, "value");
                // Winner and value must pair up, and this client must have succeeded exactly when
                // it is the winner. Example: client "two" rejected, winner FrameworkOne, value
                // 200: names differ, false equals success false, so it passes.
                check((winner.equals("FrameworkOne") && value == 200.0 || winner.equals("FrameworkTwo") && value == 300.0)
                                && winner.equals(name) == success, "both clients agree which proposal won");
                verifySnapshot(ProtocolJson.integer(message, "revision"),
                        ProtocolJson.text(message, "digest", 64), value);
                resetAfter = ProtocolJson.integer(message, "reset_after");
                resetAfterNanos = System.nanoTime() + 500_000_000L;
                settled = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_CLIENT_SETTLED role={} revision={} value={} digest={} outcome={}",
                        role, baseline + 1L, value,
                        ConcurrentServerSmoke.digest(FrameworkControlClient.snapshot().rules()),
                        success ? "saved" : "revision_rejected");
            } else if (state.equals("reset")) {
                ProtocolJson.fields(message, Set.of("protocol", "concurrent", "revision", "digest"));
                // The other client needs only to be settled; the coordinator must also have its
                // reset acknowledged.
                check(settled && (!role.equals("one") || resetSaved),
                        "settled snapshot observed before final reset verdict");
                verifySnapshot(ProtocolJson.integer(message, "revision"),
                        ProtocolJson.text(message, "digest", 64), null);
                done = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_CLIENT_PASS role={} uuid={} revision={} digest={} outcome={} pid={}",
                        role, Minecraft.getInstance().player.getUUID(), baseline + 2L,
                        ConcurrentServerSmoke.digest(FrameworkControlClient.snapshot().rules()),
                        success ? "saved" : "revision_rejected", ProcessHandle.current().pid());
                stop(true);
            } else {
                throw new IllegalArgumentException("Unknown concurrent barrier");
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * A null value means the final check: revision baseline + 2 and no entries. Otherwise it
     * expects revision baseline + 1 and a single zombie ep_bonus entry equal to value. Both cases
     * also need edit permission and a digest match.
     */
    private static void verifySnapshot(long revision, String digest, Double value) throws Exception {
        var snapshot = FrameworkControlClient.snapshot();
        check(snapshot != null && snapshot.canEdit() && snapshot.rules().revision() == revision
                        && revision == baseline + (value == null ? 2 : 1)
                        && digest.equals(ConcurrentServerSmoke.digest(snapshot.rules())),
                "client authoritative snapshot matches server file digest and revision");
        if (value == null) {
            check(snapshot.rules().entries().isEmpty(), "client final snapshot has no overrides");
        } else {
            check(snapshot.rules().entries().size() == 1
                            && value.equals(snapshot.rules().get("mob:minecraft:zombie", "ep_bonus")),
                    "client sees only the single winning EP proposal");
        }
    }

    /**
     * Role and loader come from system properties. The game directory must equal the expected
     * per-loader, per-role run directory both after normalization and after toRealPath, and no
     * player may be in a world yet.
     */
    private static void guard(Minecraft client) throws Exception {
        role = System.getProperty("tensura_framework_control.concurrent.role");
        String loader = System.getProperty("tensura_framework_control.concurrent.loader");
        if (!Set.of("one", "two").contains(role) || !Set.of("fabric", "neoforge").contains(loader)) {
            throw new IllegalStateException("Explicit concurrent role and loader are required");
        }
        var expected = Path.of("D:/github/tensura-framework-control", loader, "run", "concurrent-" + role)
                .toAbsolutePath().normalize();
        var actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        // A failure here leaves guarded false, so fail only logs it and the game keeps running.
        if (!actual.equals(expected) || !actual.toRealPath().equals(expected) || client.player != null) {
            throw new IllegalStateException("Concurrent smoke allows only its independent owned run directory");
        }
        name = role.equals("one") ? "FrameworkOne" : "FrameworkTwo";
        guarded = true;
        started = System.nanoTime();
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_CLIENT_STARTED role={} loader={} copy={} pid={}",
                role, loader, actual, ProcessHandle.current().pid());
    }

    /**
     * Each passing check is logged; a failing one throws an AssertionError that the caller's
     * Throwable catch hands to fail.
     */
    private static void check(boolean valid, String detail) {
        if (!valid) throw new AssertionError(detail);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_CLIENT_CHECK_PASS role={} {}", role, detail);
    }

    /**
     * Only the first failure is reported, since done blocks every later call.
     */
    private static void fail(Throwable failure) {
        if (done) return;
        done = true;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CONCURRENT_CLIENT_FAILED role={} stage={}", role, stage, failure);
        if (guarded) stop(false);
    }

    private static void stop(boolean passed) {
        var client = Minecraft.getInstance();
        client.disconnect();
        client.stop();
        // The exit runs on a daemon thread after 2 seconds, giving disconnect and stop time to
        // proceed; the status is 0 on pass and 1 on failure.
        Thread.ofPlatform().daemon().name("framework-control-concurrent-client-exit").start(() -> {
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            System.exit(passed ? 0 : 1);
        });
    }
}
