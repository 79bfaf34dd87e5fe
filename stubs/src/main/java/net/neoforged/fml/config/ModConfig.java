// Stand-in for the host game: a mod's registered config of one type.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public ModContainer getModContainer() { return container; }
}
