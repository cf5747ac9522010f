// Stand-in for Minecraft's advancement tree node (the engine is not served here).
package net.minecraft.advancements;

/**
 * Unlike Minecraft's node, this one has no getters for its holder or parent and keeps no children.
 */
public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
    }
}
