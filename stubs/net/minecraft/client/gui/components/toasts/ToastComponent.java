// Stand-in for Minecraft's toast (popup notice) queue (the game is not served here).
package net.minecraft.client.gui.components.toasts;

/** No toasts are ever shown here; clear() empties nothing. */
public class ToastComponent {
    public void clear() {
    }
}
