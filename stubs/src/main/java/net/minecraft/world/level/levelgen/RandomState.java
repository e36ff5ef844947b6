// Stand-in for Minecraft's RandomState (not the real class): the seeded noise of a world (here just its seed).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(long seed) {}

    public Climate.Sampler sampler() { return sampler; }
}
