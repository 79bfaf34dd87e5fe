// Stand-in for the host game: a mod's registered config of one type.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final IConfigSpec spec;

    public ModConfig(IConfigSpec spec) {
        this.spec = spec;
    }

    public IConfigSpec getSpec() { return spec; }
}
