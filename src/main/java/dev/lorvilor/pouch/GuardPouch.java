package dev.lorvilor.pouch;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A mob's pouch: a container saved with the mob as an attachment. Its owner is rebound on every
 * fetch (setOwner), since an attachment does not know the entity that holds it.
 */
public class GuardPouch extends SimpleContainer implements INBTSerializable<CompoundTag> {
    /** The Guard Villagers pouch is one row since its rows setting was dropped in 1.2. */
    private static final int DEFAULT_SIZE = 9;

    private Mob owner;

    public GuardPouch(int size) {
        super(size);
    }

    public static GuardPouch createDefault() {
        return new GuardPouch(DEFAULT_SIZE);
    }

    public void setOwner(Mob owner) {
        this.owner = owner;
    }

    public int getRows() {
        return getContainerSize() / 9;
    }

    /** Fills matching stacks first, then empty slots; returns what did not fit. */
    public ItemStack insert(ItemStack stack) {
        return addItem(stack);
    }

    /** A player may use the pouch while its mob lives and stands within 8 blocks. */
    @Override
    public boolean stillValid(Player player) {
        return owner != null && owner.isAlive() && player.distanceToSqr(owner) <= 64.0;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return ContainerHelper.saveAllItems(new CompoundTag(), getItems(), provider);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        clearContent();
        ContainerHelper.loadAllItems(tag, getItems(), provider);
    }
}
