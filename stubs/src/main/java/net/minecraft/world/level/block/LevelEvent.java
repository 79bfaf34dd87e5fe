// Stand-in for the host game: ids of level effects.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {}
}
