// Stand-in for Minecraft's AbstractContainerMenu (not the real class): only the members the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Slots over containers, synced ints, the carried stack and clicks. broadcastChanges reports changed
 * slots and data to the synchronizer (set by whoever opened the menu).
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    /** The player's 27 main slots then the 9 hotbar slots, laid out as the game does. */
    protected void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, left + col * 18, top + 58));
        }
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem().copy();
            lastSlots.set(i, stack);
            items.add(stack);
        }
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            dataSlots.get(i).checkAndClearUpdateFlag();
            data[i] = dataSlots.get(i).get();
        }
        remoteCarried = carried.copy();
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, items, remoteCarried, data);
        }
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) {
            items.add(slot.getItem());
        }
        return items;
    }

    /**
     * Only the synchronizer hears of changes here, whereas Minecraft also tells slot listeners
     * added with addSlotListener, which this stub has no way to add.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, copy);
                }
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.checkAndClearUpdateFlag()) {
                if (synchronizer != null) {
                    synchronizer.sendDataChange(this, i, slot.get());
                }
            }
        }
        if (!ItemStack.matches(carried, remoteCarried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) {
                synchronizer.sendCarriedChange(this, remoteCarried);
            }
        }
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * This calls doClick directly, whereas Minecraft wraps it in a crash report that names the
     * slot and the click.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    /**
     * Only PICKUP, QUICK_MOVE, SWAP, THROW and PICKUP_ALL are handled; QUICK_CRAFT drags and CLONE
     * clicks, which Minecraft supports, fall through and do nothing here.
     */
    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if (clickType == ClickType.PICKUP && slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
        } else if (slotId < 0 || slotId >= slots.size()) {
            return;
        } else if (clickType == ClickType.QUICK_MOVE) {
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (clickType == ClickType.PICKUP) {
            pickup(slots.get(slotId), button, player);
        } else if (clickType == ClickType.SWAP) {
            Slot slot = slots.get(slotId);
            int invSlot = button;
            ItemStack fromInventory = inventory.getItem(invSlot);
            ItemStack inSlot = slot.getItem();
            if (fromInventory.isEmpty() && inSlot.isEmpty()) {
                return;
            }
            if (fromInventory.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(invSlot, inSlot);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, inSlot);
                }
            } else if (inSlot.isEmpty()) {
                if (slot.mayPlace(fromInventory)) {
                    int max = slot.getMaxStackSize(fromInventory);
                    if (fromInventory.getCount() > max) {
                        slot.setByPlayer(fromInventory.split(max));
                    } else {
                        inventory.setItem(invSlot, ItemStack.EMPTY);
                        slot.setByPlayer(fromInventory);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)
                    && fromInventory.getCount() <= slot.getMaxStackSize(fromInventory)) {
                // This branch is reached only when the inventory stack fits the slot, so an
                // oversized one does nothing here. Minecraft instead places what fits and moves
                // the slot's old stack into the inventory, or drops it.
                slot.setByPlayer(fromInventory);
                inventory.setItem(invSlot, inSlot);
                slot.onTake(player, inSlot);
            }
        } else if (clickType == ClickType.THROW && carried.isEmpty()) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) {
                ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                if (!taken.isEmpty()) {
                    player.drop(taken, true);
                }
            }
        } else if (clickType == ClickType.PICKUP_ALL) {
            if (carried.isEmpty()) {
                return;
            }
            // This is one forward pass that also takes from full stacks, skips the mayPickup check
            // and ignores what the clicked slot holds. Minecraft makes two passes, leaving full
            // stacks for the second, and scans backwards on a right click.
            for (Slot slot : slots) {
                if (carried.getCount() >= carried.getMaxStackSize()) {
                    break;
                }
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, carried) && canTakeItemForPickAll(carried, slot)) {
                    ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
        }
    }

    /** Left click (button 0) moves whole stacks, right click (1) one item or half a stack. */
    private void pickup(Slot slot, int button, Player player) {
        // Every item is treated the same here, whereas Minecraft first lets the carried or slotted
        // item handle the click itself, as bundles do.
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.safeTake(amount, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack held = carried;
                    carried = inSlot;
                    slot.setByPlayer(held);
                    slot.onTake(player, inSlot);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                ItemStack taken = slot.safeTake(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /** Gives back the carried stack when the menu closes. */
    public void removed(Player player) {
        // This runs for any player, whereas Minecraft's version acts only on a server-side player.
        if (!carried.isEmpty()) {
            ItemStack stack = carried;
            carried = ItemStack.EMPTY;
            if (!player.isAlive() || !player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && (!player.isAlive() || !player.getInventory().add(stack))) {
                player.drop(stack, false);
            }
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /**
     * Merges the stack into slots start..end-1 (stacking first, then empty slots), backwards when reverse.
     * Returns whether anything moved; the stack shrinks by what moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int move = Math.min(stack.getCount(), max - here.getCount());
                    if (move > 0) {
                        stack.shrink(move);
                        here.grow(move);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int max = slot.getMaxStackSize(stack);
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }

    public ItemStack getCarried() {
        return carried;
    }

}
