// Stand-in for Minecraft's ContainerSynchronizer (not the real class): only the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Receives what a server menu sends to its client copy (set by whoever opened the menu for a player). */
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, java.util.List<ItemStack> items, ItemStack carried, int[] data);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
