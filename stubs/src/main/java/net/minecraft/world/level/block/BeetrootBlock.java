// Stand-in for Minecraft's BeetrootBlock (not the real class): a crop with four growth stages.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BeetrootBlock extends CropBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public BeetrootBlock(Properties p) { super(p); }

    @Override protected IntegerProperty getAgeProperty() { return AGE; }
    /**
     * Grows at the plain crop rate, unlike Minecraft's beetroot, which skips a third of its random
     * ticks.
     */
    @Override public int getMaxAge() { return 3; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
}
