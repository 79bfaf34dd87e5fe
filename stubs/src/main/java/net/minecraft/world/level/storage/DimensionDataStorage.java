// Stand-in for the host game: a level's saved data by name: one instance each, read from its file once.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            data = read(factory, name);
            if (data == null) data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        File file = getDataFile(name);
        if (!file.exists()) return null;
        try {
            // The stored tag goes to the deserializer as read; the game first upgrades it from its
            // DataVersion with the factory's data fix type, which this Factory lacks.
            return factory.deserializer().apply(NbtIo.readCompressed(file.toPath()).getCompound("data"), registries);
        } catch (Exception e) {
            LoggerFactory.getLogger(DimensionDataStorage.class).error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    /** Each dirty saved data writes its file. */
    public void save() {
        cache.forEach((name, data) -> data.save(getDataFile(name), registries));
    }
}
