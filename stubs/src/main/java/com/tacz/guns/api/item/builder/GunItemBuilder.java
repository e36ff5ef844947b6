// Stand-in for TACZ's GunItemBuilder (not the real class): builds a gun stack holding its id, rounds and fire mode.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.init.ModItems;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation gunId;
    private FireMode fireMode;
    private int ammoCount;
    private boolean ammoInBarrel;

    private GunItemBuilder() {}

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) { this.gunId = id; return this; }
    public GunItemBuilder setFireMode(FireMode mode) { this.fireMode = mode; return this; }
    public GunItemBuilder setAmmoCount(int count) { this.ammoCount = count; return this; }
    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) { this.ammoInBarrel = ammoInBarrel; return this; }

    /** Empty for an id the pack doesn't know; without a set mode the gun takes the first mode it lists. */
    public ItemStack build(HolderLookup.Provider registries) {
        var index = TimelessAPI.getCommonGunIndex(gunId);
        if (index.isEmpty()) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(ModItems.MODERN_KINETIC_GUN);
        List<FireMode> modes = index.get().getGunData().getFireModeSet();
        ModItems.MODERN_KINETIC_GUN.setGunId(stack, gunId);
        ModItems.MODERN_KINETIC_GUN.setFireMode(stack, fireMode != null ? fireMode : modes.isEmpty() ? FireMode.UNKNOWN : modes.get(0));
        ModItems.MODERN_KINETIC_GUN.setCurrentAmmoCount(stack, ammoCount);
        ModItems.MODERN_KINETIC_GUN.setBulletInBarrel(stack, ammoInBarrel);
        return stack;
    }
}
