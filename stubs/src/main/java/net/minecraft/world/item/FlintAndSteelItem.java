// Stand-in for Minecraft's FlintAndSteelItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }

    /** Lights fire in the air block next to the clicked face; the tool takes one damage. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!lightFire(context)) return InteractionResult.FAIL;
        context.getItemInHand().hurtAndBreak(1, context.getPlayer(), LivingEntity.getSlotForHand(context.getHand()));
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    /** Sets fire in the block next to the clicked face when that block is air (also the fire charge's use). */
    static boolean lightFire(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(pos).isAir()) return false;
        level.setBlock(pos, BaseFireBlock.getState(level, pos), 11);
        return true;
    }
}
