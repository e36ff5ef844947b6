// Stand-in for TACZ's IAmmo (not the real interface).
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmo {
    static IAmmo getIAmmoOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IAmmo ammo ? ammo : null;
    }

    ResourceLocation getAmmoId(ItemStack ammo);

    void setAmmoId(ItemStack ammo, ResourceLocation ammoId);

    boolean isAmmoOfGun(ItemStack gun, ItemStack ammo);
}
