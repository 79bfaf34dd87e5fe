// Stand-in for the host game: a config's values with their defaults, read from and saved to the config file as name = value lines.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        values.forEach(value -> value.spec = this);
    }

    /** Each value takes its default, then the value of its name = value line in the file, where that line reads. */
    @Override public void load(Path file) {
        this.file = file;
        values.forEach(ConfigValue::reset);
        try {
            if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
                String[] entry = line.split("=", 2);
                if (entry.length < 2) continue;
                for (ConfigValue<?> value : values) if (value.path.equals(entry[0].trim())) value.read(entry[1].trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loaded = true;
    }

    @Override public boolean isLoaded() { return loaded; }

    public List<ConfigValue<?>> getValues() { return values; }

    /** Writes every value to the file the config was loaded from. */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, values.stream().map(value -> value.path + " = " + value.value).toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments are not written to the config file here. */
        public Builder comment(String comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path, defaultValue);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        T value;
        private ModConfigSpec spec;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        void reset() { value = defaultValue; }

        /** Takes the value a config file line gives, where it reads as one. */
        void read(String text) {}

        public String getPath() { return path; }

        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded");
            return value;
        }

        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue); }

        @Override void read(String text) { if (text.equals("true") || text.equals("false")) value = Boolean.valueOf(text); }
    }
}
