package dev.lorvilor.settlement;

import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Loot;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A settlement plan split into per-chunk parts, for placement during world generation and for
 * later chunk-by-chunk repair.
 */
final class WorldgenPlan {

    /** The deepest fill placed under a column. */
    private static final int MAX_FILL = 24;

    /** Upper bound on the tree blocks one repair sweep removes. */
    private static final int MAX_TREE_BLOCKS = 4_000;

    /**
     * The positions, states and shape lists are parallel: index i of each describes the same
     * block. A position set in several layers appears once per layer.
     */
    private static final class Part {
        final LongArrayList positions = new LongArrayList();
        final ObjectArrayList<BlockState> states = new ObjectArrayList<>();
        /** Parallel to positions: true for non-air blocks of layer 2 and up, which get shape updates. */
        final BooleanArrayList shape = new BooleanArrayList();
        /** column -> lowest planned non-air block Y in it. */
        final Long2IntOpenHashMap bottom = new Long2IntOpenHashMap();
        /** column -> fill block under it, or null for no fill. */
        final Long2ObjectOpenHashMap<BlockState> fill = new Long2ObjectOpenHashMap<>();
        /** position -> container loot table id */
        final Long2ObjectOpenHashMap<ResourceLocation> loot = new Long2ObjectOpenHashMap<>();
        /** positions of banner blocks */
        final LongArrayList banners = new LongArrayList();
        /** The part's positions as a set, built on first lookup. */
        LongOpenHashSet planned;

        boolean planned(long packed) {
            if (planned == null) {
                // The set is built once from the positions present at that moment. All positions
                // are added in of() before any lookup, so later additions would not show.
                planned = new LongOpenHashSet(positions);
            }
            return planned.contains(packed);
        }
    }

    final SettlementPlan meta;
    private final BoundingBox box;
    private final String faction;
    private final Long2ObjectOpenHashMap<Part> parts = new Long2ObjectOpenHashMap<>();

    private WorldgenPlan(SettlementPlan meta, BoundingBox box, String faction) {
        this.meta = meta;
        this.box = box;
        this.faction = faction;
    }

    static WorldgenPlan of(SettlementPlan plan, TerrainSample terrain, String faction) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        Long2ObjectOpenHashMap<Part> parts = new Long2ObjectOpenHashMap<>();
        // Layers run 0 to 3 in order, so when two layers share a position, the higher one is
        // placed last by place() and wins.
        for (int layer = 0; layer < 4; layer++) {
            for (Map.Entry<Long, String> entry : plan.layer(layer).entrySet()) {
                long packed = entry.getKey();
                int px = SettlementPlan.x(packed), py = SettlementPlan.y(packed), pz = SettlementPlan.z(packed);
                BlockState state = BlockStrings.parse(entry.getValue());
                Part part = parts.computeIfAbsent(
                        ChunkPos.asLong(px >> 4, pz >> 4), key -> new Part());
                part.positions.add(packed);
                part.states.add(state);
                // Only non-air blocks of layers 2 and up get shape updates. Layers 0 and 1 are
                // placed with their states as given.
                part.shape.add(layer >= 2 && !state.isAir());
                if (state.getBlock() instanceof AbstractBannerBlock) {
                    part.banners.add(packed);
                }
                if (!state.isAir()) {
                    // Y is zeroed so the key identifies the column alone.
                    long lane = BlockPos.asLong(px, 0, pz);
                    // This keeps the lowest block. On a tie, the first block seen sets the fill.
                    if (!part.bottom.containsKey(lane) || py < part.bottom.get(lane)) {
                        part.bottom.put(lane, py);
                        part.fill.put(lane, fillFor(state));
                    }
                }
                minX = Math.min(minX, px);
                minY = Math.min(minY, py);
                minZ = Math.min(minZ, pz);
                maxX = Math.max(maxX, px);
                maxY = Math.max(maxY, py);
                maxZ = Math.max(maxZ, pz);
            }
        }
        // Columns whose lowest block sits more than one block above the sampled ground get no fill.
        for (Part part : parts.values()) {
            for (var entry : part.bottom.long2IntEntrySet()) {
                long lane = entry.getLongKey();
                // For example, with ground 63, a lowest block at 64 rests on the ground and keeps
                // its fill, while one at 65 leaves a gap and gets none. Outside the sample, the
                // nearest edge column's ground is used.
                if (entry.getIntValue() > terrain.ground(BlockPos.getX(lane), BlockPos.getZ(lane)) + 1) {
                    // A null value reads the same as no entry, so fillBelow skips the column.
                    part.fill.put(lane, null);
                }
            }
        }
        // Containers with an unknown loot kind get no table.
        for (long[] container : plan.containers) {
            int columnId = (int) container[3];
            if (columnId < 0 || columnId >= SettlementPlan.LOOT_NAMES.length) {
                continue;
            }
            // A container holds x, y, z and the loot index. A container in a chunk with no planned
            // block gets no table.
            long chunk = ChunkPos.asLong((int) container[0] >> 4, (int) container[2] >> 4);
            Part part = parts.get(chunk);
            if (part != null) {
                part.loot.put(BlockPos.asLong((int) container[0], (int) container[1], (int) container[2]),
                        Ids.of("lorvilor", "settlement/" + SettlementPlan.LOOT_NAMES[columnId]));
            }
        }
        if (minX > maxX) { // fully vacant plan
            minX = maxX = plan.centerX;
            minY = maxY = plan.groundY;
            minZ = maxZ = plan.centerZ;
        }
        // The meta keeps the plan without its block maps; the blocks live in the per-chunk parts.
        WorldgenPlan result = new WorldgenPlan(plan.withoutBlocks(),
                new BoundingBox(minX, minY - MAX_FILL, minZ, maxX, maxY, maxZ), faction);
        result.parts.putAll(parts);
        return result;
    }

    /** The block filled in under a column's lowest block — null means no fill. */
    private static BlockState fillFor(BlockState bottom) {
        if (bottom.is(Blocks.GRASS_BLOCK) || bottom.is(Blocks.DIRT_PATH) || bottom.is(Blocks.PODZOL)
                || bottom.is(Blocks.MYCELIUM) || bottom.is(Blocks.FARMLAND) || bottom.is(Blocks.MOSS_BLOCK)
                || bottom.is(Blocks.SNOW_BLOCK) || bottom.is(Blocks.COARSE_DIRT)) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (bottom.getBlock() instanceof FallingBlock) {
            // Red sand is tested before the sand tag because the tag includes it. Falling blocks
            // are never returned as fill.
            return bottom.is(Blocks.RED_SAND) ? Blocks.RED_SANDSTONE.defaultBlockState()
                    : bottom.is(BlockTags.SAND) ? Blocks.SANDSTONE.defaultBlockState()
                    : Blocks.COBBLESTONE.defaultBlockState();
        }
        // This is judged without a world, at the origin. Only full opaque cubes are copied down;
        // partial or see-through blocks get no fill.
        if (bottom.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
            return bottom;
        }
        return null;
    }

    BoundingBox box() {
        return box;
    }

    /** Whether the plan holds a block at this position. */
    boolean planned(BlockPos pos) {
        Part part = parts.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return part != null && part.planned(pos.asLong());
    }

    /** Whether the plan has anything for this chunk. */
    boolean covers(ChunkPos chunk) {
        // True only for chunks holding at least one planned block. Loot alone never creates a
        // part.
        return parts.containsKey(chunk.toLong());
    }

    private static boolean loose(BlockState state) {
        // Fluids (including waterlogged blocks) and replaceable plants are overwritten by the
        // fill; any other block ends it.
        return state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced();
    }

    /**
     * Stamps the settlement's slice into a chunk: the planned blocks, the fill under them,
     * container loot and faction banners.
     */
    void place(WorldGenLevel level, BoundingBox chunkBox, ChunkPos chunk, RandomSource random) {
        Part part = parts.get(chunk.toLong());
        if (part == null) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < part.positions.size(); i++) {
            cursor.set(part.positions.getLong(i));
            // During generation, only blocks inside this chunk's box are written. Neighbouring
            // chunks place their own share from the same plan.
            if (!chunkBox.isInside(cursor) || level.isOutsideBuildHeight(cursor)) {
                continue;
            }
            level.setBlock(cursor, part.states.get(i), 2);
            if (part.shape.getBoolean(i)) {
                // The position is queued so the game fixes the block's shape against its
                // neighbours once they exist.
                level.getChunk(cursor).markPosForPostprocessing(cursor);
            }
        }
        // Loot and banners come after the blocks because they need the block entities those blocks
        // create.
        fillBelow(level, part, chunkBox);
        for (var entry : part.loot.long2ObjectEntrySet()) {
            cursor.set(entry.getLongKey());
            if (chunkBox.isInside(cursor)) {
                // Each container gets its own seed from the generation random.
                Loot.setContainerLoot(level.getBlockEntity(cursor), entry.getValue(), random.nextLong());
            }
        }
        for (int i = 0; i < part.banners.size(); i++) {
            cursor.set(part.banners.getLong(i));
            if (chunkBox.isInside(cursor)) {
                FactionBanners.applyToBlock(level.getBlockEntity(cursor), faction, level.registryAccess());
            }
        }
    }

    /** Fills each column downward from under its lowest block until a non-loose block, up to
     * {@link #MAX_FILL} blocks deep, staying inside {@code limit} when given. Returns the blocks
     * placed. */
    private static int fillBelow(LevelAccessor level, Part part, BoundingBox limit) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int placed = 0;
        for (var entry : part.bottom.long2IntEntrySet()) {
            BlockState fill = part.fill.get(entry.getLongKey());
            if (fill == null) {
                continue;
            }
            int x = BlockPos.getX(entry.getLongKey()), z = BlockPos.getZ(entry.getLongKey());
            // For example, with the lowest block at 70, the fill runs from 69 down to 46 at most,
            // stopping at the first block that is not loose.
            int y = entry.getIntValue() - 1;
            for (int depth = 0; depth < MAX_FILL; depth++) {
                cursor.set(x, y, z);
                // A null limit, as passed by repair(), clips only to the build height.
                if (level.isOutsideBuildHeight(cursor) || (limit != null && !limit.isInside(cursor))) {
                    break;
                }
                if (!loose(level.getBlockState(cursor))) {
                    break;
                }
                level.setBlock(cursor, fill, 2);
                placed++;
                y--;
            }
        }
        return placed;
    }

    /**
     * Restores a chunk's planned blocks that differ from the plan (re-rolling loot of restored
     * containers), refills foundations, marks unmarked banners, fells foreign trees on the
     * footprint and refreshes block shapes. Returns the blocks changed.
     */
    int repair(ServerLevel level, ChunkPos chunk, Settlement settlement) {
        Part part = parts.get(chunk.toLong());
        int placed = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        if (part != null) {
            // Only the last entry for a position, from its highest layer, is what place() leaves.
            Long2IntOpenHashMap last = new Long2IntOpenHashMap();
            for (int i = 0; i < part.positions.size(); i++) {
                last.put(part.positions.getLong(i), i);
            }
            for (int i = 0; i < part.positions.size(); i++) {
                cursor.set(part.positions.getLong(i));
                if (level.isOutsideBuildHeight(cursor) || last.get(cursor.asLong()) != i) {
                    continue;
                }
                BlockState wanted = part.states.get(i);
                BlockState actual = level.getBlockState(cursor);
                // Block states are shared instances, so == compares the block with all its
                // properties. A block reshaped since placement therefore differs from the plan, is
                // reset here, and is reshaped below.
                if (actual == wanted) {
                    continue;
                }
                level.setBlock(cursor, wanted, 2);
                placed++;
                ResourceLocation loot = part.loot.get(cursor.asLong());
                if (loot != null) {
                    // Loot is re-rolled only for containers that were just restored, not for
                    // intact ones.
                    Loot.setContainerLoot(level.getBlockEntity(cursor), loot, level.getRandom().nextLong());
                }
            }
            placed += fillBelow(level, part, null);
            for (int i = 0; i < part.banners.size(); i++) {
                cursor.set(part.banners.getLong(i));
                if (!level.isOutsideBuildHeight(cursor)) {
                    FactionBanners.applyIfUnmarked(level.getBlockEntity(cursor), faction, level.registryAccess());
                }
            }
        }
        // Felling runs even when the chunk holds no planned block, since the footprint can still
        // cover it. It comes before the shape refresh so shapes see the cleared neighbours.
        placed += fellForeignTrees(level, chunk, settlement);
        if (part != null) {
            // Refresh the shapes of shell blocks against their current neighbours.
            for (int i = 0; i < part.positions.size(); i++) {
                if (!part.shape.getBoolean(i)) {
                    continue;
                }
                cursor.set(part.positions.getLong(i));
                BlockState current = level.getBlockState(cursor);
                if (current.getBlock() != part.states.get(i).getBlock()) {
                    continue; // never shape a block that is not the planned one
                }
                BlockState shaped = Block.updateFromNeighbourShapes(current, level, cursor);
                if (shaped != current) {
                    // 18 is 2 plus 16: the change is sent to clients, with no shape updates passed
                    // on to neighbours.
                    level.setBlock(cursor, shaped, 18);
                    placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Fells every tree rooted in this chunk's part of the footprint that is not part of the plan.
     * The fill may follow a tree up to 6 blocks past the outer radius, only into loaded chunks.
     * Returns the blocks removed.
     */
    private int fellForeignTrees(ServerLevel level, ChunkPos chunk, Settlement settlement) {
        final int limit = settlement.outerRadius + 6;
        // The set is fresh for each call, so every repair rescans the chunk's columns.
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int removed = 0;
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX() && removed < MAX_TREE_BLOCKS; x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ() && removed < MAX_TREE_BLOCKS; z++) {
                if (!settlement.contains(x, z)) {
                    continue;
                }
                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // Seeds start two blocks under the sampled ground. Unlike
                // TerrainScanner.fellTrees, this fill has no floor and may follow logs below the
                // ground.
                int bottom = settlement.terrain.ground(x, z) - 2;
                for (int y = bottom; y < surface; y++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.is(BlockTags.LOGS) && !planned(cursor)
                            && seen.add(cursor.asLong())) {
                        frontier.add(cursor.immutable());
                    }
                }
                while (!frontier.isEmpty() && removed < MAX_TREE_BLOCKS) {
                    BlockPos current = frontier.poll();
                    // Unloaded positions are skipped rather than loaded, and planned blocks are
                    // never removed.
                    if (!level.isLoaded(current) || planned(current)) {
                        continue;
                    }
                    if (!TerrainScanner.isTree(level.getBlockState(current))) {
                        continue;
                    }
                    level.setBlock(current, Blocks.AIR.defaultBlockState(), 2);
                    removed++;
                    for (Direction direction : Direction.values()) {
                        BlockPos next = current.relative(direction);
                        // Long arithmetic keeps the squared distance from overflowing. For
                        // example, outerRadius 40 gives limit 46 and a squared bound of 2116.
                        long dx = next.getX() - settlement.centerX, dz = next.getZ() - settlement.centerZ;
                        // seen is set before the loaded check, so a neighbour in an unloaded chunk
                        // is not retried in this call.
                        if (dx * dx + dz * dz <= (long) limit * limit && seen.add(next.asLong())
                                && level.isLoaded(next) && !planned(next)
                                && TerrainScanner.isTree(level.getBlockState(next))) {
                            frontier.add(next);
                        }
                    }
                }
                frontier.clear();
            }
        }
        return removed;
    }
}
