// Stand-in for Minecraft's SectionPos (not the real class): 16-block section coordinate helpers.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    public static int blockToSectionCoord(int block) { return block >> 4; }
}
