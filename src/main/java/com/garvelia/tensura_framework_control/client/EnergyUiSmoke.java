/*
 * Runs an end-to-end check of the energy fields in the real control panel, advancing one step per
 * client tick and keeping all progress in static fields so each call resumes where the last
 * stopped. It first runs the native payment smoke on the integrated server thread and waits for
 * the client snapshot to reach the server's rule revision. It then opens the panel and uses
 * reflection and simulated clicks to save four energy values on one skill and reset them again.
 * After each press it checks the stored value and the rules file on disk before the next click,
 * and a non-editable target ends the run early as a read-only pass.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.validation.NativeEnergySmoke;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.level.storage.LevelResource;

final class EnergyUiSmoke {
    private static final String TARGET = "skill:tensura:aura_slash";
    /**
     * FIELDS and VALUES pair by index: action 0 saves 41 into energy_aura.0, action 3 saves 3 into
     * energy_magicule_multiplier.0, and actions 4 to 7 reset the same fields in the same order.
     */
    private static final String[] FIELDS = { "energy_aura.0", "energy_aura_multiplier.0", "energy_magicule.0", "energy_magicule_multiplier.0" };
    private static final double[] VALUES = { 41, 2, 7, 3 };
    /**
     * Completed on the server thread and polled from the client thread; null means the native
     * smoke has not been scheduled yet.
     */
    private static CompletableFuture<Void> nativeRun;
    private static long baseRevision;
    private static long sentRevision;
    private static long nextAction;
    /**
     * Counts acknowledged edits from 0 to 8; values below FIELDS.length are saves, the rest are
     * resets.
     */
    private static int action;
    private static boolean opening;
    private static boolean ready;
    private static boolean waiting;
    private static boolean done;

    private EnergyUiSmoke() {
    }

    /**
     * Returns true only once done is set and the half-second delay set with it has elapsed; every
     * other path returns false so the caller keeps ticking, and a failed check throws.
     */
    static boolean tick(Minecraft client) throws Exception {
        if (done) return System.nanoTime() >= nextAction;
        var server = client.getSingleplayerServer();
        if (server == null) throw new IllegalStateException("Energy UI requires the owned integrated server");
        ProductionClientPaths.verifyWorld(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
        if (nativeRun == null) {
            nativeRun = new CompletableFuture<>();
            // The native smoke runs on the server thread, and its outcome, including any
            // throwable, is moved into the future so the client tick can observe it.
            server.execute(() -> {
                try {
                    NativeEnergySmoke.run(server);
                    nativeRun.complete(null);
                } catch (Throwable failure) {
                    nativeRun.completeExceptionally(failure);
                }
            });
            return false;
        }
        if (!nativeRun.isDone()) return false;
        // join rethrows a server-side failure wrapped in a CompletionException, ending the run
        // before any UI step.
        nativeRun.join();

        var snapshot = FrameworkControlClient.snapshot();
        // Waits until the client's synced rules carry the server's revision, so UI checks never
        // read a stale snapshot.
        if (snapshot == null || snapshot.rules().revision() != FrameworkControl.rules().revision()) return false;
        if (!(client.screen instanceof FrameworkControlScreen panel)) {
            if (!opening) {
                opening = true;
                nextAction = System.nanoTime() + 500_000_000L;
                FrameworkControlClient.open();
            }
            return false;
        }
        if (!ready) {
            // The native smoke must leave the rule store empty and editing allowed before any UI
            // edit is made.
            check(snapshot.canEdit() && snapshot.rules().entries().isEmpty(), "native payment fixtures restored rules before real UI edits");
            var predator = snapshot.catalog().stream().filter(candidate -> candidate.key().equals("skill:tensura:predator")).findFirst().orElseThrow();
            select(panel, predator, FIELDS[0]);
            ClientOnlySmoke.verifyNativeModeLabels(panel, predator);
            var row = snapshot.catalog().stream().filter(entry -> entry.key().equals(TARGET)).findFirst().orElseThrow();
            // If the target's first energy field is not editable, the only check is that Save and
            // Reset are both disabled, and the run passes as read-only with no edits.
            if (row.fields().stream().filter(field -> field.key().equals(FIELDS[0])).noneMatch(CatalogEntry.Field::editable)) {
                select(panel, row, FIELDS[0]);
                check(!button(panel, "save").active && !button(panel, "reset").active, "replaced payment entry disables actual production energy buttons");
                done = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PRODUCTION_ENERGY_UI_READONLY_PASS pid={}", ProcessHandle.current().pid());
                nextAction = System.nanoTime() + 500_000_000L;
                return false;
            }
            // Baseline for the final check that eight acknowledged edits advanced the revision by
            // exactly eight.
            baseRevision = snapshot.rules().revision();
            ready = true;
        }
        if (waiting) {
            // Each press must yield exactly one new revision, and the panel's edit session must
            // have no pending request, before the result is judged.
            if (snapshot.rules().revision() != sentRevision + 1 || ((PanelEditSession) member(panel, "editing")).pending() != null) return false;
            // Example: action 5 gives index 1, so energy_aura_multiplier.0 is checked and, being a
            // reset, must have no stored value.
            int index = action % FIELDS.length;
            Double stored = snapshot.rules().get(TARGET, FIELDS[index]);
            check(action < FIELDS.length ? Double.valueOf(VALUES[index]).equals(stored) : stored == null,
                    "actual production energy UI acknowledged " + FIELDS[index] + (action < FIELDS.length ? " save" : " reset"));
            // Reads the world's serverconfig rules file so the acknowledged snapshot is compared
            // with what was written to disk.
            var saved = new RuleStore(server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/tensura_framework_control/rules.json")).read();
            check(saved.equals(snapshot.rules()), "energy acknowledgement matches actual independent-world disk rules");
            waiting = false;
            action++;
            nextAction = System.nanoTime() + 500_000_000L;
            if (action == FIELDS.length) screenshot(client, "production-energy-configured");
            if (action == FIELDS.length * 2) {
                check(snapshot.rules().entries().isEmpty() && snapshot.rules().revision() == baseRevision + FIELDS.length * 2L,
                        "four production energy saves and resets restore native rules");
                screenshot(client, "production-energy-reset");
                done = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PRODUCTION_ENERGY_UI_PASS edits=8 revision={} pid={}",
                        snapshot.rules().revision(), ProcessHandle.current().pid());
                return false;
            }
        }
        // The half-second pause set after opening and after each acknowledgement spaces out the
        // clicks.
        if (System.nanoTime() < nextAction) return false;
        var row = snapshot.catalog().stream().filter(entry -> entry.key().equals(TARGET)).findFirst().orElseThrow();
        select(panel, row, FIELDS[action % FIELDS.length]);
        // Recorded before the press so the wait branch can expect exactly sentRevision + 1.
        sentRevision = snapshot.rules().revision();
        if (action < FIELDS.length) {
            ((EditBox) member(panel, "value")).setValue(Double.toString(VALUES[action]));
            check(button(panel, "save").active, "supported production energy field has an active Save button");
            button(panel, "save").onPress();
        } else {
            check(button(panel, "reset").active, "supported production energy field has an active Reset button");
            button(panel, "reset").onPress();
        }
        waiting = true;
        return false;
    }

    /**
     * Reproduces a user's path to a field: skill tab, cleared source filter, search by row id,
     * first result click, then field click, confirming each step through the screen's private
     * selection state.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row, String field) throws Exception {
        check(UiSmokeClicks.tab(panel, "skill"), "actual production skill tab click");
        ((EditBox) member(panel, "source")).setValue("");
        ((EditBox) member(panel, "search")).setValue(row.id());
        check(UiSmokeClicks.catalogRow(panel, 0), "actual production first row click");
        check(member(panel, "selectedKey").equals(row.key()), "actual production row click selects " + row.id());
        int index = -1;
        for (int i = 0; i < row.fields().size(); i++) {
            if (row.fields().get(i).key().equals(field)) {
                index = i;
                break;
            }
        }
        // Fails with a named field when the row does not offer it, before any field click is
        // tried.
        if (index < 0) throw new IllegalStateException("Missing production energy field: " + field);
        check(UiSmokeClicks.field(panel, row, field), "actual production field click");
        check(member(panel, "selectedField").equals(field), "actual production scroll and field click selects " + field);
    }

    /**
     * Reads a private FrameworkControlScreen field by name through reflection; a renamed field
     * makes getDeclaredField throw NoSuchFieldException.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        var field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    private static Button button(FrameworkControlScreen panel, String name) throws Exception {
        return (Button) member(panel, name);
    }

    private static void screenshot(Minecraft client, String name) {
        Screenshot.grab(client.gameDirectory, name + ".png", client.getMainRenderTarget(), ignored -> {
        });
    }

    /**
     * A failed condition throws AssertionError, which is not an Exception and so escapes tick;
     * each passing check is logged with its message.
     */
    private static void check(boolean accepted, String message) {
        if (!accepted) throw new AssertionError(message);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PRODUCTION_ENERGY_UI_CHECK_PASS {}", message);
    }
}
