// Stand-in for Minecraft's WorldGenLevel (not the real class): what structure pieces place into.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
