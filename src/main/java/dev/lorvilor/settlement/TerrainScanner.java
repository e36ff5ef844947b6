package dev.lorvilor.settlement;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Samples the ground under a settlement and fells the trees on its footprint.
 */
public final class TerrainScanner {

    /** Upper bound on the tree blocks one felling pass removes. */
    private static final int MAX_TREE_BLOCKS = 20_000;

    private TerrainScanner() {
    }

    /**
     * Samples the square {@code radius} blocks around the center.
     * {@code getHeight(WORLD_SURFACE)} is the first free block, so the scan starts one under it.
     */
    public static TerrainSample sample(ServerLevel level, int centerX, int centerZ, int radius) {
        TerrainSample terrain = TerrainSample.create(centerX, centerZ, radius);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int baseline = level.getMinBuildHeight();

        for (int x = terrain.minX; x < terrain.minX + terrain.size; x++) {
            for (int z = terrain.minZ; z < terrain.minZ + terrain.size; z++) {
                // WORLD_SURFACE counts every non-air block, leaves and plants included, so the
                // walk below must step through them.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                boolean ground = false;
                // Walk down past fluids, ice and cover until the first block that counts as ground.
                while (y > baseline) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    // This is checked before skip() because water is replaceable, and testing
                    // skip() first would pass it without setting the flag. Any non-empty fluid
                    // state sets the flag, including waterlogged blocks and lava.
                    if (!state.getFluidState().isEmpty()) {
                        ground = true;
                    } else if (state.is(BlockTags.ICE)) {
                        // Ice counts as water, not as surface.
                        ground = true;
                    } else if (!skip(level, cursor, state)) {
                        break;
                    }
                    y--;
                }
                // If nothing counts as ground, the walk ends at the minimum build height and that
                // Y is stored. The flag here marks water, not ground.
                terrain.set(x, z, y, ground);
            }
        }
        return terrain;
    }

    /**
     * Cover, not ground: air, trees, replaceable plants, crops and blocks without collision are
     * skipped when looking for the ground.
     */
    private static boolean skip(ServerLevel level, BlockPos pos, BlockState state) {
        return state.isAir()
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.canBeReplaced()
                || state.is(Blocks.BEE_NEST)
                || state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON)
                || state.is(Blocks.CACTUS) || state.is(Blocks.BAMBOO)
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK) || state.is(Blocks.RED_MUSHROOM_BLOCK)
                || state.is(Blocks.MUSHROOM_STEM)
                || state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Flood-fills every tree overlapping the footprint and removes it whole. Returns the blocks cut.
     *
     * <p>Seeds are logs inside the footprint radius; the fill itself may reach up to 6 blocks
     * beyond it, and never below the sampled ground.
     */
    public static int fellTrees(ServerLevel level, TerrainSample actualGround,
            int centerX, int centerZ, int radius) {
        final int fillRadius = radius + 6;
        // The set is shared across all seed columns, so a tree already reached from an earlier
        // column is never queued again.
        Set<Long> seen = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int removed = 0;

        for (int dx = -radius; dx <= radius && removed < MAX_TREE_BLOCKS; dx++) {
            for (int dz = -radius; dz <= radius && removed < MAX_TREE_BLOCKS; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                int x = centerX + dx, z = centerZ + dz;
                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);

                // Seed the fill with every log above the ground in this column.
                for (int y = actualGround.ground(x, z) + 1; y < surface; y++) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    if (state.is(BlockTags.LOGS) && seen.add(cursor.asLong())) {
                        frontier.add(cursor.immutable());
                    }
                }

                while (!frontier.isEmpty() && removed < MAX_TREE_BLOCKS) {
                    BlockPos current = frontier.poll();
                    BlockState state = level.getBlockState(current);
                    if (!isTree(state)) {
                        continue;
                    }
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(current, Blocks.AIR.defaultBlockState(), 2);
                    removed++;
                    for (Direction d : Direction.values()) {
                        BlockPos next = current.relative(d);
                        int nx = next.getX() - centerX, nz = next.getZ() - centerZ;
                        // For example, radius 20 gives fillRadius 26, so neighbours beyond a
                        // squared distance of 676 from the center are skipped.
                        if (nx * nx + nz * nz > fillRadius * fillRadius) {
                            continue;
                        }
                        // Outside the sample this reads the nearest edge column's ground, since
                        // lookups clamp.
                        if (next.getY() <= actualGround.ground(next.getX(), next.getZ())) {
                            continue;
                        }
                        // A neighbour is marked seen even when it is not a tree, so it is never
                        // tested again in this pass.
                        if (seen.add(next.asLong()) && isTree(level.getBlockState(next))) {
                            frontier.add(next);
                        }
                    }
                }
                // Once the cap is hit, queued blocks are dropped and a tree may be left partly
                // standing.
                frontier.clear();
            }
        }
        return removed;
    }

    static boolean isTree(BlockState state) {
        if (state.is(BlockTags.LOGS)) {
            return true;
        }
        if (state.is(BlockTags.LEAVES)) {
            // Persistent leaves are not part of a natural tree.
            return !state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT);
        }
        return state.is(Blocks.VINE) || state.is(Blocks.COCOA) || state.is(Blocks.BEE_NEST);
    }
}
