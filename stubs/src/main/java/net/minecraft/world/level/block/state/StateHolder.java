// Stand-in for the host game: one combination of property values; setValue gives the shared sibling.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> table;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    void setTable(Map<Map<Property<?>, Comparable<?>>, S> table) { this.table = table; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
        key.put(property, value);
        return table.get(key);
    }

    /**
     * Values print as a map keyed by each property's name and value list; the game writes
     * name=value pairs in square brackets.
     */
    @Override public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
}
