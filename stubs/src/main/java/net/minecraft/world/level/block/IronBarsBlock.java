// Stand-in for Minecraft's IronBarsBlock (not the real class): panes and iron bars.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(Properties p) { super(1, 16, p); }

    @Override protected boolean connectsTo(BlockState n, boolean sturdy, Direction dir) {
        return n.getBlock() instanceof IronBarsBlock || n.getBlock() instanceof WallBlock || sturdy;
    }
}
