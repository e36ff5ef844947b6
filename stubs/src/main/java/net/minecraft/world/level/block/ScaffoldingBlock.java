// Stand-in for Minecraft's ScaffoldingBlock (not the real class): scaffolding with a stability distance from its supporting column.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ScaffoldingBlock extends Block {
    public static final int STABILITY_MAX_DISTANCE = 7;
    public static final IntegerProperty DISTANCE = BlockStateProperties.STABILITY_DISTANCE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED, BOTTOM = BlockStateProperties.BOTTOM;
    private static final VoxelShape STABLE = Shapes.or(box(0, 14, 0, 16, 16, 16), box(0, 0, 0, 2, 16, 2), box(14, 0, 0, 16, 16, 2), box(0, 0, 14, 2, 16, 16), box(14, 0, 14, 16, 16, 16));

    public ScaffoldingBlock(Properties p) { super(p.noOcclusion()); registerDefaultState(defaultBlockState().setValue(DISTANCE, STABILITY_MAX_DISTANCE)); }

    /** 0 when standing on a sturdy block or on scaffolding at 0; otherwise one more than the best neighbour. */
    public static int getDistance(BlockGetter level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        int d = STABILITY_MAX_DISTANCE;
        if (below.is(Blocks.SCAFFOLDING)) d = below.getValue(DISTANCE);
        else if (below.isFaceSturdy(level, pos.below(), Direction.UP)) return 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockState n = level.getBlockState(pos.relative(dir));
            if (n.is(Blocks.SCAFFOLDING)) d = Math.min(d, n.getValue(DISTANCE) + 1);
        }
        return Math.min(d, STABILITY_MAX_DISTANCE);
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(DISTANCE, WATERLOGGED, BOTTOM); }
    /**
     * The shape is fixed here, while Minecraft varies it with BOTTOM and with the collision
     * context.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return STABLE; }
    @Override protected boolean canSurvive(BlockState s, LevelReader l, BlockPos p) { return getDistance(l, p) < STABILITY_MAX_DISTANCE; }
    /**
     * Minecraft schedules a tick that drops the block and updates BOTTOM, but here the block turns
     * to air at once, with no drop and BOTTOM untouched.
     */
    @Override protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
        int dist = getDistance(l, p);
        return dist >= STABILITY_MAX_DISTANCE ? Blocks.AIR.defaultBlockState() : s.setValue(DISTANCE, dist);
    }
}
