// Stand-in for Minecraft's DoorBlock (not the real class): a two-high door that opens and closes both halves.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN, POWERED = BlockStateProperties.POWERED;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final boolean openableByHand;

    public DoorBlock(boolean openableByHand, Properties p) { super(p); this.openableByHand = openableByHand; registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(HALF, FACING, OPEN, HINGE, POWERED); }
    public boolean isOpen(BlockState s) { return s.getValue(OPEN); }
    public void setOpen(Entity who, Level level, BlockState s, BlockPos pos, boolean open) {
        if (!s.is(this) || s.getValue(OPEN) == open) return;
        level.setBlock(pos, s.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_IMMEDIATE);
        BlockPos other = s.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState o = level.getBlockState(other);
        // Minecraft writes only the clicked half, lets the other half's updateShape copy it and
        // plays a sound; here both halves are written directly and silently.
        if (o.is(this)) level.setBlock(other, o.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_IMMEDIATE);
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos p = ctx.getClickedPos();
        if (p.getY() >= ctx.getLevel().getMaxBuildHeight() - 1 || !ctx.getLevel().getBlockState(p.above()).canBeReplaced()) return null;
        // Hinge, open and powered keep their defaults; Minecraft picks the hinge from neighbouring
        // doors and blocks and opens a door placed next to redstone power.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState s, LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.above(), s.setValue(HALF, DoubleBlockHalf.UPPER), UPDATE_ALL);
    }
    @Override protected boolean canSurvive(BlockState s, LevelReader l, BlockPos p) {
        return s.getValue(HALF) == DoubleBlockHalf.UPPER ? l.getBlockState(p.below()).is(this) : l.getBlockState(p.below()).isFaceSturdy(l, p.below(), Direction.UP);
    }
    @Override protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
        DoubleBlockHalf half = s.getValue(HALF);
        if (d.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (d == Direction.UP)) {
            return n.is(this) && n.getValue(HALF) != half ? n.setValue(HALF, half) : Blocks.AIR.defaultBlockState();
        }
        // Minecraft's lower half also turns to air here when the block below can no longer hold
        // it; this stub keeps it.
        return s;
    }
    @Override protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player player, BlockHitResult hit) {
        if (!openableByHand) return InteractionResult.PASS;
        setOpen(player, l, s, p, !s.getValue(OPEN));
        return InteractionResult.sidedSuccess(l.isClientSide());
    }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        Direction f = s.getValue(FACING);
        if (s.getValue(OPEN)) f = s.getValue(HINGE) == DoorHingeSide.RIGHT ? f.getCounterClockWise() : f.getClockWise();
        return switch (f) {
            case NORTH -> box(0, 0, 13, 16, 16, 16);
            case SOUTH -> box(0, 0, 0, 16, 16, 3);
            case WEST -> box(13, 0, 0, 16, 16, 16);
            default -> box(0, 0, 0, 3, 16, 16);
        };
    }
    @Override protected java.util.List<ItemStack> dropsFor(BlockState s) { return s.getValue(HALF) == DoubleBlockHalf.UPPER ? java.util.List.of() : super.dropsFor(s); }
}
