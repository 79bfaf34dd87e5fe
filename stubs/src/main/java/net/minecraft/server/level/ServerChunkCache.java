// Stand-in for the host game: the server level's loaded chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }

    public Iterable<LevelChunk> getLoadedChunks() { return level.getLoadedChunks(); }
}
