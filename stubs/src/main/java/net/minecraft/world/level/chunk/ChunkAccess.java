// Stand-in for Minecraft's ChunkAccess (not the real class): a 16x16 column with its structure starts and references.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();

    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }

    public ChunkPos getPos() { return chunkPos; }
    public abstract Map<BlockPos, BlockEntity> getBlockEntities();
    public abstract int getHeight(Heightmap.Types type, int x, int z);

    public StructureStart getStartForStructure(Structure s) { return starts.get(s); }
    public Map<Structure, StructureStart> getAllStarts() { return java.util.Collections.unmodifiableMap(starts); }
    public LongSet getReferencesForStructure(Structure s) { return references.getOrDefault(s, new LongOpenHashSet()); }
    public Map<Structure, LongSet> getAllReferences() { return java.util.Collections.unmodifiableMap(references); }
    /**
     * Only stores the start; Minecraft's ChunkAccess also marks the chunk unsaved here and in
     * addReferenceForStructure, and this stub keeps no such flag.
     */
    public void setStartForStructure(Structure s, StructureStart start) { starts.put(s, start); }
    public void addReferenceForStructure(Structure s, long startChunk) { references.computeIfAbsent(s, k -> new LongOpenHashSet()).add(startChunk); }
    public void markPosForPostprocessing(BlockPos pos) {}
}
