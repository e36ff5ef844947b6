// Stand-in for Minecraft's FireChargeItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) {
        super(properties);
    }

    /** Lights fire next to the clicked face and uses up one charge. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!FlintAndSteelItem.lightFire(context)) return InteractionResult.FAIL;
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }
}
