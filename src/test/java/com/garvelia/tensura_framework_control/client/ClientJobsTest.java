/*
 * Drives the mod's client screens through the HostExample's joined client. Helpers read private
 * screen members by name through UiSmokeClicks, type into boxes, click buttons and press the panel
 * key. send waits for the server and its 250 ms request guard before the next action. Each test
 * checks its effect in the world's rules.json on disk and in the client snapshot. Together they
 * cover the panel, the skill roster screens, read-only browsing without the network channel, and
 * the settings screen.
 */
package com.garvelia.tensura_framework_control.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.example.HostExample;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's jobs, clicked through the screens of the example's joined client. */
class ClientJobsTest {
    @TempDir
    Path folder;
    private HostExample host;
    private Minecraft game;

    @BeforeEach
    void start() throws Exception {
        host = HostExample.start(folder, 2);
        game = Minecraft.getInstance();
        // The key is switched on before each test because one test turns it off and the settings
        // test saves that preference to ui.json.
        FrameworkControlClient.setKeybindingEnabled(true);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private Rules saved() throws Exception {
        return new RuleStore(host.server().getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/tensura_framework_control/rules.json")).read();
    }

    private static Object member(Screen screen, String name) throws ReflectiveOperationException {
        return UiSmokeClicks.member(screen, name);
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(Screen screen) throws ReflectiveOperationException {
        // filtered holds the rows currently shown after the tab and the search are applied, in
        // display order.
        return ((List<CatalogEntry>) member(screen, "filtered")).stream().map(CatalogEntry::key).toList();
    }

    private void type(Screen screen, EditBox box, String text) {
        // The box is focused through the screen. The key is then pressed until the box is empty,
        // so the new text replaces the old.
        assertTrue(UiSmokeClicks.widget(screen, box));
        while (!box.getValue().isEmpty()) screen.keyPressed(259, 0, 0);
        for (char character : text.toCharArray()) screen.charTyped(character, 0);
    }

    private boolean click(Screen screen, String button) throws ReflectiveOperationException {
        // Returns false when the screen does not take the click, which the tests use to check that
        // a button is inactive.
        return UiSmokeClicks.widget(screen, (Button) member(screen, button));
    }

    /** Clicks the button, then lets the server take the request; the server refuses a second one within 250 ms. */
    private void send(Screen screen, String button) throws Exception {
        assertTrue(click(screen, button));
        host.tick();
        // 260 ms leaves a margin over the server's 250 ms guard.
        Thread.sleep(260);
    }

    private void pressPanelKey() {
        KeyMapping key = Arrays.stream(game.options.keyMappings)
                .filter(mapping -> mapping.getName().equals("key.tensura_framework_control.open")).findFirst().orElseThrow();
        // A press and a release, followed by ticks so the client reacts to the key.
        key.setDown(true);
        key.setDown(false);
        host.tick();
        host.tick();
    }

    private FrameworkControlScreen openedFromCommand() {
        // The command with no arguments gives no chat reply and opens the panel.
        assertTrue(host.command("tensuracontrol").isEmpty());
        return assertInstanceOf(FrameworkControlScreen.class, game.screen);
    }

    @Test
    void panelOpensFromCommandAndKeyWithTabsRowsAndSearch() throws Exception {
        FrameworkControlScreen panel = openedFromCommand();
        // The panel opens on the skill tab.
        assertEquals(List.of("skill:tensura:great_sage", "skill:tensura:magic_sense", "skill:tensura:predator"), rows(panel));
        assertTrue(UiSmokeClicks.tab(panel, "race"));
        assertEquals(List.of("race:tensura:human"), rows(panel));
        assertTrue(UiSmokeClicks.tab(panel, "mob"));
        assertTrue(rows(panel).containsAll(List.of("mob:tensura:goblin", "mob:minecraft:zombie", "mob:minecraft:cow")));
        // Searching for goblin narrows the mob tab to a single row.
        type(panel, (EditBox) member(panel, "search"), "goblin");
        assertEquals(List.of("mob:tensura:goblin"), rows(panel));
        // The screen render event draws the panel on its own canvas and skips the outer pass.
        assertTrue(NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(panel,
                new GuiGraphics(game, new MultiBufferSource.BufferSource()), 40, 90, 0F)).isCanceled());

        game.setScreen(null);
        pressPanelKey();
        assertInstanceOf(FrameworkControlScreen.class, game.screen);

        game.setScreen(null);
        // With the keybinding switched off, the same key press opens nothing.
        FrameworkControlClient.setKeybindingEnabled(false);
        pressPanelKey();
        assertNull(game.screen);
    }

    @Test
    void savingAFieldValueAndResettingItGoThroughTheServer() throws Exception {
        FrameworkControlScreen panel = openedFromCommand();
        assertTrue(UiSmokeClicks.tab(panel, "mob"));
        // Rows are clicked by their index in the filtered list.
        assertTrue(UiSmokeClicks.catalogRow(panel, rows(panel).indexOf("mob:tensura:goblin")));
        CatalogEntry goblin = FrameworkControlClient.snapshot().catalog().stream()
                .filter(row -> row.key().equals("mob:tensura:goblin")).findFirst().orElseThrow();
        assertTrue(UiSmokeClicks.field(panel, goblin, "ep_bonus"));
        EditBox value = (EditBox) member(panel, "value");

        // -5 is out of range for ep_bonus, so the save button does not take the click and nothing
        // is sent.
        type(panel, value, "-5");
        assertFalse(click(panel, "save"), "a value out of range is not sent");
        type(panel, value, "200");
        // A save from revision 0 writes 200 and brings the client snapshot to revision 1. It also
        // clears the pending edit and shows the saved status.
        send(panel, "save");
        assertEquals(200D, saved().get("mob:tensura:goblin", "ep_bonus"));
        assertEquals(1, FrameworkControlClient.snapshot().rules().revision());
        assertNull(((PanelEditSession) member(panel, "editing")).pending());
        assertEquals(translatedText("tensura_framework_control.saved"), ((Component) member(panel, "status")).getString());

        // Resetting the only property removes it, and Rules then drops the emptied goblin entry,
        // so entries is empty at revision 2.
        send(panel, "reset");
        assertEquals(2, saved().revision());
        assertTrue(saved().entries().isEmpty());
    }

    private static String translatedText(String key) {
        return Component.translatable(key).getString();
    }

    private RaceSkillConfigScreen roster(String tab, String key) throws Exception {
        FrameworkControlScreen panel = openedFromCommand();
        assertTrue(UiSmokeClicks.tab(panel, tab));
        assertTrue(UiSmokeClicks.catalogRow(panel, rows(panel).indexOf(key)));
        // The raceSkills button opens the roster for the selected race or mob row.
        assertTrue(click(panel, "raceSkills"));
        return assertInstanceOf(RaceSkillConfigScreen.class, game.screen);
    }

    private void select(RaceSkillConfigScreen roster, String skill) throws Exception {
        // The roster lists skills under skill: keys and remembers the bare id of the selected one.
        assertTrue(UiSmokeClicks.catalogRow(roster, rows(roster).indexOf("skill:" + skill)));
        assertEquals(skill, member(roster, "selectedId"));
    }

    @Test
    void rosterIncludesExcludesRestoresAndResetsAll() throws Exception {
        RaceSkillConfigScreen roster = roster("race", "race:tensura:human");
        select(roster, "tensura:great_sage");
        // Include adds the selected skill to intrinsicAdd, and exclude adds it to intrinsicRemove.
        send(roster, "include");
        assertEquals(List.of("tensura:great_sage"), saved().raceSkillPolicy("race:tensura:human").intrinsicAdd());
        select(roster, "tensura:magic_sense");
        send(roster, "exclude");
        assertEquals(List.of("tensura:magic_sense"), saved().raceSkillPolicy("race:tensura:human").intrinsicRemove());
        // Restore drops only the change made to the selected skill, magic_sense here, so
        // great_sage stays included.
        send(roster, "restore");
        assertEquals(new RaceSkillPolicy(List.of("tensura:great_sage"), List.of(), List.of(), List.of()),
                saved().raceSkillPolicy("race:tensura:human"));
        // Reset all removes the race's policy, and four saves have brought the revision to 4.
        send(roster, "resetAll");
        assertTrue(saved().raceSkills().isEmpty());
        assertEquals(4, saved().revision());

        game.setScreen(null);
        RaceSkillConfigScreen mobs = roster("mob", "mob:tensura:goblin");
        select(mobs, "tensura:predator");
        send(mobs, "include");
        // On a mob row, include also writes to intrinsicAdd.
        assertEquals(List.of("tensura:predator"), saved().mobSkillPolicy("mob:tensura:goblin").intrinsicAdd());
    }

    @Test
    void withoutTheChannelThePanelOpensReadOnlyOnTheLocalCatalog() throws Exception {
        // A connection with no channels makes the key open the panel in local browse mode, on the
        // client's own catalog.
        game.setConnection(new ClientPacketListener(Set.of()));
        pressPanelKey();
        FrameworkControlScreen panel = assertInstanceOf(FrameworkControlScreen.class, game.screen);
        assertTrue(FrameworkControlClient.isLocalBrowse());
        assertFalse(FrameworkControlClient.snapshot().canEdit());
        assertEquals(List.of("skill:tensura:great_sage", "skill:tensura:magic_sense", "skill:tensura:predator"), rows(panel));
        // Browsing is read-only: the save button is hidden and the server rules stay empty.
        assertFalse(((Button) member(panel, "save")).visible);
        assertEquals(Rules.empty(), FrameworkControl.rules());
    }

    @Test
    void settingsScreenSavesTheKeyPreferenceAndCancelWritesNothing() throws Exception {
        var container = ModList.get().getModContainerById(FrameworkControl.ID).orElseThrow();
        Path file = Platform.getConfigFolder().resolve("tensura_framework_control/ui.json");
        // The settings screen is opened through the IConfigScreenFactory that the mod registers.
        game.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
        Screen settings = assertInstanceOf(ClientUiConfigScreen.class, game.screen);
        // Save takes no click until a setting changes.
        assertFalse(click(settings, "save"), "nothing to save before a change");
        assertTrue(click(settings, "keybinding"));
        // Saving closes the screen and writes the switched-off key preference to ui.json.
        assertTrue(click(settings, "save"));
        assertNull(game.screen);
        assertFalse(FrameworkControlClient.keybindingEnabled());
        assertTrue(Files.readString(file).contains("false"));

        String before = Files.readString(file);
        game.setScreen(FrameworkControlClient.configScreen(null));
        assertTrue(click(game.screen, "keybinding"));
        // Cancel after a toggle leaves both the file and the current setting unchanged.
        assertTrue(click(game.screen, "cancel"));
        assertEquals(before, Files.readString(file));
        assertFalse(FrameworkControlClient.keybindingEnabled());
    }
}
