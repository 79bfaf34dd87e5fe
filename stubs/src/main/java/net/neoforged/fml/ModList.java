// Stand-in for the host game: the loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * This stub lacks NeoForge's isLoaded, and mods enter only through the package-private add.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    void add(ModContainer container) { mods.put(container.getModId(), container); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }


}
