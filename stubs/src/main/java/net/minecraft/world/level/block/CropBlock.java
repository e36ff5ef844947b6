// Stand-in for Minecraft's CropBlock (not the real class): a crop on farmland that ages on random ticks.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties p) { super(p.noCollission().randomTicks()); }

    protected IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState s) { return s.getValue(getAgeProperty()); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
    public final boolean isMaxAge(BlockState s) { return getAge(s) >= getMaxAge(); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
    @Override protected boolean isRandomlyTicking(BlockState s) { return !isMaxAge(s); }
    /** Moist farmland below speeds growth: one chance in 26/speed per random tick. */
    @Override protected void randomTick(BlockState s, ServerLevel level, BlockPos pos, RandomSource random) {
        // Minecraft's crop also needs light level 9 or more before it grows; no light check is
        // made here.
        if (isMaxAge(s)) return;
        BlockState soil = level.getBlockState(pos.below());
        // Only the block directly below counts; Minecraft adds a quarter share for each farmland
        // block around it in the 3x3 below and halves the speed for crowded rows of the same crop.
        float speed = soil.getBlock() instanceof FarmBlock ? (soil.getValue(FarmBlock.MOISTURE) > 0 ? 4 : 2) : 1;
        if (random.nextInt((int) (25.0F / speed) + 1) == 0) level.setBlock(pos, getStateForAge(getAge(s) + 1), UPDATE_CLIENTS);
    }
    /** Without loot tables: a ripe crop also yields its produce, the item named like it (wheat, carrot, potato, beetroot). */
    @Override protected List<ItemStack> dropsFor(BlockState s) {
        List<ItemStack> drops = new ArrayList<>(super.dropsFor(s));
        if (!isMaxAge(s)) return drops;
        String path = BuiltInRegistries.BLOCK.getKey(this).getPath();
        for (String name : List.of(path, path.replaceAll("es$", ""), path.replaceAll("s$", ""))) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            if (BuiltInRegistries.ITEM.containsKey(id)) {
                drops.add(new ItemStack(BuiltInRegistries.ITEM.get(id)));
                break;
            }
        }
        return drops;
    }
    @Override protected boolean canSurvive(BlockState s, LevelReader l, BlockPos p) { return l.getBlockState(p.below()).getBlock() instanceof FarmBlock; }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 2 + 2 * getAge(s) * 7.0 / getMaxAge(), 16); }
}
