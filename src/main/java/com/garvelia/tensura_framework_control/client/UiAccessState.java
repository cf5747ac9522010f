/*
 * Holds the local on/off switch for the panel key and gates the open action on it.
 */
package com.garvelia.tensura_framework_control.client;

/**
 * Whether the panel key may open the panel. Only the local preference decides; nothing a server
 * sends changes it.
 */
public final class UiAccessState {
    /**
     * volatile, because the switch may be set and read from different threads.
     */
    private volatile boolean keybindEnabled = true;

    public void local(boolean keybindEnabled) {
        this.keybindEnabled = keybindEnabled;
    }

    public boolean allowsKeybinding() {
        return keybindEnabled;
    }

    /** Runs open only while the key is allowed. */
    public void openFromKeybinding(Runnable open) {
        if (keybindEnabled) open.run();
    }
}
