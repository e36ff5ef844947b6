// Stand-in for Minecraft's RandomizableContainerBlockEntity (not the real class): a container that may still hold an unrolled loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a pending loot table and seed, which are saved in place of the items and rolled into the
 * slots on the first read, change or opening of the container.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity implements RandomizableContainer {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public ResourceKey<LootTable> getLootTable() { return lootTable; }
    @Override public void setLootTable(ResourceKey<LootTable> table) { lootTable = table; }
    @Override public void setLootTableSeed(long seed) { lootTableSeed = seed; }

    /** Rolls the pending table into the empty slots (once; the table is cleared first so the fill does not recurse). */
    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof ServerLevel server)) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        lootTable = null;
        LootParams.Builder params = new LootParams.Builder(server).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition));
        // Unlike Minecraft, this does not add the player's luck to the parameters and does not
        // trigger the loot-generation advancement.
        if (player != null) params.withParameter(LootContextParams.THIS_ENTITY, player);
        table.fill(this, params.create(LootContextParamSets.CHEST), lootTableSeed == 0L ? server.random.nextLong() : lootTableSeed);
        setChanged();
    }
    private boolean tryLoadLootTable(CompoundTag tag) {
        if (!tag.contains(LOOT_TABLE_TAG)) return false;
        lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString(LOOT_TABLE_TAG)));
        lootTableSeed = tag.getLong(LOOT_TABLE_SEED_TAG);
        return true;
    }
    private boolean trySaveLootTable(CompoundTag tag) {
        if (lootTable == null) return false;
        tag.putString(LOOT_TABLE_TAG, lootTable.location().toString());
        if (lootTableSeed != 0L) tag.putLong(LOOT_TABLE_SEED_TAG, lootTableSeed);
        return true;
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        NonNullList<ItemStack> items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        if (!tryLoadLootTable(tag)) ContainerHelper.loadAllItems(tag, items, registries);
        setItems(items);
    }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!trySaveLootTable(tag)) ContainerHelper.saveAllItems(tag, getItems(), registries);
    }

    @Override public boolean isEmpty() { unpackLootTable(null); return super.isEmpty(); }
    @Override public ItemStack getItem(int slot) { unpackLootTable(null); return super.getItem(slot); }
    @Override public ItemStack removeItem(int slot, int count) { unpackLootTable(null); return super.removeItem(slot, count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { unpackLootTable(null); return super.removeItemNoUpdate(slot); }
    @Override public void setItem(int slot, ItemStack stack) { unpackLootTable(null); super.setItem(slot, stack); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Unlike Minecraft, canOpen is not overridden here, so a spectator is not refused while a
        // loot table is still pending.
        if (!canOpen(player)) return null;
        unpackLootTable(inventory.player);
        return createMenu(id, inventory);
    }
}
