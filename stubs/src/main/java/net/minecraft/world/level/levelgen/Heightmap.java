// Stand-in for Minecraft's Heightmap (not the real class): the kinds of "highest block" a level can answer.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's Heightmap, no instance holds per-column heights here; only the type
 * predicates are kept.
 */
public class Heightmap {
    private static boolean motionBlocking(BlockState s) { return s.blocksMotion() || !s.getFluidState().isEmpty(); }

    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", Heightmap::motionBlocking),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", s -> motionBlocking(s) && !(s.getBlock() instanceof LeavesBlock));

        private final String name;
        private final Predicate<BlockState> opaque;

        Types(String name, Predicate<BlockState> opaque) { this.name = name; this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
        @Override public String getSerializedName() { return name; }
    }
}
