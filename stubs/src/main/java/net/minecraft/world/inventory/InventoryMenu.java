// Stand-in for Minecraft's InventoryMenu (not the real class): only the members the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

/** The player's own menu: 0 craft result, 1-4 the 2x2 grid, 5-8 armor, 9-35 main, 36-44 hotbar, 45 offhand. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int ARMOR_SLOT_START = 5;
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public final boolean active;
    private final Player owner;
    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        craftSlots.addListener(this::slotsChanged);
        addSlot(new ResultSlot(resultSlots, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = ARMOR[i];
            // Minecraft's armor slots refuse to let a player not in creative take off a piece with
            // Curse of Binding; these allow any pickup.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    Equipable equipable = Equipable.get(stack);
                    return equipable != null && equipable.getEquipmentSlot() == slot;
                }
            });
        }
        addPlayerInventory(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Crafting in the 2x2 grid, looked up on the server. */
    @Override
    public void slotsChanged(Container container) {
        // Minecraft also leaves the result empty under limited crafting when the recipe book lacks
        // the recipe, and sends the result slot to the player; this stub does neither.
        if (container == craftSlots && !owner.level().isClientSide()) {
            RecipeManager recipes = owner.level().getRecipeManager();
            CraftingInput input = CraftingInput.of(2, 2, craftSlots.getItems());
            ItemStack result = recipes == null ? ItemStack.EMPTY : recipes.getRecipeFor(RecipeType.CRAFTING, input, owner.level())
                    .map(holder -> holder.value().assemble(input, owner.level().registryAccess())).orElse(ItemStack.EMPTY);
            resultSlots.setItem(0, result);
        }
        super.slotsChanged(container);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide()) {
            clearContainer(player, craftSlots);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        if (index < INV_SLOT_START) {
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, index == RESULT_SLOT);
            if (moved && index == RESULT_SLOT) {
                slot.onTake(player, original);
            }
        } else {
            Equipable equipable = Equipable.get(stack);
            // Minecraft also sends an offhand item into an empty slot 45 here; this stub has no
            // such branch.
            int armor = equipable == null ? -1 : List.of(ARMOR).indexOf(equipable.getEquipmentSlot());
            if (armor >= 0 && !slots.get(ARMOR_SLOT_START + armor).hasItem()) {
                moved = moveItemStackTo(stack, ARMOR_SLOT_START + armor, ARMOR_SLOT_START + armor + 1, false);
            } else if (index < USE_ROW_SLOT_START) {
                moved = moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false);
            } else {
                moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false);
            }
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    /** Taking the result uses one item from each grid slot and leaves their remainders. */
    private final class ResultSlot extends Slot {
        ResultSlot(Container container, int x, int y) {
            super(container, 0, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            List<ItemStack> grid = new ArrayList<>(craftSlots.getItems());
            NonNullList<ItemStack> remainders = NonNullList.withSize(4, ItemStack.EMPTY);
            for (int i = 0; i < 4; i++) {
                if (grid.get(i).hasCraftingRemainingItem()) {
                    remainders.set(i, grid.get(i).getCraftingRemainingItem());
                }
            }
            for (int i = 0; i < 4; i++) {
                ItemStack here = craftSlots.getItem(i);
                if (!here.isEmpty()) {
                    here.shrink(1);
                }
                if (!remainders.get(i).isEmpty()) {
                    // Minecraft first merges a remainder into a grid stack of the same item and
                    // components; here any non-empty slot sends it to the inventory or the ground.
                    if (here.isEmpty()) {
                        craftSlots.setItem(i, remainders.get(i));
                    } else if (!player.getInventory().add(remainders.get(i))) {
                        player.drop(remainders.get(i), false);
                    }
                }
            }
            craftSlots.setChanged();
            super.onTake(player, stack);
        }
    }
}
