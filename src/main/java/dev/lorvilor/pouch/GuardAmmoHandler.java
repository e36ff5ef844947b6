package dev.lorvilor.pouch;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.weapons.Guns;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * A mob's ammo as an item handler, so the gun mod can count and take the rounds of an
 * entity that reloads: slot 0 is the off hand, the pouch slots follow. Nothing is put in
 * through it.
 */
public class GuardAmmoHandler implements IItemHandler {
    private final Mob mob;

    public GuardAmmoHandler(Mob mob) {
        this.mob = mob;
    }

    @Override
    public int getSlots() {
        return 1 + AmmoUtil.getPouch(mob).map(GuardPouch::getContainerSize).orElse(0);
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (slot == 0) return mob.getItemBySlot(EquipmentSlot.OFFHAND);
        return AmmoUtil.getPouch(mob).map(p -> p.getItem(slot - 1)).orElse(ItemStack.EMPTY);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack stack = getStackInSlot(slot);
        if (amount <= 0 || !Guns.isAmmo(stack)) return ItemStack.EMPTY;
        ItemStack taken = stack.copyWithCount(Math.min(amount, stack.getCount()));
        if (!simulate) {
            stack.shrink(taken.getCount());
            // An emptied slot is cleared, as AmmoUtil.takeAmmo does.
            if (stack.isEmpty()) {
                if (slot == 0) mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                else AmmoUtil.getPouch(mob).ifPresent(p -> p.setItem(slot - 1, ItemStack.EMPTY));
            }
        }
        return taken;
    }

    @Override
    public int getSlotLimit(int slot) {
        return getStackInSlot(slot).getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return Guns.isAmmo(stack);
    }
}
