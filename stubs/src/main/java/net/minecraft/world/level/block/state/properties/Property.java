// Stand-in for the host game: a named block-state property and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }

    /** The value as written in saved block states. */
    public String getName(T value) { return value.toString(); }

    public Optional<T> getValue(String text) {
        return values.stream().filter(value -> getName(value).equals(text)).findFirst();
    }

    @Override public String toString() { return name + values; }
}
