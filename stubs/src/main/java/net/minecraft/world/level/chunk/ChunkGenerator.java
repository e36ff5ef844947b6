// Stand-in for Minecraft's ChunkGenerator (not the real class): a flat layered terrain and its single-biome source.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkGenerator {
    private final BiomeSource biomeSource;
    private final int minY, seaLevel;
    private final List<BlockState> layers;

    /** layers.get(i) is the state at y = minY + i; above the last layer is air. */
    public ChunkGenerator(BiomeSource biomeSource, int minY, List<BlockState> layers, int seaLevel) {
        this.biomeSource = biomeSource; this.minY = minY; this.layers = List.copyOf(layers); this.seaLevel = seaLevel;
    }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public int getSeaLevel() { return seaLevel; }
    public BlockState layerAt(int y) {
        int i = y - minY;
        return i >= 0 && i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
    }
    public int topLayerY() { return minY + layers.size() - 1; }
    /** The height above the top layer matching the heightmap, from the generated terrain alone. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int y = topLayerY(); y >= minY; y--) if (type.isOpaque().test(layerAt(y))) return y + 1;
        return level.getMinBuildHeight();
    }
    /** No structures generate in the flat terrain: the nearest start recorded in the level's chunks (by /place structure), at
     *  its chunk's middle; with no placement grid here, radius and skipKnown are not used. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius, boolean skipKnown) {
        Pair<BlockPos, Holder<Structure>> nearest = null;
        BlockPos flat = new BlockPos(from.getX(), 0, from.getZ());
        for (LevelChunk chunk : level.loadedChunks()) {
            for (Holder<Structure> holder : structures) {
                StructureStart start = chunk.getStartForStructure(holder.value());
                if (start == null || !start.isValid()) continue;
                BlockPos pos = new BlockPos(chunk.getPos().getMiddleBlockX(), 0, chunk.getPos().getMiddleBlockZ());
                if (nearest == null || pos.distSqr(flat) < nearest.getFirst().distSqr(flat)) nearest = Pair.of(pos, holder);
            }
        }
        return nearest;
    }
}
