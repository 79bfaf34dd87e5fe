// Stand-in for the host game: a config's values with comments and defaults.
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

    public List<ConfigValue<?>> getValues() { return values; }

    @Override public void loadDefaults() {
        values.forEach(value -> value.reset());
        loaded = true;
    }

    @Override public boolean isLoaded() { return loaded; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path, comment, defaultValue);
            values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private T value;
        private ModConfigSpec spec;

        ConfigValue(String path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        void reset() { value = defaultValue; }

        public String getPath() { return path; }
        public String getComment() { return comment; }
        public T getDefault() { return defaultValue; }

        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded");
            return value;
        }

        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        public boolean getAsBoolean() { return get(); }
    }
}
