// Stand-in for TACZ's IAmmoBox (not the real interface): a box holding a count of one ammo.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmoBox {
    ResourceLocation getAmmoId(ItemStack box);

    int getAmmoCount(ItemStack box);

    void setAmmoCount(ItemStack box, int count);

    boolean isCreative(ItemStack box);

    boolean isAmmoBoxOfGun(ItemStack gun, ItemStack box);
}
