// Stand-in for the host game: mirroring across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/**
 * The stub lacks the game's mirror(int, int) and rotation(); the direction methods match it.
 */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction direction) {
        if (this == LEFT_RIGHT && (direction == Direction.NORTH || direction == Direction.SOUTH)) return direction.getOpposite();
        if (this == FRONT_BACK && (direction == Direction.EAST || direction == Direction.WEST)) return direction.getOpposite();
        return direction;
    }

    public Rotation getRotation(Direction direction) {
        return mirror(direction) != direction ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
