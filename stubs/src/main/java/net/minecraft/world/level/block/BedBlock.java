// Stand-in for Minecraft's BedBlock (not the real class): a two-part bed with the occupied flag and a bed block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;
    private final DyeColor color;

    public BedBlock(DyeColor color, Properties p) { super(p); this.color = color; registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT)); }

    public DyeColor getColor() { return color; }
    /** From this part toward the other part. */
    public static Direction getConnectedDirection(BlockState s) {
        Direction f = s.getValue(FACING);
        return s.getValue(PART) == BedPart.HEAD ? f.getOpposite() : f;
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, PART, OCCUPIED); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction f = ctx.getHorizontalDirection();
        return ctx.getLevel().getBlockState(ctx.getClickedPos().relative(f)).canBeReplaced() ? defaultBlockState().setValue(FACING, f) : null;
    }
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState s, LivingEntity placer, ItemStack stack) {
        // Minecraft sets the head half only on the server side; this stub sets it on both sides.
        level.setBlock(pos.relative(s.getValue(FACING)), s.setValue(PART, BedPart.HEAD), UPDATE_ALL);
    }
    @Override protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
        if (d != getConnectedDirection(s)) return s;
        return n.is(this) && n.getValue(PART) != s.getValue(PART) ? s.setValue(OCCUPIED, n.getValue(OCCUPIED)) : Blocks.AIR.defaultBlockState();
    }
    /**
     * One plain slab nine pixels high; Minecraft's bed shape has legs and depends on facing.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 9, 16); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BedBlockEntity(pos, state, color); }
    /**
     * Drops come from the foot half here, whereas Minecraft's bed loot table drops the item only
     * from the head half.
     */
    @Override protected java.util.List<ItemStack> dropsFor(BlockState s) { return s.getValue(PART) == BedPart.HEAD ? java.util.List.of() : super.dropsFor(s); }
}
