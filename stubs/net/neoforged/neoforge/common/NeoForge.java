// Stand-in for NeoForge's game event bus holder (the loader is not served here).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** Game events; whoever plays the game posts them. */
    public static final IEventBus EVENT_BUS = IEventBus.create();

    private NeoForge() {}
}
