/*
 * Runs the server side of the mod against the HostExample server. Each test starts a fresh host in
 * its own temp folder and drives FrameworkControl through commands, direct calls or the network
 * layer, with its senders wired to local lambdas. It then checks both the active rules and the
 * world's rules.json on disk. Replies arrive before the sending call returns, so each reply list
 * can be checked right after the call. A second panel request straight after another is refused as
 * busy, which is why the tests sleep 260 ms between requests.
 */
package com.garvelia.tensura_framework_control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.example.HostExample;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelResponse;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's jobs, through FrameworkControl as the stand-in server's events call it. */
class ServerJobsTest {
    private static final ResourceLocation GREAT_SAGE = ResourceLocation.parse("tensura:great_sage");

    @TempDir
    Path folder;
    private HostExample host;
    private RuleStore world;

    @BeforeEach
    void start() {
        // A fresh host for each test means every test begins with empty rules at revision 0, and
        // several assertions rely on that.
        host = HostExample.start(folder, 2);
        // This is the world rules file, which the tests read back to check what was really saved
        // rather than only the in-memory rules.
        world = new RuleStore(host.server().getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/tensura_framework_control/rules.json"));
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** A second player, without operator rights. */
    private ServerPlayer joinGuest() {
        // A random UUID keeps the guest distinct from the host player, and no operator level is
        // granted to it here.
        ServerPlayer guest = new ServerPlayer(host.server(), host.server().overworld(),
                new GameProfile(UUID.randomUUID(), "Guest"), ClientInformation.createDefault());
        // Placing the guest in the player list lets it run commands and receive the snapshots that
        // are broadcast to every player.
        host.server().getPlayerList().placeNewPlayer(guest);
        return guest;
    }

    private Map<String, CatalogEntry> catalog() {
        // Rows are keyed by their catalog key so the tests can look entries up directly.
        Map<String, CatalogEntry> rows = new java.util.HashMap<>();
        Catalog.build(host.server()).forEach(row -> rows.put(row.key(), row));
        return rows;
    }

    private static List<String> fields(CatalogEntry row) {
        return row.fields().stream().map(CatalogEntry.Field::key).toList();
    }

    @Test
    void startWritesRulesAndTheCatalogListsTheRegisteredContent() throws IOException {
        // Starting the host alone writes the world file, and what it wrote equals the active
        // rules.
        assertTrue(Files.isRegularFile(world.path()));
        assertEquals(FrameworkControl.rules(), world.read());
        Map<String, CatalogEntry> catalog = catalog();
        assertTrue(fields(catalog.get("skill:tensura:great_sage")).containsAll(List.of("mastery_required",
                "mastery_multiplier", "learning_required", "learning_multiplier", "cd.0", "cd.1")));
        assertTrue(fields(catalog.get("race:tensura:human")).containsAll(List.of("attribute.minecraft:generic.max_health",
                "aura_min", "aura_max", "magicule_min", "magicule_max")));
        // A Tensura mob offers exactly these two fields, in this order.
        assertEquals(List.of("base_ep", "ep_bonus"), fields(catalog.get("mob:tensura:goblin")));
        assertTrue(catalog.containsKey("mob:minecraft:zombie"));
        // Players are not listed as mobs, while vanilla mobs such as zombies are.
        assertFalse(catalog.containsKey("mob:minecraft:player"));
        assertEquals(List.of("tensura:magic_sense", "tensura:predator"),
                catalog.get("race:tensura:human").relatedSkills().stream().map(CatalogEntry.RelatedSkill::id).toList());
    }

    @Test
    void operatorCommandsExportReloadAndSaveDefaultsButNotBelowPermissionTwo() throws IOException {
        ServerPlayer guest = joinGuest();
        Path exported = world.path().resolveSibling("catalog.json");
        // The guest runs all three commands first, and none of them may export, reload or raise
        // the revision.
        for (String command : List.of("tensuracontrol export", "tensuracontrol reload", "tensuracontrol save-defaults"))
            host.server().getCommands().performPrefixedCommand(guest.createCommandSourceStack(), command);
        assertFalse(Files.exists(exported));
        assertEquals(0, FrameworkControl.rules().revision());

        // The operator's export reply is the file path, and the file holds one JSON element per
        // catalog row.
        assertEquals(exported.toString(), host.command("tensuracontrol export").getFirst().getString());
        assertEquals(catalog().size(), JsonParser.parseString(Files.readString(exported)).getAsJsonArray().size());

        // Writing revision 5 straight to disk shows that reload activates the file one revision
        // up, at 6, and saves that back.
        world.write(new Rules(3, 5, Map.of("mob:tensura:goblin", Map.of("ep_bonus", 30D)), Map.of()));
        assertEquals(Component.translatable("tensura_framework_control.reloaded").getString(),
                host.command("tensuracontrol reload").getFirst().getString());
        assertEquals(6, FrameworkControl.rules().revision());
        assertEquals(FrameworkControl.rules(), world.read());

        host.command("tensuracontrol save-defaults");
        RuleStore defaults = new RuleStore(Platform.getConfigFolder().resolve("tensura_framework_control/defaults.json"));
        // Saved defaults keep the entries but reset the revision to 0 and carry no skill policies.
        assertEquals(new Rules(3, 0, FrameworkControl.rules().entries(), Map.of()), defaults.read());
        // defaults.json sits in the platform config folder rather than in this test's temp folder,
        // so it is set back to empty rules.
        defaults.write(Rules.empty());
    }

    @Test
    void panelRequestsAreSavedAnsweredAndRefusedAsTheyShouldBe() throws Exception {
        ServerPlayer operator = host.player();
        ServerPlayer guest = joinGuest();
        List<PanelResponse> toOperator = new ArrayList<>(), toGuest = new ArrayList<>();
        // Replies are sorted by recipient, so the operator's answers and the snapshots broadcast
        // to the guest can be checked separately.
        FrameworkControlNetwork.serverSender((player, payload) ->
                (player == operator ? toOperator : toGuest).add(PanelResponse.decode(payload.json())));
        // A one-element array lets the client sender lambda pick up a later change of the sending
        // player.
        ServerPlayer[] sender = {operator};
        FrameworkControlNetwork.clientAvailability(() -> true);
        // The client sender hands each payload straight to the server handler as the chosen
        // player, with no real connection in between.
        FrameworkControlNetwork.clientSender(payload -> FrameworkControlNetwork.receiveServer(sender[0], payload));

        // The first argument is the revision the client last saw. Because 0 matches the active
        // revision, the reply carries this request id and the saved revision 1.
        long request = FrameworkControlNetwork.edit(0, "mob:tensura:goblin", "ep_bonus", 200D);
        assertEquals(200D, world.read().get("mob:tensura:goblin", "ep_bonus"));
        assertEquals(List.of(request, 1L), List.of(toOperator.getLast().request(), toOperator.getLast().saved()));
        assertTrue(toGuest.stream().anyMatch(reply -> reply.data() != null), "the new snapshot goes to every player");

        // A second request sent straight after the first is refused as busy and changes nothing.
        FrameworkControlNetwork.editRaceSkill(1, "race:tensura:human", "intrinsic", "include", "tensura:great_sage");
        assertEquals("tensura_framework_control.error.busy", toOperator.getLast().error());
        Thread.sleep(260);
        // After the 260 ms pause the same request goes through and saves revision 2.
        FrameworkControlNetwork.editRaceSkill(1, "race:tensura:human", "intrinsic", "include", "tensura:great_sage");
        assertEquals(2L, toOperator.getLast().saved());
        Thread.sleep(260);
        FrameworkControlNetwork.editMobSkill(2, "mob:tensura:goblin", "learnable", "include", "tensura:magic_sense");
        assertEquals(3L, toOperator.getLast().saved());
        assertEquals(List.of("tensura:great_sage"), world.read().raceSkillPolicy("race:tensura:human").intrinsicAdd());
        assertEquals(List.of("tensura:magic_sense"), world.read().mobSkillPolicy("mob:tensura:goblin").learnableAdd());

        // The guest sends the current revision 3, so only its missing permission can cause the
        // refusal, and the file stays at revision 3.
        sender[0] = guest;
        FrameworkControlNetwork.resetMobSkills(3, "mob:tensura:goblin");
        assertEquals("tensura_framework_control.error.permission", toGuest.getLast().error());
        assertEquals(3, world.read().revision());
    }

    @Test
    void failedEditsAndReloadsLeaveTheRulesAsTheyWere() throws Exception {
        List<PanelResponse> replies = new ArrayList<>();
        FrameworkControlNetwork.serverSender((player, payload) -> replies.add(PanelResponse.decode(payload.json())));
        FrameworkControlNetwork.clientAvailability(() -> true);
        FrameworkControlNetwork.clientSender(payload -> FrameworkControlNetwork.receiveServer(host.player(), payload));

        // An unknown property is refused before anything is saved.
        FrameworkControlNetwork.edit(0, "mob:tensura:goblin", "no_such_field", 1D);
        assertEquals("tensura_framework_control.error.invalid_request", replies.getLast().error());
        Thread.sleep(260);
        // Replacing the rules file with a folder makes the save fail. The active rules must then
        // still be empty, which shows that a change only takes effect after it has been written.
        Files.delete(world.path());
        Files.createDirectories(world.path().resolve("write-blocker"));
        FrameworkControlNetwork.edit(0, "mob:tensura:goblin", "ep_bonus", 10D);
        assertEquals("tensura_framework_control.error.save_failure", replies.getLast().error());
        assertEquals(Rules.empty(), FrameworkControl.rules());

        // The blocking folders are removed and unparseable text is written in their place.
        Files.delete(world.path().resolve("write-blocker"));
        Files.delete(world.path());
        Files.writeString(world.path(), "{invalid-rules");
        // The reload still answers with a message, but neither the file nor the active rules
        // change.
        assertFalse(host.command("tensuracontrol reload").isEmpty());
        assertEquals("{invalid-rules", Files.readString(world.path()));
        assertEquals(Rules.empty(), FrameworkControl.rules());
    }

    @Test
    void masteryAndLearningGainsAreScaledByTheirMultipliers() throws IOException {
        // The two direct edits use permission 2 and the revisions 0 and 1 in turn, because each
        // edit must name the active revision.
        FrameworkControl.edit(2, 0, "skill:tensura:great_sage", "mastery_multiplier", 2D, "test");
        FrameworkControl.edit(2, 1, "skill:tensura:great_sage", "learning_multiplier", 3D, "test");
        TensuraSkill skill = (TensuraSkill) SkillAPI.getSkillRegistry().get(GREAT_SAGE);
        ServerPlayer player = host.player();
        ManasSkillInstance instance = skill.createDefaultInstance();
        SkillAPI.getSkillsFrom(player).learnSkill(instance);
        // With a mastery multiplier of 2, a gain of 2 points from 0 becomes 0 + (2 − 0) × 2 = 4.
        skill.addMasteryPoint(instance, player, 2);
        assertEquals(4D, instance.getMastery());
        // Learning 1.5 with a multiplier of 3 stores 0 + 1.5 × 3 = 4.5 under the mode's tag key.
        skill.learnMode(instance, player, 1, 1.5, false);
        assertEquals(4.5D, instance.getOrCreateTag().getDouble(skill.getModeId(instance, 1)));
    }

    @Test
    void raceChangeAndFreshMobsFollowTheirPoliciesAndEpBonusIsAppliedOnce() throws IOException {
        // One policy that adds Great Sage as an intrinsic skill serves both the race and the
        // goblin.
        RaceSkillPolicy sage = new RaceSkillPolicy(List.of("tensura:great_sage"), List.of(), List.of(), List.of());
        FrameworkControl.updateRaceSkillPolicy(2, 0, "race:tensura:human", sage, "test");
        FrameworkControl.updateMobSkillPolicy(2, 1, "mob:tensura:goblin", sage, "test");
        FrameworkControl.edit(2, 2, "mob:tensura:goblin", "ep_bonus", 200D, "test");

        ServerPlayer player = host.player();
        RaceAPI.getRaceFrom(player).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:human")), false);
        ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
        // RaceSkillGrantMixin runs setRace's native grant inside RaceSkillHooks.change.
        RaceSkillHooks.change(race, player, () -> race.learnIntrinsicSkills(player));
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(GREAT_SAGE).isPresent());
        // The snapshot taken when the skills were granted equals the policy.
        assertEquals(sage, RaceSkillHooks.snapshot(race));

        HostExample.Goblin goblin = HostExample.goblin.create(host.server().overworld());
        // The base aura is read before the spawn so that the bonus can be measured as a
        // difference.
        double aura = goblin.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue();
        // MobSkillSpawnMixin marks the mob fresh before addFreshEntity, which fires EntityEvent.ADD.
        MobSkillHooks.fresh(goblin);
        host.server().overworld().addFreshEntity(goblin);
        assertTrue(SkillAPI.getSkillsFrom(goblin).getSkill(GREAT_SAGE).isPresent());
        assertEquals(sage, MobSkillHooks.snapshot(goblin));
        // An EP bonus of 200 with nothing applied yet is split in half, so the aura base rises by
        // (200 − 0) / 2 = 100.
        assertEquals(aura + 100, goblin.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue());
        // Applying again with 200 already applied gives a delta of (200 − 200) / 2 = 0, so the
        // bonus is never counted twice.
        EntityOverrides.applyMobEP(goblin);
        assertEquals(aura + 100, goblin.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue());
        assertEquals(200D, goblin.frameworkControl$getAppliedEP());
    }
}
