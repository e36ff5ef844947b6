// Stand-in for Minecraft's FenceBlock (not the real class): a fence: 1.5 blocks tall to collide with.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties p) { super(2, 24, p); }

    @Override protected boolean connectsTo(BlockState n, boolean sturdy, Direction dir) {
        return n.getBlock() instanceof FenceBlock || n.getBlock() instanceof FenceGateBlock || sturdy && !(n.getBlock() instanceof LeavesBlock);
    }
}
