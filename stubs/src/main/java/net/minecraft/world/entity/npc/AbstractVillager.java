// Stand-in for Minecraft's AbstractVillager (not the real class): only the members the mod calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A trader: offers are made lazily from the trade table; right-click opens the merchant menu. */
public abstract class AbstractVillager extends AgeableMob implements Merchant {
    private Player tradingPlayer;
    protected MerchantOffers offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.35));
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
    }

    @Override public void setTradingPlayer(Player player) { tradingPlayer = player; }
    @Override public Player getTradingPlayer() { return tradingPlayer; }
    public boolean isTrading() { return tradingPlayer != null; }

    @Override
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }
    @Override public void overrideXp(int xp) { }
    @Override public int getVillagerXp() { return 0; }
    @Override public boolean showProgressBar() { return true; }
    /**
     * Null here, while Minecraft's villagers return their "yes" sound.
     */
    @Override public SoundEvent getNotifyTradeSound() { return null; }
    @Override public boolean isClientSide() { return level().isClientSide(); }
    @Override public void notifyTradeUpdated(ItemStack stack) { }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // Minecraft also sets an ambient sound delay and fires trade events and criteria; this
        // stub only counts the use and rewards xp.
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    protected abstract void rewardTradeXp(MerchantOffer offer);
    protected abstract void updateTrades();

    /** Picks up to count different listings at random and adds the offers they make. */
    protected void addOffersFromItemListings(MerchantOffers target, VillagerTrades.ItemListing[] listings, int count) {
        List<VillagerTrades.ItemListing> pool = new ArrayList<>(List.of(listings));
        int added = 0;
        // Keeps drawing after a null offer until count are added or the pool is empty; Minecraft
        // picks count listings first and skips those giving null.
        while (added < count && !pool.isEmpty()) {
            MerchantOffer offer = pool.remove(getRandom().nextInt(pool.size())).getOffer(this, getRandom());
            if (offer != null) {
                target.add(offer);
                added++;
            }
        }
    }

    protected void stopTrading() { setTradingPlayer(null); }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive() || isTrading() || isBaby() || getOffers().isEmpty()) return super.mobInteract(player, hand);
        if (!level().isClientSide()) {
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), 1);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        if (tradingPlayer != null && (!tradingPlayer.isAlive() || tradingPlayer.containerMenu == tradingPlayer.inventoryMenu)) stopTrading();
    }
}
