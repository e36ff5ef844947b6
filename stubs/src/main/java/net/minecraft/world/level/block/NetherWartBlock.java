// Stand-in for Minecraft's NetherWartBlock (not the real class): nether wart, four growth stages on soul sand.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft, survival is not limited to soul sand.
 */
public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public NetherWartBlock(Properties p) { super(p.noCollission().randomTicks()); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
    @Override protected boolean isRandomlyTicking(BlockState s) { return s.getValue(AGE) < 3; }
    /**
     * No NeoForge crop-growth event is posted before growing.
     */
    @Override protected void randomTick(BlockState s, ServerLevel level, BlockPos pos, RandomSource random) {
        if (s.getValue(AGE) < 3 && random.nextInt(10) == 0) level.setBlock(pos, s.setValue(AGE, s.getValue(AGE) + 1), UPDATE_CLIENTS);
    }
}
