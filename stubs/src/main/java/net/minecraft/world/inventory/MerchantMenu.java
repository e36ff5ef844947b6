// Stand-in for Minecraft's MerchantMenu (not the real class): only the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Slots 0-1 payment, 2 result, then the player's inventory (3-29) and hotbar (30-38). */
public class MerchantMenu extends AbstractContainerMenu {
    private static final int INV_START = 3;
    private static final int USE_ROW_END = 39;

    private final Merchant trader;
    private final MerchantContainer tradeContainer;
    private boolean showProgressBar;
    private boolean canRestock;

    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new ClientMerchant(inventory.player));
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(inventory.player, trader, tradeContainer, 2, 220, 37));
        addPlayerInventory(inventory, 108, 84);
    }

    public void setShowProgressBar(boolean show) {
        showProgressBar = show;
    }

    public boolean showProgressBar() {
        return showProgressBar;
    }

    public void setCanRestock(boolean canRestock) {
        this.canRestock = canRestock;
    }

    public boolean canRestock() {
        return canRestock;
    }

    /**
     * The level is dropped here, whereas Minecraft stores it for the trading screen to read.
     */
    public void setMerchantLevel(int level) {
    }

    public void setXp(int xp) {
        trader.overrideXp(xp);
    }

    public void setSelectionHint(int index) {
        tradeContainer.setSelectionHint(index);
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    public void setOffers(MerchantOffers offers) {
        trader.overrideOffers(offers);
    }

    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        tradeContainer.updateSellItem();
        super.slotsChanged(container);
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.getTradingPlayer() == player;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 2) {
            if (!moveItemStackTo(stack, INV_START, USE_ROW_END, true)) {
                return ItemStack.EMPTY;
            }
            // Minecraft also plays the merchant's trade sound after a shift-clicked trade; this
            // stub plays none.
            slot.onTake(player, original);
        } else if (index >= INV_START) {
            boolean hotbar = index >= USE_ROW_END - 9;
            // Unlike Minecraft, which moves inventory items only between the main inventory and
            // the hotbar, this stub first tries the two payment slots.
            if (!moveItemStackTo(stack, 0, 2, false) && !(hotbar ? moveItemStackTo(stack, INV_START, USE_ROW_END - 9, false)
                    : moveItemStackTo(stack, USE_ROW_END - 9, USE_ROW_END, false))) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, INV_START, USE_ROW_END, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    /** Closing ends the trade and gives the payment back. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (!trader.isClientSide()) {
            clearContainer(player, tradeContainer);
        }
    }

    /** The client's copy of a merchant: offers arrive from the server. */
    private static final class ClientMerchant implements Merchant {
        private final Player source;
        private MerchantOffers offers = new MerchantOffers();
        private int xp;

        ClientMerchant(Player source) {
            this.source = source;
        }

        @Override
        public Player getTradingPlayer() {
            return source;
        }

        @Override
        public void setTradingPlayer(Player player) {
        }

        @Override
        public MerchantOffers getOffers() {
            return offers;
        }

        @Override
        public void overrideOffers(MerchantOffers offers) {
            this.offers = offers;
        }

        @Override
        public void notifyTrade(MerchantOffer offer) {
            offer.increaseUses();
        }

        @Override
        public void notifyTradeUpdated(ItemStack stack) {
        }

        @Override
        public int getVillagerXp() {
            return xp;
        }

        @Override
        public void overrideXp(int xp) {
            this.xp = xp;
        }

        @Override
        public boolean showProgressBar() {
            return true;
        }

        @Override
        public SoundEvent getNotifyTradeSound() {
            return SoundEvents.VILLAGER_YES;
        }

        @Override
        public boolean isClientSide() {
            // Fixed here; Minecraft's client-side merchant reads this from the source player's
            // level.
            return true;
        }
    }
}
