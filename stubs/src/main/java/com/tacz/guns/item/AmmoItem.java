// Stand-in for TACZ's ammo item (not the real class): one item for every ammo, the ammo id in the stack data.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AmmoItem extends Item implements IAmmo {
    public AmmoItem() {
        super(new Item.Properties().stacksTo(99));
    }

    /** Each ammo stacks to the size its pack index gives. */
    public int getMaxStackSize(ItemStack stack) {
        ResourceLocation id = getAmmoId(stack);
        return id == null ? 99 : TimelessAPI.getCommonAmmoIndex(id).map(CommonAmmoIndex::getStackSize).orElse(99);
    }

    @Override
    public Component getName(ItemStack stack) {
        ResourceLocation id = getAmmoId(stack);
        return id == null ? super.getName(stack) : Component.translatableWithFallback(id.toLanguageKey("ammo"), StackData.displayName(id));
    }

    @Override public ResourceLocation getAmmoId(ItemStack ammo) { return StackData.id(ammo, "AmmoId"); }
    @Override public void setAmmoId(ItemStack ammo, ResourceLocation ammoId) { StackData.edit(ammo, t -> t.putString("AmmoId", ammoId.toString())); }

    @Override
    public boolean isAmmoOfGun(ItemStack gun, ItemStack ammo) {
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return false;
        ResourceLocation wanted = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(CommonGunIndex::getGunData).map(d -> d.getAmmoId()).orElse(null);
        return wanted != null && Objects.equals(wanted, getAmmoId(ammo));
    }
}
