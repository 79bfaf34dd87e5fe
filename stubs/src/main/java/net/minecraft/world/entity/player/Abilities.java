// Stand-in for the host game: what a player's game mode allows.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayBuild = true;
    public boolean instabuild;
}
