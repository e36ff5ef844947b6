// Stand-in for TACZ's ammo box (not the real class): holds a count of one ammo id, or endless ammo when creative.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AmmoBoxItem extends Item implements IAmmoBox {
    public AmmoBoxItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override public ResourceLocation getAmmoId(ItemStack box) { return StackData.id(box, "AmmoId"); }
    @Override public int getAmmoCount(ItemStack box) { return StackData.read(box).getInt("AmmoCount"); }
    @Override public boolean isCreative(ItemStack box) { return StackData.read(box).getBoolean("Creative"); }

    @Override
    public void setAmmoCount(ItemStack box, int count) {
        StackData.edit(box, t -> t.putInt("AmmoCount", Math.max(0, count)));
    }

    public void setAmmoId(ItemStack box, ResourceLocation ammoId) {
        StackData.edit(box, t -> t.putString("AmmoId", ammoId.toString()));
    }

    @Override
    public boolean isAmmoBoxOfGun(ItemStack gun, ItemStack box) {
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return false;
        ResourceLocation wanted = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(CommonGunIndex::getGunData).map(d -> d.getAmmoId()).orElse(null);
        return wanted != null && Objects.equals(wanted, getAmmoId(box));
    }
}
