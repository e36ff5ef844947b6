package dev.lorvilor;

import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.weapons.Guns;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Rolls whether an armed guard's gun and ammo stay in its drops.
 */
public final class GuardDrops {

    /** Persistent-data flag marking a guard armed by this mod. */
    public static final String ARMED_TAG = "lorvilor_armed";

    private GuardDrops() {
    }

    /**
     * Removes the gun and the ammo from an armed guard's drops unless their own roll against the
     * configured drop chance succeeds. Runs at LOWEST priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        // LOWEST priority runs this after handlers at higher priorities, so guns and ammo they
        // added to the drops are filtered too.
        if (!(event.getEntity() instanceof Mob guard)
                || !GuardVillagers.isGuard(guard)
                || guard.level().isClientSide()
                || !Config.SPEC.isLoaded()) {
            return;
        }
        boolean hostile = Factions.isWarMob(guard);
        // War mobs are always handled. Other guards only when ARMED_TAG is set, so guns a guard
        // got elsewhere drop untouched.
        if (!hostile && !guard.getPersistentData().getBoolean(ARMED_TAG)) {
            return;
        }
        // A war mob uses the Factions drop chance, any other armed guard the extra one.
        double chance = hostile
                ? Config.FW_DROP_CHANCE.get()
                : Config.EXTRA_DROP_CHANCE.get();
        // Gun and ammo are rolled separately.
        RandomSource random = guard.getRandom();
        // With a chance of 0.25, both are kept 1 time in 16 and neither 9 times in 16.
        boolean keepWeapon = random.nextDouble() < chance;
        boolean keepAmmo = random.nextDouble() < chance;
        event.getDrops().removeIf(drop -> {
            ItemStack stack = drop.getItem();
            // The gun test comes first, so a stack matching both follows the weapon roll. All
            // other drops stay.
            if (Guns.isGun(stack)) {
                return !keepWeapon;
            }
            if (Guns.isAmmo(stack)) {
                return !keepAmmo;
            }
            return false;
        });
    }
}
