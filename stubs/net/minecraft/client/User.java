// Stand-in for Minecraft's signed-in user (the game is not served here).
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
