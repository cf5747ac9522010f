/*
 * Runs a client-side end-to-end test against a server on a loopback address as a stage machine
 * from 0 to 9, with tick advancing it once per client tick. Network code reports events through
 * rejected, received, saved and receive, which set the flags and counters that later stages wait
 * on. The client connects from the title screen, waits for the server's ready barrier, checks a
 * read-only snapshot and the panel, and sends an edit that must be refused. Once a snapshot allows
 * editing, it saves, refreshes, sends a stale edit, resets, and hands stage 9 to RaceSkillUiSmoke.
 * Any throwable goes to fail, which logs, disconnects and stops the client.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.ProtocolJson;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class LinkClientSmoke {
    private static int stage;
    private static int ticks;
    /**
     * Count of received() calls; stage 5 compares it with snapshotAtQuery to spot a refresh that
     * arrived after the queries.
     */
    private static int received;
    private static int snapshotAtQuery;
    /**
     * Count of saved() calls; stage 4 waits for 1 and stage 8 for 2.
     */
    private static int saved;
    private static long started;
    /**
     * Revision of the snapshot accepted in stage 1; every later revision check is an offset from
     * it.
     */
    private static long initialRevision;
    /**
     * Revision named by the server's ready barrier; stage 1 waits for a snapshot at exactly this
     * revision.
     */
    private static long readyRevision;
    private static boolean fixturesReady;
    private static boolean raceReady;
    private static boolean permissionDenied;
    private static boolean staleDenied;
    private static boolean busyDenied;
    private static boolean done;

    private LinkClientSmoke() {
    }

    public static void rejected(String reason) {
        // Maps the three known rejection keys to flags; any other reason is ignored.
        if (reason.equals("tensura_framework_control.error.permission")) permissionDenied = true;
        else if (reason.equals("tensura_framework_control.error.revision")) staleDenied = true;
        else if (reason.equals("tensura_framework_control.error.busy")) busyDenied = true;
    }

    public static void received() {
        received++;
    }

    public static void saved() {
        saved++;
    }

    public static boolean raceReady() {
        return raceReady;
    }

    public static void receive(String document) {
        // Ignored after the test ends or when the link smoke property is not set.
        if (done || !Boolean.getBoolean("tensura_framework_control.client.link.smoke")) return;
        try {
            JsonObject object = ProtocolJson.object(document, 1024);
            ProtocolJson.version(object);
            ProtocolJson.fields(object, Set.of("protocol", "link", "revision"));
            String link = ProtocolJson.text(object, "link", 16);
            if (link.equals("race_ready")) {
                // race_ready is accepted only once, only in stage 9, and only at revision
                // initialRevision + 4 or later, e.g. initialRevision 5 needs 9; stage 8 ends at
                // +2.
                if (raceReady || stage != 9 || ProtocolJson.integer(object, "revision") < initialRevision + 4L) {
                    throw new IllegalArgumentException("Unexpected race respawn barrier");
                }
                raceReady = true;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_LINK_CLIENT_RACE_READY revision={}",
                        ProtocolJson.integer(object, "revision"));
                return;
            }
            // Anything other than a single ready message during stage 1 is rejected and fails the
            // test.
            if (!link.equals("ready") || fixturesReady || stage != 1) throw new IllegalArgumentException("Unexpected link baseline barrier");
            readyRevision = ProtocolJson.integer(object, "revision");
            if (readyRevision < 0L) throw new IllegalArgumentException("Invalid link baseline revision");
            fixturesReady = true;
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CLIENT_FIXTURES_READY revision={}", readyRevision);
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        if (done) return;
        // The clock starts on the first tick, not when the class loads.
        if (started == 0L) started = System.nanoTime();
        try {
            // 420 seconds for the whole run, across all stages.
            if (System.nanoTime() - started > 420_000_000_000L) {
                throw new IllegalStateException("Client link timeout at stage " + stage);
            }
            // Once the client has started connecting, a disconnect screen means the server dropped
            // it.
            if (stage > 0 && client.screen instanceof DisconnectedScreen) {
                throw new IllegalStateException("Server disconnected at stage " + stage);
            }
            // Replaces the first-launch onboarding screen so stage 0 can find a TitleScreen.
            if (client.screen instanceof AccessibilityOnboardingScreen) client.setScreen(new TitleScreen());
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            // Waits more than 20 ticks on the title screen before connecting.
            if (stage == 0 && client.screen instanceof TitleScreen && ++ticks > 20) {
                String address = System.getProperty(
                        "tensura_framework_control.link.address",
                        "127.0.0.1:25577");
                if (!address.startsWith("127.0.0.1:")) {
                    throw new IllegalArgumentException("Link smoke is loopback only");
                }
                ConnectScreen.startConnecting(new TitleScreen(), client, ServerAddress.parseString(address),
                        new ServerData("Framework Control validation", address, ServerData.Type.OTHER), false, null);
                stage = 1;
                ticks = 0;
            } else if (stage == 1 && fixturesReady && client.player != null && snapshot != null
                    && snapshot.rules().revision() == readyRevision) {
                check(!snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                        "real non-OP received read-only server snapshot");
                long registered = 0;
                // Counts the registry by iteration; the catalog must hold exactly as many skill
                // rows.
                for (ManasSkill ignored : SkillAPI.getSkillRegistry()) registered++;
                long count = registered;
                check(snapshot.catalog().stream().filter(row -> row.kind().equals("skill")).count() == count,
                        "complete skill catalog transported across real connection");
                initialRevision = snapshot.rules().revision();
                FrameworkControlClient.open();
                stage = 2;
                ticks = 0;
            } else if (stage == 2 && client.screen instanceof FrameworkControlScreen screen) {
                ticks++;
                // At tick 10 the search is set to the predator id for the label check, then
                // cleared so later tabs show the full catalog.
                if (ticks == 10) {
                    CatalogEntry predator = snapshot.catalog().stream()
                            .filter(row -> row.key().equals("skill:tensura:predator")).findFirst().orElseThrow();
                    ((EditBox) member(screen, "search")).setValue(predator.id());
                    ClientOnlySmoke.verifyNativeModeLabels(screen, predator);
                    ((EditBox) member(screen, "search")).setValue("");
                    check(snapshot.rules().revision() == initialRevision && snapshot.rules().entries().isEmpty(),
                            "native display labels leave authoritative server rules unchanged");
                }
                // Ticks 20, 40 and 60 select tabs 0, 1 and 2; ticks 30, 50 and 70 take screenshots
                // with suffixes 0, 1 and 2.
                if (ticks == 20 || ticks == 40 || ticks == 60) tab(screen, ticks / 20 - 1);
                if (ticks == 30 || ticks == 50 || ticks == 70) screenshot(client, "link-readonly-" + ((ticks - 30) / 20));
                if (ticks == 80) {
                    // Sent while the snapshot cannot edit; stage 3 waits for the permission
                    // rejection it should cause.
                    FrameworkControlNetwork.editMobSkill(
                            initialRevision, "mob:minecraft:zombie", "intrinsic", "include", "tensura:great_sage");
                    stage = 3;
                }
            } else if (stage == 3 && permissionDenied && snapshot != null && snapshot.canEdit()) {
                check(snapshot.rules().revision() == initialRevision && snapshot.rules().entries().isEmpty()
                                && snapshot.rules().mobSkills().isEmpty(),
                        "forged monster skill-list edit rejected and admin permission synchronized");
                FrameworkControlScreen screen = panel(client);
                tab(screen, 2);
                ((EditBox) member(screen, "search")).setValue("minecraft:zombie");
                CatalogEntry zombie = snapshot.catalog().stream().filter(row -> row.key().equals("mob:minecraft:zombie"))
                        .findFirst().orElseThrow();
                check(UiSmokeClicks.catalogRow(screen, 0)
                                && UiSmokeClicks.field(screen, zombie, "ep_bonus"),
                        "actual adaptive monster EP selection");
                ((EditBox) member(screen, "value")).setValue("200");
                ((Button) member(screen, "save")).onPress();
                stage = 4;
                ticks = 0;
            } else if (stage == 4 && saved == 1 && snapshot != null) {
                check(snapshot.rules().get("mob:minecraft:zombie", "ep_bonus").doubleValue() == 200.0
                        && snapshot.rules().revision() == initialRevision + 1L,
                        "real panel save acknowledged with authoritative rules");
                FrameworkControlScreen screen = panel(client);
                ((EditBox) member(screen, "value")).setValue("275");
                screenshot(client, "link-admin-edited");
                // Stores the count at this point so stage 5 can tell when a newer snapshot has
                // arrived.
                snapshotAtQuery = received;
                stage = 5;
                ticks = 0;
            } else if (stage == 5 && ++ticks == 20) {
                FrameworkControlNetwork.query();
                FrameworkControlNetwork.query();
            } else if (stage == 5 && received > snapshotAtQuery && busyDenied && ticks > 30) {
                check(((EditBox) member(panel(client), "value")).getValue().equals("275"),
                        "refresh and busy response preserve unsaved input");
                FrameworkControlScreen resized = panel(client);
                resized.resize(client, resized.width, resized.height);
                check(((EditBox) member(resized, "value")).getValue().equals("275"),
                        "screen resize preserves unsaved input");
                // Uses initialRevision while the current revision is one higher, so the server
                // should reply with the revision error.
                FrameworkControlNetwork.edit(initialRevision, "mob:minecraft:zombie", "ep_bonus", 300.0);
                stage = 6;
            } else if (stage == 6 && staleDenied) {
                check(snapshot.rules().get("mob:minecraft:zombie", "ep_bonus").doubleValue() == 200.0,
                        "stale error keeps current values");
                stage = 7;
                ticks = 0;
            } else if (stage == 7 && ++ticks > 20) {
                ((Button) member(panel(client), "reset")).onPress();
                stage = 8;
            } else if (stage == 8 && saved == 2 && snapshot != null) {
                check(snapshot.rules().entries().isEmpty()
                        && snapshot.rules().revision() == initialRevision + 2L,
                        "panel reset acknowledged and synchronized");
                screenshot(client, "link-admin-reset");
                stage = 9;
            } else if (stage == 9 && RaceSkillUiSmoke.tick(client)) {
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CLIENT_PASS pid={}", ProcessHandle.current().pid());
                done = true;
                client.disconnect();
                client.stop();
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    private static void fail(Throwable failure) {
        // Only the first failure is logged and stops the client; later ones return at once.
        if (done) return;
        done = true;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_LINK_CLIENT_FAILED", failure);
        Minecraft client = Minecraft.getInstance();
        client.disconnect();
        client.stop();
    }

    private static FrameworkControlScreen panel(Minecraft client) {
        // Reopens the panel from the current snapshot if another screen has replaced it.
        if (!(client.screen instanceof FrameworkControlScreen))
            client.setScreen(new FrameworkControlScreen(FrameworkControlClient.snapshot()));
        return (FrameworkControlScreen) client.screen;
    }

    private static Object member(FrameworkControlScreen screen, String name) throws ReflectiveOperationException {
        // Looks only at fields declared on FrameworkControlScreen itself, not on its superclasses.
        Field field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private static void tab(FrameworkControlScreen screen, int index) throws ReflectiveOperationException {
        // Index 0, 1 and 2 select the skill, race and mob tabs.
        check(UiSmokeClicks.tab(screen, List.of("skill", "race", "mob").get(index)),
                "actual adaptive tab selection");
    }

    private static void screenshot(Minecraft client, String name) {
        // Saves under the game directory with a fixed prefix; the result message is discarded.
        Screenshot.grab(client.gameDirectory, "framework-control-" + name + ".png",
                client.getMainRenderTarget(), ignored -> {
                });
    }

    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        // Every passing check is logged, so the log shows how far a failed run got.
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CLIENT_CHECK_PASS {}", description);
    }
}
