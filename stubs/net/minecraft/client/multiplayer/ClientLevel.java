// Stand-in for Minecraft's client-side world (the game is not served here).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** A client world; disconnect() only marks it as left. */
public class ClientLevel extends Level {
    private boolean disconnected;

    public ClientLevel() {
        super(true);
    }

    public void disconnect() {
        disconnected = true;
    }

    public boolean isDisconnected() {
        return disconnected;
    }
}
