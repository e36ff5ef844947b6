// Stand-in for Minecraft's Structure (not the real class): where a structure may start and which pieces it lays out.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    public HolderSet<Biome> biomes() { return settings.biomes(); }
    public abstract StructureType<?> type();
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** Finds the generation point for the chunk and builds its pieces; INVALID_START when nothing fits. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
                                   StructureTemplateManager templates, long seed, ChunkPos chunkPos, int references,
                                   LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        WorldgenRandom random = new WorldgenRandom(RandomSource.create(0L));
        random.setLargeFeatureSeed(seed, chunkPos.x, chunkPos.z);
        GenerationContext ctx = new GenerationContext(registryAccess, generator, biomeSource, randomState, templates, random, seed, chunkPos, heightAccessor, validBiome);
        // Minecraft passes this point through findValidGenerationPoint and drops it when its biome
        // fails validBiome; here the point is used as found, and validBiome goes unchecked.
        Optional<GenerationStub> stub = findGenerationPoint(ctx);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
        StructureStart start = new StructureStart(this, chunkPos, references, builder.build());
        return start.isValid() ? start : StructureStart.INVALID_START;
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
        /** Reads no fields: every structure here gets the empty biome set (no natural generation in the flat world). */
        public static final MapCodec<StructureSettings> CODEC = new MapCodec<>() {
            @Override public <T> DataResult<StructureSettings> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(new StructureSettings(HolderSet.direct())); }
            // Writes nothing, so settings do not round-trip; Minecraft's StructureSettings also
            // holds spawn overrides, step and terrain adaptation, which its codec writes.
            @Override public <T> DataResult<Map<String, T>> encode(StructureSettings input, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
        };
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
                                    StructureTemplateManager structureTemplateManager, WorldgenRandom random, long seed, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
    }

    /**
     * Takes only a Consumer; Minecraft's GenerationStub also accepts a ready
     * StructurePiecesBuilder through an Either.
     */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
