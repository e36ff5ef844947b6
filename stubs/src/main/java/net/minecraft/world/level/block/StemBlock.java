// Stand-in for Minecraft's StemBlock (not the real class): a melon/pumpkin stem that grows and then sets its fruit beside it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StemBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final ResourceLocation fruit, attachedStem;

    public StemBlock(ResourceLocation fruit, ResourceLocation attachedStem, Properties p) { super(p.noCollission().randomTicks()); this.fruit = fruit; this.attachedStem = attachedStem; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
    @Override protected boolean canSurvive(BlockState s, LevelReader l, BlockPos p) { return l.getBlockState(p.below()).getBlock() instanceof FarmBlock; }
    @Override protected void randomTick(BlockState s, ServerLevel level, BlockPos pos, RandomSource random) {
        // A fixed 1-in-13 chance with no light check, unlike Minecraft, where the odds depend on
        // the farmland and crops around the stem and growth needs enough light.
        if (random.nextInt(13) != 0) return;
        int age = s.getValue(AGE);
        if (age < 7) { level.setBlock(pos, s.setValue(AGE, age + 1), UPDATE_CLIENTS); return; }
        Direction dir = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        BlockPos at = pos.relative(dir);
        BlockState soil = level.getBlockState(at.below());
        if (level.getBlockState(at).isAir() && (soil.getBlock() instanceof FarmBlock || soil.is(Blocks.DIRT) || soil.is(Blocks.GRASS_BLOCK))) {
            level.setBlockAndUpdate(at, BuiltInRegistries.BLOCK.get(fruit).defaultBlockState());
            level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.get(attachedStem).defaultBlockState().setValue(AttachedStemBlock.FACING, dir));
        }
    }
}
