/*
 * On the server, a guard that joins a level with the old armed or mage marker is cleaned up once:
 * a gun or Iron's Spells item in the main hand becomes a crossbow, ammo or an Iron's Spells item
 * in the offhand is cleared, ammo is taken from its pouch, and the markers are deleted. A separate
 * drops handler moves the contents of any mob's pouch into its death drops.
 */
package dev.lorvilor.compat;

import dev.lorvilor.LorviLor;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.pouch.GuardPouch;
import dev.lorvilor.weapons.Guns;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** Undoes the arming an older version of this mod gave Guard Villagers guards: guns and
 *  Iron's Spells items are replaced by a crossbow or cleared, ammo is removed from the pouch,
 *  and the old marker tags are removed. */
@SuppressWarnings({"JavadocBlankLines", "unused"})
public final class GuardVillagersLegacy {
    private GuardVillagersLegacy() {}

    // Marker tags set by the removed guard-equipping feature.
    static final String LEGACY_ARMED = "lorvilor_armed";
    static final String LEGACY_EQUIPPED = "lorvilor:equipped";

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob guard)) return;
        if (!GuardVillagers.isGuard(guard)) return;
        CompoundTag data = guard.getPersistentData();
        boolean armed = data.getBoolean(LEGACY_ARMED);
        boolean mage = data.getBoolean(IronSpells.MAGE_TAG);
        // Guards with neither marker were never armed by the old feature, so they are left alone.
        if (!armed && !mage) return;
        // Mercenaries return before the markers are removed, so they keep their tags and are
        // checked again on every join.
        if (Mercenaries.isMercenary(guard)) return;
        boolean changed = false;
        ItemStack main = guard.getMainHandItem();
        // && binds tighter than ||, so each marker only allows its own test: armed checks for a
        // gun, mage checks for an Iron's Spells item.
        if (armed && Guns.isGun(main) || mage && fromIronSpells(main)) {
            guard.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
            changed = true;
        }
        ItemStack offhand = guard.getOffhandItem();
        if (armed && Guns.isAmmo(offhand) || mage && fromIronSpells(offhand)) {
            guard.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            changed = true;
        }
        // Pouch ammo is removed whichever marker was set, including on a guard that only had the
        // mage marker.
        if (MobData.has(guard, MobData.POUCH)) {
            GuardPouch pouch = MobData.get(guard, MobData.POUCH);
            for (int i = 0; i < pouch.getContainerSize(); i++) {
                if (Guns.isAmmo(pouch.getItem(i))) {
                    pouch.removeItemNoUpdate(i);
                    changed = true;
                }
            }
        }
        // The markers are removed even when no item changed, so the next join returns early at the
        // marker check.
        data.remove(LEGACY_ARMED);
        data.remove(IronSpells.MAGE_TAG);
        data.remove(LEGACY_EQUIPPED);
        // The logged flag is static and shared by all guards, so the message appears at most once
        // per run.
        if (changed && !logged) {
            logged = true;
            LorviLor.LOGGER.info("[Guard Villagers] Guards that an older version armed " +
                    "get a crossbow instead of their gun or staff (this mod no longer equips " +
                    "Guard Villagers guards). Shown once.");
        }
    }

    /** Whether the cleanup message has already been logged. */
    private static boolean logged;

    // Matches any item whose registry namespace is the Iron's Spells mod id.
    private static boolean fromIronSpells(ItemStack stack) {
        return !stack.isEmpty() && IronSpells.MOD_ID.equals(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }

    /** A mob with a pouch adds the pouch contents to its drops. */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        if (!MobData.has(mob, MobData.POUCH)) return;
        GuardPouch pouch = MobData.get(mob, MobData.POUCH);
        for (int i = 0; i < pouch.getContainerSize(); i++) {
            // Taking each stack out empties the pouch slot, so the pouch does not keep a copy of
            // what is dropped.
            ItemStack stack = pouch.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                event.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getY() + 0.5,
                        mob.getZ(), stack));
            }
        }
    }
}
