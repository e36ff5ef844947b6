// Stand-in for Minecraft's StructureStart (not the real class): a generated structure's pieces, placed chunk by chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/**
 * The reference count passed to the constructor is dropped, unlike Minecraft's StructureStart,
 * which keeps it.
 */
public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final PiecesContainer pieces;
    private final ChunkPos chunkPos;
    private BoundingBox cachedBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure; this.chunkPos = chunkPos; this.pieces = pieces;
    }

    public boolean isValid() { return !pieces.isEmpty(); }
    public Structure getStructure() { return structure; }
    public ChunkPos getChunkPos() { return chunkPos; }
    public List<StructurePiece> getPieces() { return pieces.pieces(); }
    public BoundingBox getBoundingBox() {
        if (cachedBox == null) cachedBox = pieces.calculateBoundingBox();
        return cachedBox;
    }
    /** Runs postProcess of every piece that overlaps the chunk box. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        if (pieces.isEmpty()) return;
        // The pivot is the first box's full centre, Y included, whereas Minecraft uses that
        // centre's X and Z at the box's minimum Y.
        BlockPos pivot = pieces.pieces().get(0).getBoundingBox().getCenter();
        for (StructurePiece piece : pieces.pieces()) {
            if (piece.getBoundingBox().intersects(chunkBox)) piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, pivot);
        }
    }
}
