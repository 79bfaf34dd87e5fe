// Stand-in for the host game: an explosion; nothing explodes on the stand-in.
package net.minecraft.world.level;

public class Explosion {
}
