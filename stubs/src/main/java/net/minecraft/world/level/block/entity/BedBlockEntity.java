// Stand-in for Minecraft's BedBlockEntity (not the real class): a bed's colour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BedBlockEntity extends BlockEntity {
    private final DyeColor color;

    /**
     * Falls back to RED for a non-bed block, where Minecraft's cast would throw.
     */
    public BedBlockEntity(BlockPos pos, BlockState state) { this(pos, state, state.getBlock() instanceof BedBlock b ? b.getColor() : DyeColor.RED); }
    public BedBlockEntity(BlockPos pos, BlockState state, DyeColor color) { super(BlockEntityType.BED, pos, state); this.color = color; }

    public DyeColor getColor() { return color; }
}
