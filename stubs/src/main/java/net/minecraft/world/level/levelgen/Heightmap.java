// Stand-in for the host game: the kinds of surface height.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING
    }
}
