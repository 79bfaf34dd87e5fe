// Stand-in for the host game: the single-player server: the overworld, its folder, players, ticks and saves.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A new server on a folder that was saved reads back its blocks, block entities, saved data,
 * game time and, when they join again, its players.
 */
public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess() { };
    private final Path worldFolder;
    private final ServerLevel overworld;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.worldFolder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        overworld = new ServerLevel(this, Level.OVERWORLD, this.worldFolder);
        if (Files.exists(blocksFile())) overworld.loadBlocks(read(blocksFile()));
        Path levelData = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (Files.exists(levelData)) {
            CompoundTag data = read(levelData).getCompound("Data");
            overworld.setGameTime(data.getLong("Time"), data.getLong("DayTime"));
        }
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld exists in this stub; the game's server also has the nether and the end.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return dimension.equals(Level.OVERWORLD) ? overworld : null; }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    /**
     * A player joins the overworld with the offline id of the name, standing on the grass at the
     * origin, or where and with what it had when the world was saved.
     */
    public ServerPlayer joinPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, overworld, new GameProfile(id, name));
        player.setPos(0.5, 64, 0.5);
        Path file = playerFile(id);
        if (Files.exists(file)) loadPlayer(player, read(file));
        overworld.addPlayer(player);
        return player;
    }

    /**
     * One server tick: block ticks, each player's tick (inventory, then the open menu's check),
     * ServerTickEvent.Post, then game time moves on.
     */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        for (ServerPlayer player : List.copyOf(overworld.players())) player.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        // Game time moves on after ServerTickEvent.Post in this stub. In the game, each level
        // advances its time inside its own tick, before the block ticks.
        overworld.tickTime();
    }

    /** The world save: saved data, blocks and block entities, game time and players. */
    public void saveAll() {
        write(overworld.save(), blocksFile());
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld.getGameTime());
        data.putLong("DayTime", overworld.getDayTime());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        write(root, getWorldPath(LevelResource.LEVEL_DATA_FILE));
        for (ServerPlayer player : overworld.players()) write(savePlayer(player), playerFile(player.getUUID()));
    }

    /**
     * Changed blocks go to one NBT file in this stub, where the game stores chunks in region
     * files.
     */
    private Path blocksFile() { return worldFolder.resolve("region").resolve("blocks.dat"); }

    private Path playerFile(UUID id) { return getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat"); }

    /**
     * Position, rotation and game mode use this stub's own keys (X, Y, Z, YRot and the mode's
     * name), not the game's Pos and Rotation lists and numeric playerGameType.
     */
    private CompoundTag savePlayer(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", player.getX());
        tag.putDouble("Y", player.getY());
        tag.putDouble("Z", player.getZ());
        tag.putDouble("YRot", player.getYRot());
        tag.putInt("SelectedItemSlot", player.getInventory().selected);
        tag.putString("GameType", player.gameMode.getGameModeForPlayer().name());
        ListTag items = new ListTag();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) continue;
            CompoundTag row = new CompoundTag();
            row.putInt("Slot", slot);
            row.put("Item", inventory.getItem(slot).save(registryAccess));
            items.add(row);
        }
        tag.put("Inventory", items);
        return tag;
    }

    private void loadPlayer(ServerPlayer player, CompoundTag tag) {
        player.setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        player.setYRot((float) tag.getDouble("YRot"));
        player.getInventory().selected = tag.getInt("SelectedItemSlot");
        player.setGameMode(GameType.valueOf(tag.getString("GameType")));
        ListTag items = tag.getList("Inventory", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag row = items.getCompound(i);
            ItemStack.parse(registryAccess, row.getCompound("Item")).ifPresent(stack -> player.getInventory().setItem(row.getInt("Slot"), stack));
        }
    }

    private static CompoundTag read(Path file) {
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(CompoundTag tag, Path file) {
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
