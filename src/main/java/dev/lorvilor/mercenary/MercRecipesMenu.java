package dev.lorvilor.mercenary;

import dev.lorvilor.platform.MobData;
import dev.lorvilor.platform.Recipes;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * Menu for editing a mercenary's nine crafting recipes through ghost slots.
 * The top row shows the recipe results, the 3x3 grid below holds the pattern
 * of the selected slot. All edits go to a draft that only takes effect on
 * Apply; physical pickup, placement and quick-move are disallowed.
 */
public class MercRecipesMenu extends AbstractContainerMenu {
    /**
     * Button ids arrive through clickMenuButton. The fixed buttons 0-4 and the two target ranges
     * 10-27 and 30-47 must never overlap.
     */
    public static final int BUTTON_SAVE = 0;
    public static final int BUTTON_CLEAR = 1;
    public static final int BUTTON_BACK = 2;
    /** Commits the draft to the mercenary's real recipes. */
    public static final int BUTTON_APPLY = 3;
    /** Discards every unapplied change (re-copies the applied state). */
    public static final int BUTTON_RESET = 4;

    /** Target step buttons, two per slot: 10..27 small steps, 30..47 big steps. */
    public static final int BUTTON_TARGET = 10;
    public static final int BUTTON_TARGET_BIG = 30;

    // GUI geometry.
    public static final int RECIPE_X = 8;
    public static final int RECIPE_Y = 20;
    public static final int GRID_X = 30;
    public static final int GRID_Y = 62;
    public static final int INVENTORY_Y = 148;
    public static final int WIDTH = 176;
    public static final int HEIGHT = 230;

    /** Selected slot (0-8). */
    public static final int DATA_SELECTED = 0;
    /** Per-slot targets, data indices 1-9. */
    public static final int DATA_TARGETS = 1;
    /** Per-slot flag whether a recipe is set, data indices 10-18. */
    public static final int DATA_PATTERN = 10;
    /** Bit mask of the slots differing from the applied state. */
    public static final int DATA_DIRTY = 19;
    /**
     * Twenty values in all: 1 selected slot, 9 targets (1-9), 9 recipe flags (10-18) and 1 dirty
     * mask (19).
     */
    private static final int DATA_COUNT = 20;
    /**
     * The first 18 menu slots are the ghost slots: results 0-8, then grid 9-17. clicked() routes
     * by these indices, so the slot order in the constructor must not change.
     */
    private static final int GHOST_SLOTS = 18;

    private final Mob merc;
    private final MercRecipes recipes;
    private final MercRecipes draft;
    private final Container grid;
    private final ContainerData data;
    private int selected;

    /** Server-side constructor. */
    public MercRecipesMenu(int id, Inventory inventory, Mob merc) {
        this(id, inventory, merc, MobData.get(merc, MobData.MERC_RECIPES), null);
    }

    /** Client-side factory; reads the mercenary's entity id. */
    public static MercRecipesMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // The client only knows the entity id. If that entity is not a Mob, merc stays null and
        // stillValid closes the menu.
        Entity entity = inventory.player.level().getEntity(buffer.readVarInt());
        // The client gets no recipes and so no draft. Its ghost slots and data are filled only by
        // menu sync.
        return new MercRecipesMenu(id, inventory, entity instanceof Mob mob ? mob : null, null,
                new SimpleContainerData(DATA_COUNT));
    }

    private MercRecipesMenu(int id, Inventory inventory, Mob merc, MercRecipes recipes, ContainerData clientData) {
        super(MercMenus.MERC_RECIPES.get(), id);
        this.merc = merc;
        this.recipes = recipes;
        // Edits go to this copy. The applied recipes change only on Apply (copyFrom) and never by
        // clicks.
        this.draft = recipes != null ? recipes.copy() : null;
        this.grid = new SimpleContainer(9);

        // The client uses a plain container that sync fills. The server shows the draft's results
        // live.
        Container results = draft != null ? new ResultView(draft) : new SimpleContainer(9);
        this.data = clientData != null ? clientData : new Data();

        // Slot order: results 0-8, grid 9-17, main inventory 18-44 (inventory indices 9-35),
        // hotbar 45-53 (inventory indices 0-8).
        for (int i = 0; i < 9; i++) {
            addSlot(new GhostSlot(results, i, RECIPE_X + i * 18, RECIPE_Y));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                addSlot(new GhostSlot(grid, row * 3 + col, GRID_X + col * 18, GRID_Y + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, INVENTORY_Y + 58));
        }

        // On the server, Data computes every value from the draft on each read, so
        // broadcastChanges picks up edits without explicit set calls.
        addDataSlots(data);

        // Only the server has a draft. This loads slot 0's pattern into the grid.
        if (draft != null) {
            select(0);
        }
    }

    public Mob merc() {
        return merc;
    }

    /** Raw synced value at the given data index. */
    public int data(int index) {
        return data.get(index);
    }

    /** True if there is anything to apply/reset. */
    public boolean dirty() {
        return data.get(DATA_DIRTY) != 0;
    }

    /** True if the given slot (0-8) differs from the applied state. */
    public boolean dirty(int slot) {
        // Slot 0-8 maps to bit 0-8. For example, slot 3 tests mask bit 8.
        return (data.get(DATA_DIRTY) & (1 << slot)) != 0;
    }

    /** Current contents of the pattern grid. */
    public ItemStack[] gridItems() {
        ItemStack[] items = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            items[i] = grid.getItem(i);
        }
        return items;
    }

    // Selecting a slot loads its stored pattern into the grid.

    private void select(int slot) {
        // Reselecting replaces the grid with the stored pattern, which drops any grid edit not yet
        // saved.
        selected = slot;
        ItemStack[] pattern = draft.pattern(slot);
        for (int i = 0; i < 9; i++) {
            // Copies keep grid edits from altering the draft's stored pattern. Only Save writes
            // the grid back.
            grid.setItem(i, pattern[i].copy());
        }
    }

    /** Which slots differ from their applied state (drives the dirty indicator). */
    private int dirtyMask() {
        int mask = 0;
        for (int i = 0; i < 9; i++) {
            // For example, if slots 0 and 3 differ from the applied state, the mask is 1 + 8 = 9.
            if (!draft.sameAs(recipes, i)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // Ghost slots are edited here directly. In the top row a right-click
    // clears the slot's recipe, a click with a carried stack sets it as the
    // result, and every click selects the slot. In the grid a click places
    // one of the carried item; a right-click or an empty hand clears it.

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Ids outside the ghost range, including negative ones and player inventory slots, get
        // vanilla handling.
        if (slotId < 0 || slotId >= GHOST_SLOTS) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        // This ignores every ghost click on the client, and every click type other than PICKUP
        // (quick-move, swap, throw, clone) on the server.
        if (draft == null || clickType != ClickType.PICKUP) {
            return;
        }
        ItemStack carried = getCarried();
        if (slotId < 9) {
            // Button 1 is a right-click. A left-click with an empty hand changes nothing and only
            // selects.
            if (button == 1) {
                draft.clear(slotId);
            } else if (!carried.isEmpty()) {
                draft.setResult(slotId, carried);
            }
            select(slotId);
        } else {
            // The carried stack is never consumed. Only a one-item copy goes into the grid.
            grid.setItem(slotId - 9, button == 1 || carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
        }
        // This pushes the new slot contents and data to the client at once.
        broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client never handles buttons. On the server only the owner may edit.
        if (!(player instanceof ServerPlayer serverPlayer) || merc == null || draft == null
                || !Mercenaries.isOwner(player, merc)) {
            return false;
        }
        if (id == BUTTON_SAVE) {
            ItemStack[] pattern = gridItems();
            Optional<Recipes.RecipeRef<CraftingRecipe>> recipe =
                    MercCrafting.fromPattern(player.level(), pattern);
            // A non-matching pattern leaves the draft untouched. It still returns true because the
            // button was handled.
            if (recipe.isEmpty()) {
                serverPlayer.displayClientMessage(
                        Component.literal("No crafting recipe matches this pattern.").withStyle(ChatFormatting.RED),
                        true);
                return true;
            }
            ItemStack result = MercCrafting.patternResult(player.level(), pattern);
            // This writes only to the draft's selected slot, so the change shows as dirty until
            // Apply.
            draft.setPattern(selected, recipe.get().id(), result, pattern);
            serverPlayer.displayClientMessage(Component.literal("Slot " + (selected + 1) + ": ")
                .withStyle(ChatFormatting.GREEN).append(result.getHoverName())
                .append(Component.literal(" with exactly this pattern. Press Apply to use it.")
                    .withStyle(ChatFormatting.GREEN)), true);
            return true;
        }
        if (id == BUTTON_CLEAR) {
            // This empties only the grid. The selected slot's stored pattern stays until Save.
            for (int i = 0; i < 9; i++) {
                grid.setItem(i, ItemStack.EMPTY);
            }
            return true;
        }
        if (id == BUTTON_APPLY) {
            // With nothing changed, Apply neither copies nor calls changed() nor shows a message.
            if (dirtyMask() == 0) {
                return true;
            }
            recipes.copyFrom(draft);
            // This runs after copyFrom so it sees the applied state.
            recipes.changed();
            int active = 0;
            for (int i = 0; i < 9; i++) {
                if (!recipes.isEmpty(i)) {
                    active++;
                }
            }
            serverPlayer.displayClientMessage(Component.literal("Recipes applied (" + active
                + " active). He works with them from now on.").withStyle(ChatFormatting.GREEN), true);
            return true;
        }
        if (id == BUTTON_RESET) {
            draft.copyFrom(recipes);
            // Reloads the grid, because the reset draft may hold a different pattern for the
            // selected slot.
            select(selected);
            return true;
        }
        if (id == BUTTON_BACK) {
            Mercenaries.open(serverPlayer, merc);
            return true;
        }
        // Two buttons per slot: for example, id 15 gives index 5, slot 2, flag true. Ids 28 and 29
        // fall to the second check, which rejects them, so the method returns false.
        int index = id - BUTTON_TARGET;
        if (index >= 0 && index < 18) {
            draft.stepTarget(index / 2, (index % 2) == 1, false);
            return true;
        }
        index = id - BUTTON_TARGET_BIG;
        if (index >= 0 && index < 18) {
            draft.stepTarget(index / 2, (index % 2) == 1, true);
            return true;
        }
        return false;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closing with unapplied changes only reports them. The draft is dropped with the menu.
        if (player instanceof ServerPlayer serverPlayer && draft != null && recipes != null
                && dirtyMask() != 0) {
            serverPlayer.displayClientMessage(
                    Component.literal("Recipe changes discarded (not applied).").withStyle(ChatFormatting.GOLD), true);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Quick-move is off for every slot, including the player's own inventory.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        if (merc == null) {
            return false;
        }
        // The client cannot check ownership, so it only tracks whether the mercenary is alive.
        if (player.level().isClientSide()) {
            return merc.isAlive();
        }
        // 100.0 is squared distance, so the limit is 10 blocks.
        return merc.isAlive() && Mercenaries.isOwner(player, merc) && player.distanceToSqr(merc) <= 100.0;
    }

    /** Double-click collecting never pulls from ghost slots. */
    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // This keeps double-click collecting from gathering the stacks displayed in ghost slots.
        return !(slot instanceof GhostSlot);
    }

    /** A display-only slot: nothing can be placed in or taken from it. */
    private static final class GhostSlot extends Slot {
        GhostSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

    /** Read-only view of the draft's recipe results for the top row. */
    private static final class ResultView implements Container {
        private final MercRecipes recipes;

        ResultView(MercRecipes recipes) {
            this.recipes = recipes;
        }

        @Override
        public int getContainerSize() {
            return 9;
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < 9; i++) {
                if (!recipes.isEmpty(i)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            // This returns the draft's result as it is now, so the top row follows every draft
            // edit.
            return recipes.result(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Read-only — the draft alone changes.
        }

        @Override
        public void setChanged() {
            // Read-only view.
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            // Read-only view.
        }
    }

    private final class Data implements ContainerData {
        @Override
        public int get(int index) {
            if (index == DATA_SELECTED) {
                return selected;
            }
            if (index == DATA_DIRTY) {
                return dirtyMask();
            }
            // Index 0 and index 19 are handled above, so this range covers targets 1-9 and the
            // recipe flags 10-18.
            if (index < 10) {
                return draft.target(index - DATA_TARGETS);
            }
            return draft.recipe(index - 10) != null ? 1 : 0;
        }

        @Override
        public void set(int index, int value) {
            // Read-only — the draft alone changes.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    }
}
