// Stand-in for Minecraft's LecternBlockEntity (not the real class): the book on a lectern.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stores only the book; unlike Minecraft, it keeps and saves no current page.
 */
public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.LECTERN, pos, state); }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) { book = tag.contains("Book") ? ItemStack.parseOptional(r, tag.getCompound("Book")) : ItemStack.EMPTY; }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) { if (!book.isEmpty()) tag.put("Book", book.save(r)); }
}
