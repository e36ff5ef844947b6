package dev.lorvilor.coins;

import dev.lorvilor.platform.Stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * A villager trade read back as emeralds-versus-goods: emeralds and other items paid, goods or emeralds received.
 */
public final class CoinOffer {

    /** Emeralds the player pays. */
    public int emeralds;
    /** A non-emerald ingredient the player must pay on top, or empty. */
    public ItemStack costA = ItemStack.EMPTY;
    /**
     * The second non-emerald ingredient. It is filled only when costA is already taken.
     */
    public ItemStack costB = ItemStack.EMPTY;
    /** The goods the player receives, or empty when instead of goods they get {@link #emeraldsGain} back. */
    public ItemStack result = ItemStack.EMPTY;
    /**
     * Emeralds the player receives instead of goods, with a block counting as nine.
     */
    public int emeraldsGain;

    public int maxUses;
    public int uses;

    /** How many emeralds one stack is worth; an emerald block counts as nine. */
    public static int emeraldValue(ItemStack stack) {
        if (stack.is(Items.EMERALD)) return stack.getCount();
        if (stack.is(Items.EMERALD_BLOCK)) return stack.getCount() * 9;
        return 0;
    }

    /** Summarise a vanilla {@link MerchantOffer} as an emeralds-versus-goods bargain. */
    public static CoinOffer of(MerchantOffer offer) {
        CoinOffer o = new CoinOffer();
        // Emerald and emerald-block costs merge into one total, so 5 emeralds plus 1 block gives
        // emeralds = 14. Other costs fill costA first, then costB.
        for (ItemStack cost : new ItemStack[] { offer.getCostA(), offer.getCostB() }) {
            if (cost.isEmpty()) continue;
            int value = emeraldValue(cost);
            if (value > 0) {
                o.emeralds += value;
            } else if (o.costA.isEmpty()) {
                o.costA = cost.copy();
            } else {
                o.costB = cost.copy();
            }
        }
        ItemStack result = offer.getResult();
        int gain = emeraldValue(result);
        if (gain > 0) {
            o.emeraldsGain = gain;
        } else {
            o.result = result.copy();
        }
        // The floor of one stops a trade with zero uses from reading as out of stock before anyone
        // trades.
        o.maxUses = Math.max(1, offer.getMaxUses());
        o.uses = offer.getUses();
        return o;
    }

    /** A trade selling the given stack for emeralds. */
    public static CoinOffer sell(ItemStack result, int emeralds, int maxUses) {
        CoinOffer o = new CoinOffer();
        // The caller's stack is kept as given, without a copy. maxUses is also taken as given.
        o.result = result;
        o.emeralds = emeralds;
        o.maxUses = maxUses;
        return o;
    }

    public boolean outOfStock() {
        return this.uses >= this.maxUses;
    }

    /**
     * costB is not checked here. A trade counts as paid with emeralds or costA, and as giving with
     * a gain or a result.
     */
    public boolean valid() {
        boolean pays = this.emeralds > 0 || !this.costA.isEmpty();
        boolean gets = this.emeraldsGain > 0 || !this.result.isEmpty();
        return pays && gets;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Emeralds", this.emeralds);
        tag.put("CostA", Stacks.save(this.costA, registries));
        tag.put("CostB", Stacks.save(this.costB, registries));
        tag.put("Result", Stacks.save(this.result, registries));
        tag.putInt("Gain", this.emeraldsGain);
        tag.putInt("MaxUses", this.maxUses);
        tag.putInt("Uses", this.uses);
        return tag;
    }

    public static CoinOffer load(CompoundTag tag, HolderLookup.Provider registries) {
        CoinOffer o = new CoinOffer();
        o.emeralds = tag.getInt("Emeralds");
        o.costA = Stacks.load(tag.getCompound("CostA"), registries);
        o.costB = Stacks.load(tag.getCompound("CostB"), registries);
        o.result = Stacks.load(tag.getCompound("Result"), registries);
        o.emeraldsGain = tag.getInt("Gain");
        // This is the same floor as in of.
        o.maxUses = Math.max(1, tag.getInt("MaxUses"));
        o.uses = tag.getInt("Uses");
        return o;
    }
}
