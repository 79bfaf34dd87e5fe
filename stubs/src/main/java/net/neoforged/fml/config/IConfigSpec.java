// Stand-in for the host game: a config's shape, which the loader fills.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** The loader fills the values from the config file; a missing file or value keeps its default. */
    void load(Path file);

    boolean isLoaded();
}
