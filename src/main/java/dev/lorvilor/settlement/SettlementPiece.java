/*
 * Holds one settlement's parameters and measured terrain grid, and rebuilds the settlement's
 * worldgen plan from them whenever a chunk is built. create builds the plan once to get the
 * piece's bounding box. Each postProcess call then rebuilds the same plan and places only the
 * blocks inside that chunk. The tag constructor and addAdditionalSaveData must use the same keys,
 * so a reloaded piece rebuilds an identical plan.
 */
package dev.lorvilor.settlement;

import dev.lorvilor.LorviLor;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The structure piece that prints a settlement.
 *
 * <p>The piece stores the settlement's parameters and its measured terrain grid, and rebuilds the same plan
 * in every chunk it touches; each pass places only what falls inside the chunk being built.</p>
 */
public final class SettlementPiece extends StructurePiece {

    final SettlementType kind;
    final int centerX;
    final int centerZ;
    final int radius;
    final String faction;
    final long seed;
    final TerrainGrid grid;

    private SettlementPiece(BoundingBox box, SettlementType kind, int centerX, int centerZ, int radius,
                            String faction, long seed, TerrainGrid grid) {
        super(NaturalSettlements.PIECE.get(), 0, box);
        this.kind = kind;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.faction = faction;
        this.seed = seed;
        this.grid = grid;
    }

    /** Reloads a piece from its saved data. */
    public SettlementPiece(CompoundTag tag) {
        super(NaturalSettlements.PIECE.get(), tag);
        SettlementType loaded = SettlementType.byId(tag.getString("Kind"));
        // getString gives an empty string for a missing key, so a missing or unknown id loads as
        // VILLAGE instead of failing.
        this.kind = loaded == null ? SettlementType.VILLAGE : loaded;
        this.centerX = tag.getInt("CenterX");
        this.centerZ = tag.getInt("CenterZ");
        this.radius = tag.getInt("Radius");
        this.faction = tag.getString("Faction");
        this.seed = tag.getLong("Seed");
        // A tag without GridStep is read with a step of 4.
        this.grid = new TerrainGrid(tag.getInt("GridMinX"), tag.getInt("GridMinZ"), tag.getInt("GridPoints"),
                tag.contains("GridStep") ? tag.getInt("GridStep") : 4,
                tag.getIntArray("GridFloor"), tag.getIntArray("GridSurface"));
    }

    /** Builds the piece the worldgen stub hands to the chunk it lands in. */
    static SettlementPiece create(SettlementType kind, int centerX, int centerZ, int radius,
                                  String faction, long seed, TerrainGrid grid) {
        // The plan is built here only for its bounding box. postProcess rebuilds it from the same
        // inputs, so those inputs must always produce the same plan for the box to fit.
        WorldgenPlan plan = NaturalSettlements.worldgenPlan(kind, centerX, centerZ, radius, faction, seed, grid);
        return new SettlementPiece(plan.box(), kind, centerX, centerZ, radius, faction, seed, grid);
    }

    /** The chunk the settlement's centre falls in. */
    public long startChunk() {
        // An arithmetic shift floors to the chunk coordinate: centerX 17 gives chunk 1, and -1
        // gives chunk -1.
        return ChunkPos.asLong(centerX >> 4, centerZ >> 4);
    }

    TerrainSample terrain() {
        // Samples the stored grid out to the kind's extent around the centre, so no live world
        // heights are read.
        return grid.toSample(centerX, centerZ, kind.extent(radius));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Every key written here is read back by the tag constructor.
        tag.putString("Kind", kind.id);
        tag.putInt("CenterX", centerX);
        tag.putInt("CenterZ", centerZ);
        tag.putInt("Radius", radius);
        tag.putString("Faction", faction);
        tag.putLong("Seed", seed);
        tag.putInt("GridMinX", grid.minX);
        tag.putInt("GridMinZ", grid.minZ);
        tag.putInt("GridPoints", grid.points);
        tag.putInt("GridStep", grid.step);
        tag.putIntArray("GridFloor", grid.floor);
        tag.putIntArray("GridSurface", grid.surface);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        try {
            // Every chunk the box touches rebuilds the whole plan. Passing chunkBox limits the
            // placement to the current chunk.
            NaturalSettlements.worldgenPlan(kind, centerX, centerZ, radius, faction, seed, grid)
                    .place(level, chunkBox, chunkPos, random);
        } catch (RuntimeException failure) {
            // The exception is logged, not rethrown, so a failed placement does not abort the
            // chunk's generation.
            LorviLor.LOGGER.error("Could not place the {} at {} {} in chunk {}",
                    kind.id, centerX, centerZ, chunkPos, failure);
        }
    }
}
