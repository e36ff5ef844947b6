// Stand-in for Epic Fight's CapabilityItem (not the real class): the weapon category and hold style of a held item.
package yesman.epicfight.world.capabilities.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class CapabilityItem {
    public enum WeaponCategories implements WeaponCategory {
        NOT_WEAPON, AXE, FIST, GREATSWORD, HOE, PICKAXE, SHOVEL, SWORD, UCHIGATANA, SPEAR, TACHI, TRIDENT, LONGSWORD,
        DAGGER, SHIELD, RANGED;
    }

    public enum Styles implements Style {
        COMMON(true), ONE_HAND(true), TWO_HAND(false);

        /**
         * This stub drops the canUseOffhand argument, whereas Epic Fight keeps it and reports it
         * through the style.
         */
        Styles(boolean canUseOffhand) {
        }
    }

    // Modded weapons are recognised by their item id, e.g. "iron_longsword".
    private static final List<WeaponCategories> BY_NAME = List.of(WeaponCategories.GREATSWORD, WeaponCategories.LONGSWORD,
            WeaponCategories.UCHIGATANA, WeaponCategories.TACHI, WeaponCategories.SPEAR, WeaponCategories.DAGGER);
    private static final List<WeaponCategories> TWO_HANDED = List.of(WeaponCategories.GREATSWORD, WeaponCategories.LONGSWORD,
            WeaponCategories.TACHI, WeaponCategories.SPEAR);

    private final WeaponCategories category;

    private CapabilityItem(WeaponCategories category) {
        this.category = category;
    }

    /**
     * This stub picks the category from the item id's text and vanilla item classes, whereas Epic
     * Fight looks up the weapon capability registered for each item.
     */
    public static CapabilityItem of(ItemStack stack) {
        if (stack.isEmpty()) return new CapabilityItem(WeaponCategories.FIST);
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (WeaponCategories category : BY_NAME) {
            if (path.contains(category.name().toLowerCase(java.util.Locale.ROOT))) return new CapabilityItem(category);
        }
        if (stack.getItem() instanceof SwordItem) return new CapabilityItem(WeaponCategories.SWORD);
        if (stack.getItem() instanceof AxeItem) return new CapabilityItem(WeaponCategories.AXE);
        if (stack.getItem() instanceof TridentItem) return new CapabilityItem(WeaponCategories.TRIDENT);
        if (stack.getItem() instanceof BowItem || stack.getItem() instanceof CrossbowItem) return new CapabilityItem(WeaponCategories.RANGED);
        return new CapabilityItem(WeaponCategories.NOT_WEAPON);
    }

    public boolean isEmpty() {
        return category == WeaponCategories.FIST;
    }

    public WeaponCategory getWeaponCategory() {
        return category;
    }

    /** Long weapons are held in both hands while the offhand is free; a dagger pair is dual-wielded. */
    public Style getStyle(LivingEntityPatch<?> patch) {
        ItemStack offhand = patch.getOriginal().getItemInHand(InteractionHand.OFF_HAND);
        if (TWO_HANDED.contains(category) && offhand.isEmpty()) return Styles.TWO_HAND;
        if (category == WeaponCategories.DAGGER && of(offhand).category == WeaponCategories.DAGGER) return Styles.TWO_HAND;
        return category == WeaponCategories.FIST ? Styles.COMMON : Styles.ONE_HAND;
    }
}
