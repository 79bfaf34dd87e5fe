// Stand-in for the host game: a block-state property holding a direction.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class DirectionProperty extends Property<Direction> {
    private DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    public static DirectionProperty create(String name, Direction... values) { return new DirectionProperty(name, List.of(values)); }

    @Override public String getName(Direction value) { return value.getName(); }
}
