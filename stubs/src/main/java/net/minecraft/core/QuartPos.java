// Stand-in for Minecraft's QuartPos (not the real class): 4-block biome cell coordinate helpers.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
}
