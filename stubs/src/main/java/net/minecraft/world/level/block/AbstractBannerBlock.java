// Stand-in for Minecraft's AbstractBannerBlock (not the real class): a banner of one base colour, carrying a banner block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBannerBlock extends Block implements EntityBlock {
    private final DyeColor color;

    protected AbstractBannerBlock(DyeColor color, Properties p) { super(p.noCollission()); this.color = color; }

    public DyeColor getColor() { return color; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BannerBlockEntity(pos, state, color); }
}
