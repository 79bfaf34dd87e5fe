// Stand-in for the host game: hooks that ask the game's listeners about block changes.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public final class EventHooks {
    private EventHooks() {}

    /** True when a listener cancelled the placement; the stand-in has no place listeners. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        return false;
    }
}
