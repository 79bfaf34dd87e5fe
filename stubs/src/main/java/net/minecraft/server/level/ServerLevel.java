// Stand-in for the host game: a level on the server: players, saved data, block ticks, and its blocks on disk.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data").toFile(), server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public List<ServerPlayer> players() { return players; }

    public void addPlayer(ServerPlayer player) { players.add(player); }

    /** The players and the other entities, such as dropped items. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(players);
        all.addAll(entities);
        return all;
    }

    /**
     * Only the world border is checked; the game's check also refuses positions under spawn
     * protection.
     */
    @Override public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    @Override protected void blockChanged(BlockPos pos, BlockState state) {
        for (ServerPlayer player : players) player.connection.blockChanged(pos, state);
    }

    /**
     * Sends the block entity's update packet at once to every player. The game queues the change
     * on the chunk and sends it only to players tracking that chunk.
     */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        ClientboundBlockEntityDataPacket packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (packet != null) for (ServerPlayer player : players) player.connection.blockEntityData(packet);
    }

    /** The block ticks of this server tick. */
    public void tick() { runScheduledTicks(this); }

    /** Game time and day time move on by one. */
    public void tickTime() {
        // Day time always advances in this stub, ignoring the daylight-cycle game rule that the
        // game checks.
        gameTime++;
        dayTime++;
    }

    public void setGameTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** Writes the dirty saved data; returns the changed blocks and every block entity, for the world save. */
    public CompoundTag save() {
        // The game's level save writes its chunks itself and returns nothing. Here only the
        // changed blocks and the block entities come back, for the server to write.
        dataStorage.save();
        ListTag blocks = new ListTag(), blockEntities = new ListTag();
        for (LevelChunk chunk : getLoadedChunks()) {
            chunk.getChangedBlocks().forEach((pos, state) -> {
                CompoundTag row = new CompoundTag();
                row.putLong("Pos", pos.asLong());
                row.put("State", NbtUtils.writeBlockState(state));
                blocks.add(row);
            });
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) blockEntities.add(blockEntity.saveWithFullMetadata(registryAccess()));
        }
        CompoundTag root = new CompoundTag();
        root.put("Blocks", blocks);
        root.put("BlockEntities", blockEntities);
        return root;
    }

    /** Puts back the changed blocks and block entities a save returned. */
    public void loadBlocks(CompoundTag root) {
        ListTag blocks = root.getList("Blocks", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            BlockPos pos = BlockPos.of(blocks.getCompound(i).getLong("Pos"));
            LevelChunk chunk = getChunkAt(pos);
            if (chunk != null) chunk.store(pos, NbtUtils.readBlockState(blocks.getCompound(i).getCompound("State")));
        }
        ListTag saved = root.getList("BlockEntities", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag tag = saved.getCompound(i);
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            LevelChunk chunk = getChunkAt(pos);
            BlockEntity blockEntity = chunk == null ? null : BlockEntity.loadStatic(pos, getBlockState(pos), tag, registryAccess());
            if (blockEntity != null) chunk.setBlockEntity(blockEntity);
        }
        for (LevelChunk chunk : getLoadedChunks()) {
            for (Map.Entry<BlockPos, BlockState> entry : chunk.getChangedBlocks().entrySet()) {
                if (entry.getValue().getBlock() instanceof EntityBlock block && chunk.getBlockEntity(entry.getKey()) == null) {
                    BlockEntity blockEntity = block.newBlockEntity(entry.getKey(), entry.getValue());
                    if (blockEntity != null) chunk.setBlockEntity(blockEntity);
                }
            }
        }
    }
}
