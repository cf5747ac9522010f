// Stand-in for Mojang's Brigadier command context (the library is not served here): what a running command sees.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final CommandNode<S> node;

    public CommandContext(S source, String input, CommandNode<S> node) {
        this.source = source;
        this.input = input;
        this.node = node;
    }

    /**
     * Brigadier's context also exposes the input and the parsed arguments; here only the source
     * can be read back.
     */
    public S getSource() { return source; }
}
