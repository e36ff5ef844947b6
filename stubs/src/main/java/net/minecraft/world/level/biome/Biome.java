// Stand-in for Minecraft's Biome (not the real class): a biome is known by its registry key and tags only.
package net.minecraft.world.level.biome;

public final class Biome {
}
