// Stand-in for Minecraft's BlockState (not the real class): a block with property values; shared instances, compared with ==.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Pairs a block with its property values. Its queries forward to the owning block or read its
 * Properties on each call, and only the fluid state is cached, where Minecraft caches most of
 * these per state.
 */
public class BlockState extends StateHolder<Block, BlockState> {
    private FluidState fluid;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }
    public boolean is(Holder<Block> holder) { return holder.value() == owner; }
    public boolean is(ResourceKey<Block> key) { return getBlockHolder().is(key); }

    public boolean isAir() { return owner.properties().isAir; }
    public boolean liquid() { return owner.properties().liquid; }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    public boolean canBeReplaced() { return owner.canBeReplaced(this); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public SoundType getSoundType() { return owner.properties().soundType; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.defaultDestroyTime(); }
    public FluidState getFluidState() {
        if (fluid == null) fluid = owner.getFluidState(this);
        return fluid;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }
    public boolean blocksMotion() { return owner.properties().hasCollision; }
    public boolean isSolid() { return blocksMotion() && !liquid(); }
    /**
     * Unlike Minecraft, which tests the occlusion shape exactly, a state renders solid here when
     * its shape contains all 512 points of an 8x8x8 sample grid.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && covers(getShape(level, pos), null); }
    /** A face is sturdy when the collision shape covers that whole face of the cell. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return covers(getCollisionShape(level, pos), face); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, dir, neighbour, level, pos, neighbourPos);
    }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(this, level, pos, old, moving); }
    public void onRemove(Level level, BlockPos pos, BlockState replacement, boolean moving) { owner.onRemove(this, level, pos, replacement, moving); }

    /** Samples an 8x8 grid on the face (or the whole cell when face is null) against the shape's boxes. */
    private static boolean covers(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) return false;
        double e = 1.0E-6;
        // Sample points sit at 1/16, 3/16 and so on up to 15/16 on each axis, and face points lie
        // 1.0E-6 inside the face, so a gap that misses every point goes unseen, unlike Minecraft's
        // exact face test.
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) for (int k = 0; k < (face == null ? 8 : 1); k++) {
            double a = (i + 0.5) / 8, b = (j + 0.5) / 8, c = (k + 0.5) / 8;
            double x, y, z;
            if (face == null) { x = a; y = b; z = c; }
            else switch (face.getAxis()) {
                case X -> { x = face == Direction.EAST ? 1 - e : e; y = a; z = b; }
                case Y -> { y = face == Direction.UP ? 1 - e : e; x = a; z = b; }
                default -> { z = face == Direction.SOUTH ? 1 - e : e; x = a; y = b; }
            }
            boolean in = false;
            for (AABB box : shape.toAabbs()) if (x >= box.minX && x <= box.maxX && y >= box.minY && y <= box.maxY && z >= box.minZ && z <= box.maxZ) { in = true; break; }
            if (!in) return false;
        }
        return true;
    }

}
