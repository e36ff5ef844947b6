// Stand-in for Minecraft's BlockGetter (not the real class): read access to blocks, plus block ray casts.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);

    /** Walks the blocks the segment passes through and returns the first shape it hits. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double len = from.distanceTo(to);
        // Samples the segment every eighth of a block instead of the game's exact block-by-block
        // walk, so a block whose corner the segment only grazes between two samples is skipped.
        int steps = Mth.ceil(len * 8) + 1;
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.lerp(to, (double) i / steps));
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            BlockHitResult hit = ctx.getBlockShape(state, this, pos).clip(from, to, pos);
            BlockHitResult fluid = ctx.getFluidShape(getFluidState(pos), this, pos).clip(from, to, pos);
            if (fluid != null && (hit == null || fluid.getLocation().distanceToSqr(from) < hit.getLocation().distanceToSqr(from))) hit = fluid;
            if (hit != null) return hit;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }
}
