// Stand-in for the host game: every state of a block, one per combination of its properties.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final List<Property<?>> properties;
    private final List<S> states;

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        // Properties combine in the order they were added, so any() holds the first value of each.
        // The game orders properties by name.
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> created = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            S state = factory.create(owner, values);
            table.put(values, state);
            created.add(state);
        }
        created.forEach(state -> state.setTable(table));
        this.states = List.copyOf(created);
    }

    public S any() { return states.get(0); }
    public List<S> getPossibleStates() { return states; }

    public Property<?> getProperty(String name) {
        return properties.stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected; the game also rejects badly formed names and
                // properties with fewer than two values.
                if (properties.stream().anyMatch(p -> p.getName().equals(property.getName())))
                    throw new IllegalArgumentException("Duplicate property " + property.getName());
                properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
