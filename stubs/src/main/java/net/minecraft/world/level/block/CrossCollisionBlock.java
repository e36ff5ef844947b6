// Stand-in for Minecraft's CrossCollisionBlock (not the real class): a post with arms toward its connected neighbours (fences, panes).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH, EAST = BlockStateProperties.EAST,
            SOUTH = BlockStateProperties.SOUTH, WEST = BlockStateProperties.WEST, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private final double half, height;

    protected CrossCollisionBlock(double halfWidthPixels, double height, Properties p) { super(p); this.half = halfWidthPixels; this.height = height; }

    public static BooleanProperty side(Direction d) {
        return switch (d) { case NORTH -> NORTH; case EAST -> EAST; case SOUTH -> SOUTH; case WEST -> WEST; default -> null; };
    }
    protected abstract boolean connectsTo(BlockState neighbour, boolean sturdy, Direction dir);

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED); }
    @Override protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
        if (d.getAxis() == Direction.Axis.Y) return s;
        // Minecraft's fences and panes also schedule a water tick here while waterlogged; this
        // stub does not.
        return s.setValue(side(d), connectsTo(n, n.isFaceSturdy(l, np, d.getOpposite()), d.getOpposite()));
    }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, 16); }
    @Override protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, height); }
    private VoxelShape shape(BlockState s, double h) {
        double a = 8 - half, b = 8 + half;
        VoxelShape out = box(a, 0, a, b, h, b);
        if (s.getValue(NORTH)) out = Shapes.or(out, box(a, 0, 0, b, h, a));
        if (s.getValue(SOUTH)) out = Shapes.or(out, box(a, 0, b, b, h, 16));
        if (s.getValue(WEST)) out = Shapes.or(out, box(0, 0, a, a, h, b));
        if (s.getValue(EAST)) out = Shapes.or(out, box(b, 0, a, 16, h, b));
        return out;
    }
    @Override protected FluidState getFluidState(BlockState s) { return s.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(s); }
}
