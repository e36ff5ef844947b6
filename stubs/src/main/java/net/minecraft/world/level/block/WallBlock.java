// Stand-in for Minecraft's WallBlock (not the real class): a wall: post plus low arms, 1.5 tall to collide with.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final EnumProperty<WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL, EAST_WALL = BlockStateProperties.EAST_WALL,
            SOUTH_WALL = BlockStateProperties.SOUTH_WALL, WEST_WALL = BlockStateProperties.WEST_WALL;

    public WallBlock(Properties p) { super(p); registerDefaultState(defaultBlockState().setValue(UP, true)); }

    private static EnumProperty<WallSide> side(Direction d) {
        return switch (d) { case NORTH -> NORTH_WALL; case EAST -> EAST_WALL; case SOUTH -> SOUTH_WALL; default -> WEST_WALL; };
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(UP, NORTH_WALL, EAST_WALL, WEST_WALL, SOUTH_WALL, WATERLOGGED); }
    @Override protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
        // Vertical neighbours are ignored, unlike Minecraft, which recomputes UP and tall sides
        // from the block above; sides here are only ever LOW or NONE.
        if (d.getAxis() == Direction.Axis.Y) return s;
        // Any fence gate connects whatever its facing, whereas Minecraft joins a gate only when it
        // faces across the wall's direction.
        boolean connect = n.getBlock() instanceof WallBlock || n.getBlock() instanceof IronBarsBlock || n.getBlock() instanceof FenceGateBlock || n.isFaceSturdy(l, np, d.getOpposite());
        BlockState out = s.setValue(side(d), connect ? WallSide.LOW : WallSide.NONE);
        boolean ns = out.getValue(NORTH_WALL) != WallSide.NONE && out.getValue(SOUTH_WALL) != WallSide.NONE && out.getValue(EAST_WALL) == WallSide.NONE && out.getValue(WEST_WALL) == WallSide.NONE;
        boolean ew = out.getValue(EAST_WALL) != WallSide.NONE && out.getValue(WEST_WALL) != WallSide.NONE && out.getValue(NORTH_WALL) == WallSide.NONE && out.getValue(SOUTH_WALL) == WallSide.NONE;
        return out.setValue(UP, !(ns || ew));
    }
    /**
     * Arms use the full height 16 here, while Minecraft's outline makes low arms 14 tall.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, 16); }
    @Override protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, 24); }
    private VoxelShape shape(BlockState s, double h) {
        VoxelShape out = s.getValue(UP) ? box(4, 0, 4, 12, h, 12) : Shapes.empty();
        if (s.getValue(NORTH_WALL) != WallSide.NONE) out = Shapes.or(out, box(5, 0, 0, 11, h, 11));
        if (s.getValue(SOUTH_WALL) != WallSide.NONE) out = Shapes.or(out, box(5, 0, 5, 11, h, 16));
        if (s.getValue(WEST_WALL) != WallSide.NONE) out = Shapes.or(out, box(0, 0, 5, 11, h, 11));
        if (s.getValue(EAST_WALL) != WallSide.NONE) out = Shapes.or(out, box(5, 0, 5, 16, h, 11));
        return out;
    }
}
