// Stand-in for Minecraft's server-transfer state (the game is not served here).
package net.minecraft.client.multiplayer;

/** Carries nothing here; the callers pass null. */
public class TransferState {
}
