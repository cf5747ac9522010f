// Stand-in for Mojang's Brigadier dispatcher (the library is not served here): holds the literal command tree
// and parses and runs a typed line against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR = ' ';
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Walks the tree one space-separated word at a time, seeing only the children whose requirement
     * the source meets, and runs the command of the node reached by the last word.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length() || node == root) {
            int end = input.indexOf(ARGUMENT_SEPARATOR, cursor);
            if (end < 0) end = input.length();
            String word = input.substring(cursor, end);
            // Children are found only by their exact literal name; Brigadier also parses argument
            // nodes and follows redirects and forks, none of which exist here.
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source))
                throw new CommandSyntaxException(node == root ? "Unknown or incomplete command, see below for error"
                        : "Incorrect argument for command", input, cursor);
            node = child;
            cursor = end == input.length() ? end : end + 1;
            if (end < input.length() && cursor == input.length())
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, end);
        }
        Command<S> command = node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, cursor);
        return command.run(new CommandContext<>(source, input, node));
    }
}
