// Stand-in for Minecraft's LevelReader (not the real class): block, chunk, height and collision queries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    int getHeight(Heightmap.Types type, int x, int z);
    Holder<Biome> getBiome(BlockPos pos);
    ChunkAccess getChunk(int x, int z);
    boolean hasChunk(int x, int z);
    boolean isClientSide();
    int getSeaLevel();
    DimensionType dimensionType();
    RegistryAccess registryAccess();
    /** Whether the box is free of block collision shapes (and, with an entity, of other solid entities ignored here). */
    boolean noCollision(Entity entity, AABB box);

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    /**
     * Minecraft's version uses the entity's collision context and yields only shapes that overlap
     * box. This stub ignores entity and returns every non-empty shape in the scanned block range,
     * whether it overlaps box or not.
     */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        java.util.List<VoxelShape> out = new java.util.ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY - 1, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            VoxelShape s = getBlockState(p).getCollisionShape(this, p).move(p.getX(), p.getY(), p.getZ());
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
