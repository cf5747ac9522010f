/*
 * Checks on a running server that the shortcut-management subcommand of tensuracontrol is gone at
 * every permission level tested. It also checks that the panel command and the reload, export and
 * save-defaults subcommands stay registered with their permission requirement. The client ui.json
 * and the rules revision are captured first, and afterwards the test asserts that neither changed.
 * require throws an AssertionError on the first condition that fails.
 */
package com.garvelia.tensura_framework_control.validation;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.garvelia.tensura_framework_control.FrameworkControl;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

final class UiAccessCommandSmoke {
    private UiAccessCommandSmoke() {
    }

    static void run(MinecraftServer server) throws Exception {
        Path path = Platform.getConfigFolder().resolve("tensura_framework_control/ui.json");
        // Records whether ui.json exists and what it contains, so the final check catches both
        // creation and edits.
        boolean existed = Files.exists(path);
        String before = existed ? Files.readString(path) : null;
        long revision = FrameworkControl.rules().revision();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        CommandSourceStack console = server.createCommandSourceStack();
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild("tensuracontrol");
        require(root != null && root.getCommand() != null, "ordinary panel command remains registered");
        require(root.getChild("keybind") == null, "server has no shortcut-management command");
        // Each permission (0, 2 and 4) combined with each argument, including an invalid one, must
        // fail to parse. A literal that is not registered gives a syntax error before any
        // permission test runs.
        for (int permission : new int[]{0, 2, 4}) {
            for (String state : new String[]{"true", "false", "invalid"}) {
                try {
                    dispatcher.execute("tensuracontrol keybind " + state, console.withPermission(permission));
                    throw new AssertionError("Removed shortcut-management command was accepted");
                } catch (CommandSyntaxException expected) {
                    // Expected at every permission level: the command is not registered.
                }
            }
        }
        for (String command : new String[]{"reload", "export", "save-defaults"}) {
            CommandNode<CommandSourceStack> node = root.getChild(command);
            // Each subcommand must refuse a source with permission 0 and accept one with
            // permission 2.
            require(node != null
                    && !node.getRequirement().test(console.withPermission(0))
                    && node.getRequirement().test(console.withPermission(2)), "ordinary administrator command keeps its permissions: " + command);
        }
        // Passes if the file is still absent, or is still present with identical text.
        require(Files.exists(path) == existed && (!existed || Files.readString(path).equals(before)), "server does not create or modify client ui.json");
        require(FrameworkControl.rules().revision() == revision, "shortcut command removal does not alter world rules");
        FrameworkControl.LOG.info("""
                FRAMEWORK_CONTROL_KEYBIND_CLIENT_ONLY_SERVER_PASS \
                removed_command=true config_untouched=true ordinary_commands=true permissions_unchanged=true""");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
