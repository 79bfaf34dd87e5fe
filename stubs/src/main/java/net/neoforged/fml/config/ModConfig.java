// Stand-in for the host game: a mod's registered config of one type.
package net.neoforged.fml.config;

import java.util.Locale;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public IConfigSpec getSpec() { return spec; }

    /** The file under the game folder's config folder, e.g. mymod-client.toml. */
    public String getFileName() { return fileName; }
}
