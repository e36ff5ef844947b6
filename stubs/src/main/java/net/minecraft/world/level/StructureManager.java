// Stand-in for Minecraft's StructureManager (not the real class): finds structure starts through the chunks' references.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final Level level;

    public StructureManager(Level level) { this.level = level; }

    /** Structures referenced by the chunk holding pos, with the chunks their starts are in. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) { return new HashMap<>(level.getChunkAt(pos).getAllReferences()); }

    /** The start of that structure whose box holds pos, or INVALID_START. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (long chunk : level.getChunkAt(pos).getReferencesForStructure(structure)) {
            StructureStart start = level.getChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)).getStartForStructure(structure);
            if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** Like getStructureAt, but pos must be inside one of the pieces, and the structure must be in the tag. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Map.Entry<Structure, LongSet> e : getAllStructuresAt(pos).entrySet()) {
            if (!registry.wrapAsHolder(e.getKey()).is(tag)) continue;
            StructureStart start = getStructureWithPieceAt(pos, e.getKey());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        StructureStart start = getStructureAt(pos, structure);
        for (StructurePiece piece : start.getPieces()) if (piece.getBoundingBox().isInside(pos)) return start;
        return StructureStart.INVALID_START;
    }
}
