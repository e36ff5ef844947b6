// Stand-in for Minecraft's ServerChunkCache (not the real class): the server level's chunk access (every chunk is loaded).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ServerLevel level;
    private final RandomState randomState;

    public ServerChunkCache(ServerLevel level) { this.level = level; this.randomState = new RandomState(level.getSeed()); }

    public ChunkGenerator getGenerator() { return level.generator(); }
    public RandomState randomState() { return randomState; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }
    public boolean hasChunk(int x, int z) { return true; }
}
