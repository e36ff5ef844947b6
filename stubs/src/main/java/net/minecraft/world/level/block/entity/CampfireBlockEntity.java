// Stand-in for Minecraft's CampfireBlockEntity (not the real class): the four cooking slots of a campfire.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps only the four item slots; unlike Minecraft, it stores and saves no cooking progress or
 * cooking times.
 */
public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);

    public CampfireBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CAMPFIRE, pos, state); }

    public NonNullList<ItemStack> getItems() { return items; }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) { items.clear(); ContainerHelper.loadAllItems(tag, items, r); }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) { ContainerHelper.saveAllItems(tag, items, true, r); }
}
