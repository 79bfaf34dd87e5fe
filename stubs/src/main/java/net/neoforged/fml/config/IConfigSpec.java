// Stand-in for the host game: a config's shape, which the loader fills.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** The loader fills the values; the stand-in keeps their defaults. */
    void loadDefaults();

    boolean isLoaded();
}
