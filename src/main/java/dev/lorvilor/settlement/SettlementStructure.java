package dev.lorvilor.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.lorvilor.LorviLor;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Places a settlement into fresh terrain: the generation stub.
 *
 * <p>One structure per settlement kind. The chunk it starts in decides whether it generates, which faction
 * holds it, and at what radius.</p>
 */
public final class SettlementStructure extends Structure {

    final SettlementType kind;

    /**
     * The kind is stored as its id string, and the constructor maps it back.
     */
    public static final MapCodec<SettlementStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    settingsCodec(instance),
                    Codec.STRING.fieldOf("kind").forGetter(structure -> structure.kind.id)
            ).apply(instance, SettlementStructure::new));

    public SettlementStructure(StructureSettings settings, String kind) {
        super(settings);
        SettlementType loaded = SettlementType.byId(kind);
        // An unknown kind becomes a village. byId ignores case.
        this.kind = loaded == null ? SettlementType.VILLAGE : loaded;
    }

    @Override
    public StructureType<?> type() {
        return NaturalSettlements.STRUCTURE_TYPE.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        if (!NaturalSettlements.generates()) return Optional.empty();

        ChunkPos chunkPos = context.chunkPos();
        // The settlement is centred on the middle block of the chunk being tried, so each chunk
        // offers only one candidate.
        int centerX = chunkPos.getMiddleBlockX();
        int centerZ = chunkPos.getMiddleBlockZ();
        if (!NaturalSettlements.farFromSpawn(centerX, centerZ)) return Optional.empty();

        // The biome is sampled at the ocean floor rather than at the top of any canopy.
        int floorY = context.chunkGenerator().getBaseHeight(centerX, centerZ,
                Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState()) - 1;
        // Biomes are stored per 4-block quart, so block coordinates are converted first.
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(centerX),
                QuartPos.fromBlock(floorY), QuartPos.fromBlock(centerZ), context.randomState().sampler());
        if (!context.validBiome().test(biome) || NaturalSettlements.unsuitable(biome)) {
            return Optional.empty();
        }

        // The radius, the seed and the faction are drawn in this order from the chunk's random.
        // Reordering the draws changes what a given world produces.
        WorldgenRandom random = context.random();
        int radius = NaturalSettlements.pickRadius(kind, random);
        long seed = random.nextLong();
        String faction = NaturalSettlements.pickFaction(biome, random);

        // Heights come from the generator, since the chunks do not exist yet.
        TerrainGrid.Heights heights = new TerrainGrid.Heights() {
            @Override
            public int floor(int x, int z) {
                return context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                        context.heightAccessor(), context.randomState()) - 1;
            }
            @Override
            public int surface(int x, int z) {
                return context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(), context.randomState()) - 1;
            }
        };
        // A quick check and a coarse 16-block grid reject unsuitable spots early; the full grid is
        // checked again in the stub.
        if (!NaturalSettlements.quickCheck(kind, centerX, centerZ, radius, heights)) return Optional.empty();
        int extent = kind.extent(radius);
        int maxDifference = Settlements.maxHeightDifference(kind);
        // A step of 16 measures far fewer points than the full grid measured in the stub.
        TerrainSample coarse = TerrainGrid.measure(centerX, centerZ, extent, 16, heights)
                .toSample(centerX, centerZ, extent);
        // Any non-null result from checkTerrain rejects the spot.
        if (kind.checkTerrain(coarse, centerX, centerZ, radius, maxDifference) != null) return Optional.empty();
        // The stub's position uses the coarse ground height at the centre.
        BlockPos surfaceAt = new BlockPos(centerX, coarse.ground(centerX, centerZ), centerZ);

        // The lambda runs later, so the full measurement is only paid for spots that reach it.
        return Optional.of(new GenerationStub(surfaceAt, builder -> {
            try {
                // The full grid, measured only for a spot that passed the coarse checks.
                TerrainGrid grid = TerrainGrid.measure(centerX, centerZ, extent, heights);
                if (kind.checkTerrain(grid.toSample(centerX, centerZ, extent), centerX, centerZ, radius,
                        maxDifference) != null) {
                    // A spot that fails the full check adds no piece.
                    return;
                }
                builder.addPiece(SettlementPiece.create(kind, centerX, centerZ, radius, faction, seed, grid));
            } catch (RuntimeException failure) {
                LorviLor.LOGGER.error("Could not plan the {} at {} {}", kind.id, centerX, centerZ, failure);
            }
        }));
    }
}
