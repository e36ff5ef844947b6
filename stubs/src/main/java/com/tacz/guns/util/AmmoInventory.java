// Stand-in helper for TACZ's ammo search (not a real class): counts and takes a gun's ammo from a shooter's inventory or item handler.
package com.tacz.guns.util;

import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class AmmoInventory {
    private AmmoInventory() {}

    /** The stacks a shooter can feed a gun from: a player's inventory and offhand, else the offhand and the entity's item handler. */
    private static List<ItemStack> sources(LivingEntity shooter) {
        List<ItemStack> stacks = new ArrayList<>();
        if (shooter instanceof Player player) {
            stacks.addAll(player.getInventory().items);
            stacks.addAll(player.getInventory().offhand);
            return stacks;
        }
        ItemStack offhand = shooter.getOffhandItem();
        stacks.add(offhand);
        IItemHandler handler = shooter.getCapability(Capabilities.ItemHandler.ENTITY);
        if (handler != null) {
            // A handler that already holds the off hand does not count it twice.
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStackInSlot(i);
                if (stack != offhand) stacks.add(stack);
            }
        }
        return stacks;
    }

    public static int count(LivingEntity shooter, ItemStack gun) {
        int total = 0;
        for (ItemStack stack : sources(shooter)) {
            if (stack.isEmpty()) continue;
            IAmmo ammo = IAmmo.getIAmmoOrNull(stack);
            if (ammo != null && ammo.isAmmoOfGun(gun, stack)) total += stack.getCount();
            else if (stack.getItem() instanceof IAmmoBox box && box.isAmmoBoxOfGun(gun, stack)) {
                if (box.isCreative(stack)) return Integer.MAX_VALUE;
                total += box.getAmmoCount(stack);
            }
        }
        return total;
    }

    /** Takes up to {@code wanted} rounds, loose ammo first, then boxes; returns how many were taken. */
    public static int take(LivingEntity shooter, ItemStack gun, int wanted) {
        int taken = 0;
        List<ItemStack> stacks = sources(shooter);
        IItemHandler handler = shooter instanceof Player ? null : shooter.getCapability(Capabilities.ItemHandler.ENTITY);
        for (ItemStack stack : stacks) {
            if (taken >= wanted || stack.isEmpty()) continue;
            IAmmo ammo = IAmmo.getIAmmoOrNull(stack);
            if (ammo != null && ammo.isAmmoOfGun(gun, stack)) {
                int n = Math.min(wanted - taken, stack.getCount());
                int slot = handler == null ? -1 : slotOf(handler, stack);
                // Rounds behind the entity's item handler are taken out through it.
                if (slot >= 0) n = handler.extractItem(slot, n, false).getCount();
                else stack.shrink(n);
                taken += n;
            }
        }
        for (ItemStack stack : stacks) {
            if (taken >= wanted || stack.isEmpty() || !(stack.getItem() instanceof IAmmoBox box)
                    || !box.isAmmoBoxOfGun(gun, stack)) continue;
            if (box.isCreative(stack)) return wanted;
            int n = Math.min(wanted - taken, box.getAmmoCount(stack));
            box.setAmmoCount(stack, box.getAmmoCount(stack) - n);
            taken += n;
        }
        return taken;
    }

    private static int slotOf(IItemHandler handler, ItemStack stack) {
        for (int i = 0; i < handler.getSlots(); i++) if (handler.getStackInSlot(i) == stack) return i;
        return -1;
    }
}
