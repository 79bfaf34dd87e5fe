package ai.ralbevik.measurement.platform;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One tablet's photo album: its PNG files and an index of their records, kept under the world
 * folder beside the terrain maps. Files are written to a temporary file, then moved over the target.
 */
public final class PhotoStore {
    /** region is "" when the photo was not taken inside a saved region; frame is a PhotoFormat.Frame ordinal. */
    public record Photo(UUID id, long time, String author, String region, int x, int y, int z, String dimension, int frame) {}

    private static final Gson JSON = new Gson();
    private final Path directory;

    private PhotoStore(Path directory) {
        this.directory = directory;
    }

    public static PhotoStore of(ServerLevel level, UUID tablet) {
        return new PhotoStore(level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("haibaras_traverse_photos").resolve(tablet.toString()));
    }

    /** The album, oldest first. */
    public List<Photo> list() throws IOException {
        Path index = directory.resolve("album.json");
        if (!Files.isRegularFile(index)) return List.of();
        return List.of(JSON.fromJson(Files.readString(index, StandardCharsets.UTF_8), Photo[].class));
    }

    public static String json(List<Photo> photos) {
        return JSON.toJson(photos);
    }

    /** The photo's PNG, or null when the album has no such photo. */
    public byte[] read(UUID id) throws IOException {
        if (list().stream().noneMatch(photo -> photo.id().equals(id))) return null;
        return Files.readAllBytes(directory.resolve(id + ".png"));
    }

    public void add(Photo photo, byte[] png) throws IOException {
        List<Photo> photos = new ArrayList<>(list());
        photos.add(photo);
        // The image lands before the index names it, so a listed photo always has its file.
        atomic(directory.resolve(photo.id() + ".png"), png);
        atomic(directory.resolve("album.json"), json(photos).getBytes(StandardCharsets.UTF_8));
    }

    public boolean delete(UUID id) throws IOException {
        List<Photo> photos = new ArrayList<>(list());
        if (!photos.removeIf(photo -> photo.id().equals(id))) return false;
        atomic(directory.resolve("album.json"), json(photos).getBytes(StandardCharsets.UTF_8));
        Files.deleteIfExists(directory.resolve(id + ".png"));
        return true;
    }

    private void atomic(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, "photo-", ".tmp");
        try {
            Files.write(temporary, bytes);
            try { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException error) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temporary); }
    }
}
