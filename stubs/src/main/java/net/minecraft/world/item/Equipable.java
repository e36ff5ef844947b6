// Stand-in for Minecraft's Equipable (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** The item itself, or for a block item the block when that is equipable (heads, pumpkins). */
    static Equipable get(ItemStack stack) {
        if (stack.getItem() instanceof Equipable equipable) {
            return equipable;
        }
        if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof Equipable equipable) {
            return equipable;
        }
        return null;
    }
}
