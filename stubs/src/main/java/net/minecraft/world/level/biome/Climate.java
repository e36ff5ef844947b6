// Stand-in for Minecraft's Climate (not the real class): the climate sampler handed to biome sources.
package net.minecraft.world.level.biome;

public class Climate {
    public static final class Sampler {
    }
}
