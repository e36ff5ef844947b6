// Stand-in for Minecraft's BiomeSource (not the real class): one biome everywhere, as a flat world has.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) { this.biome = biome; }

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
