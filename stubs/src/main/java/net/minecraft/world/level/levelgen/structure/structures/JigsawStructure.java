// Stand-in for Minecraft's JigsawStructure (not the real class): no template pools, one piece of a fixed size on the ground at the chunk's middle.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class JigsawStructure extends Structure {
    private final int width, height;

    public JigsawStructure(StructureSettings settings, int width, int height) { super(settings); this.width = width; this.height = height; }

    /** Made in code (BuiltinStructures), so the type only carries a codec of the same size. */
    @Override public StructureType<?> type() {
        StructureType<JigsawStructure> type = () -> StructureSettings.CODEC.xmap(s -> new JigsawStructure(s, width, height), s -> s.settings);
        return type;
    }

    /** A width x width box from the ground up to height blocks, centred on the chunk's middle; the piece builds no blocks. */
    @Override protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        int y = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        BlockPos pos = new BlockPos(x, y, z);
        if (!context.validBiome().test(context.biomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, null))) return Optional.empty();
        BoundingBox box = new BoundingBox(x - width / 2, y, z - width / 2, x - width / 2 + width - 1, y + height - 1, z - width / 2 + width - 1);
        return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(new StructurePiece(null, 0, box) {
            @Override protected void addAdditionalSaveData(StructurePieceSerializationContext c, CompoundTag tag) {}
            @Override public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                                              BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {}
        })));
    }
}
