// Stand-in for Minecraft's LevelChunk (not the real class): a view of one chunk of a level (blocks and block entities live in the level).
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Unlike Minecraft's LevelChunk, which stores its own block sections and block entities, this stub
 * keeps none and passes every read to the level.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }

    public Level getLevel() { return level; }
    @Override public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(chunkPos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, chunkPos.getBlockX(x & 15), chunkPos.getBlockZ(z & 15)) - 1; }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
