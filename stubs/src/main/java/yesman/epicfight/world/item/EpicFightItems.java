// Stand-in for Epic Fight's item registrations (not the real class): two of its long weapons, whose categories go by their names.
package yesman.epicfight.world.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EpicFightItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("epicfight");

    static {
        ITEMS.register("iron_longsword", () -> new SwordItem(Tiers.IRON,
                new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 4, -2.6F))));
        ITEMS.register("iron_spear", () -> new SwordItem(Tiers.IRON,
                new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.8F))));
    }

    private EpicFightItems() {}
}
