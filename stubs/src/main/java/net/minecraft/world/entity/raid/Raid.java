// Stand-in for Minecraft's Raid (not the real class): only the members the mod calls.
package net.minecraft.world.entity.raid;

import net.minecraft.core.HolderGetter;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;

public class Raid {
    /** The ominous banner: a white banner named "Ominous Banner" (its pattern layers are left out here). */
    public static ItemStack getLeaderBannerInstance(HolderGetter<BannerPattern> patterns) {
        ItemStack banner = new ItemStack(Items.WHITE_BANNER);
        banner.set(net.minecraft.core.component.DataComponents.ITEM_NAME,
                Component.translatableWithFallback("block.minecraft.ominous_banner", "Ominous Banner"));
        return banner;
    }
}
