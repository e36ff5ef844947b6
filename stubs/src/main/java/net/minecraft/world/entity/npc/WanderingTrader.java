// Stand-in for Minecraft's WanderingTrader (not the real class): only the members the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/** Leaves (is discarded) when its despawn delay runs out, unless it is trading. */
public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    public void setDespawnDelay(int delay) { despawnDelay = delay; }

    @Override
    protected void updateTrades() {
        var t1 = VillagerTrades.WANDERING_TRADER_TRADES.get(1);
        var t2 = VillagerTrades.WANDERING_TRADER_TRADES.get(2);
        if (t1 != null) addOffersFromItemListings(getOffers(), t1, 5);
        if (t2 != null) addOffersFromItemListings(getOffers(), t2, 1);
    }

    /**
     * Gives no experience here, while Minecraft's trader drops an experience orb of 3 to 6 points
     * for trades that reward experience.
     */
    @Override protected void rewardTradeXp(MerchantOffer offer) { }
    @Override public boolean showProgressBar() { return false; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && despawnDelay > 0 && !isTrading() && --despawnDelay == 0) discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DespawnDelay", despawnDelay);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        despawnDelay = tag.getInt("DespawnDelay");
    }
}
