// Stand-in for the host game: a config's values with their defaults, readable once the config is loaded.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        values.forEach(value -> value.spec = this);
    }

    @Override public void loadDefaults() {
        values.forEach(ConfigValue::reset);
        loaded = true;
    }

    @Override public boolean isLoaded() { return loaded; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments only go into the config file, which is not written here. */
        public Builder comment(String comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(defaultValue);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private T value;
        private ModConfigSpec spec;

        ConfigValue(T defaultValue) { this.defaultValue = defaultValue; }

        void reset() { value = defaultValue; }

        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded");
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }
}
