// Stand-in for Minecraft's client settings as the server sees them (the engine is not served here).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, int modelCustomisation) {
    /** English, view distance 2, every skin layer shown. */
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, 0x7F);
    }
}
