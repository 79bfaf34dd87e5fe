// Stand-in for the host game: access to the registries while reading or writing data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
