/*
 * Gives mobs an ammo view over two sources, the offhand slot and a pouch, and forwards the other
 * gun and ammo queries to Guns unchanged. getPouch picks the pouch, and countAmmo and takeAmmo
 * both read the offhand first and then walk the pouch slots in index order. isUnsaveable and
 * sanitize check and clamp a stack's max-stack override and count against Compat.MAX_STACK_SIZE.
 */
package dev.lorvilor;

import dev.lorvilor.platform.Compat;
import dev.lorvilor.weapons.Guns;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/**
 * Utility class for ammo and gun calculations.
 * NOT an event bus listener.
 */
public final class AmmoUtil {

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private AmmoUtil() {}

    // Re-export static methods from Guns for weapon interactions
    public static int loadedRounds(ItemStack gunStack) {
        return Guns.loadedRounds(gunStack);
    }

    public static boolean isInventoryFed(ItemStack gunStack) {
        return Guns.isInventoryFed(gunStack);
    }

    public static boolean isFuelFed(ItemStack gunStack) {
        return Guns.isFuelFed(gunStack);
    }

    public static int loadedAmmoUnits(ItemStack gunStack) {
        return Guns.loadedAmmoUnits(gunStack);
    }

    public static boolean hasChamber(ItemStack gunStack) {
        return Guns.hasChamber(gunStack);
    }

    public static boolean isMatchingAmmo(ItemStack stack, ResourceLocation ammoId) {
        return Guns.isMatchingAmmo(stack, ammoId);
    }

    public static java.util.Optional<dev.lorvilor.pouch.GuardPouch> getPouch(Mob mob) {
        // Checked before the ArmedGuard case, so a mob that matches both gets the pouch stored in
        // MobData.
        if (dev.lorvilor.mercenary.Mercenaries.isMercenary(mob)) {
            dev.lorvilor.pouch.GuardPouch p = dev.lorvilor.platform.MobData.get(mob, dev.lorvilor.platform.MobData.MERC_POUCH);
            // The owner is set on every lookup, before the pouch is handed out.
            p.setOwner(mob);
            return java.util.Optional.of(p);
        }
        if (mob instanceof dev.lorvilor.guard.ArmedGuard guard) {
            return java.util.Optional.of(guard.pouch());
        }
        // Any other mob has no pouch, so countAmmo and takeAmmo fall back to the offhand alone.
        return java.util.Optional.empty();
    }

    /** Total matching ammo count: offhand + pouch. */
    public static int countAmmo(Mob mob, ResourceLocation ammoId) {
        // Every matching pouch slot is added, not just the first: 5 rounds in the offhand plus 20
        // and 30 in two pouch slots gives 55.
        int total = 0;
        ItemStack offhand = mob.getItemBySlot(EquipmentSlot.OFFHAND);
        if (isMatchingAmmo(offhand, ammoId)) {
            total += offhand.getCount();
        }
        java.util.Optional<dev.lorvilor.pouch.GuardPouch> pouchOpt = getPouch(mob);
        if (pouchOpt.isPresent()) {
            for (int i = 0; i < pouchOpt.get().getContainerSize(); i++) {
                ItemStack stack = pouchOpt.get().getItem(i);
                if (isMatchingAmmo(stack, ammoId)) {
                    total += stack.getCount();
                }
            }
        }
        return total;
    }

    /** Consume up to {@code amount} units from offhand and pouch. Returns the amount taken. */
    public static int takeAmmo(Mob mob, ResourceLocation ammoId, int amount) {
        // With amount 10, 4 rounds in the offhand and 12 in one pouch slot, all 4 are taken and
        // the offhand is cleared, then 6 come from the slot, leaving 6 there, and 10 is returned.
        // If both sources together hold less than amount, the smaller total is returned.
        int taken = 0;
        ItemStack offhand = mob.getItemBySlot(EquipmentSlot.OFFHAND);
        if (isMatchingAmmo(offhand, ammoId)) {
            int moved = Math.min(amount, offhand.getCount());
            offhand.shrink(moved);
            taken += moved;
            // An emptied offhand is replaced with ItemStack.EMPTY rather than left as a zero-count
            // stack.
            if (offhand.isEmpty()) mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        var pouchOpt = getPouch(mob);
        if (pouchOpt.isPresent()) {
            // The loop stops once taken reaches amount, so later slots are untouched; with amount
            // 0 no pouch slot is visited.
            for (int i = 0; i < pouchOpt.get().getContainerSize() && taken < amount; i++) {
                ItemStack stack = pouchOpt.get().getItem(i);
                if (isMatchingAmmo(stack, ammoId)) {
                    int moved = Math.min(amount - taken, stack.getCount());
                    stack.shrink(moved);
                    taken += moved;
                    if (stack.isEmpty()) pouchOpt.get().setItem(i, ItemStack.EMPTY);
                }
            }
        }
        return taken;
    }

    /** A stack of {@code count} ammo items. */
    public static ItemStack buildAmmo(ResourceLocation ammoId, int count) {
        return Guns.buildAmmo(ammoId, count);
    }

    /**
     * True if the stack's max-stack override or its count exceeds 99.
     */
    public static boolean isUnsaveable(ItemStack stack) {
        // Empty stacks are never flagged, whatever their override.
        if (stack.isEmpty()) return false;
        Integer override = dev.lorvilor.platform.ItemData.getMaxStackOverride(stack);
        return (override != null && override > Compat.MAX_STACK_SIZE) || stack.getCount() > Compat.MAX_STACK_SIZE;
    }

    /** Caps the max-stack override at 99 and the count at the max stack size, in place. Returns the stack. */
    public static ItemStack sanitize(ItemStack stack) {
        if (stack.isEmpty()) return stack;
        Integer override = dev.lorvilor.platform.ItemData.getMaxStackOverride(stack);
        // The override is lowered before the count is clamped, so the clamp below reads the max
        // stack size after this change.
        if (override != null && override > Compat.MAX_STACK_SIZE) {
            dev.lorvilor.platform.ItemData.setMaxStackOverride(stack, Compat.MAX_STACK_SIZE);
        }
        if (stack.getCount() > stack.getMaxStackSize()) stack.setCount(stack.getMaxStackSize());
        return stack;
    }

    public static java.util.List<ItemStack> createAmmoStacks(ResourceLocation ammoId, int rounds) {
        return Guns.createAmmoStacks(ammoId, rounds);
    }
}
