// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

public class Player {
    private final String name;

    public Player(String name) { this.name = name; }
    /**
     * getName returns a String here; Minecraft's returns a Component.
     */
    public String getName() { return name; }
}
