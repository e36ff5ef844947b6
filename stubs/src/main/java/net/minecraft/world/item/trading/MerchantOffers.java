// Stand-in for Minecraft's MerchantOffers (not the real class): only the members the mod calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    private MerchantOffers(Collection<MerchantOffer> offers) {
        super(offers);
    }

    /** The hinted offer if the payment satisfies it, otherwise the first satisfied offer. */
    public MerchantOffer getRecipeFor(ItemStack costA, ItemStack costB, int index) {
        if (index > 0 && index < size()) {
            MerchantOffer offer = get(index);
            return offer.satisfiedBy(costA, costB) ? offer : null;
        }
        for (MerchantOffer offer : this) {
            if (offer.satisfiedBy(costA, costB)) {
                return offer;
            }
        }
        return null;
    }

}
