// Stand-in for Minecraft's saved server entry (the game is not served here).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    /**
     * The type is dropped here, whereas Minecraft keeps it.
     */
    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
