// Stand-in for the host game: data a level keeps in a file of its own, written when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.slf4j.LoggerFactory;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /**
     * Writes {data, DataVersion} compressed when dirty, through a temporary file. A failing
     * save(CompoundTag) throws before the file is touched; a failed write is logged.
     */
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", 3955);
        try {
            Files.createDirectories(file.toPath().getParent());
            File temp = new File(file.getPath() + ".tmp");
            NbtIo.writeCompressed(root, temp.toPath());
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LoggerFactory.getLogger(SavedData.class).error("Could not save data {}", this, e);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
