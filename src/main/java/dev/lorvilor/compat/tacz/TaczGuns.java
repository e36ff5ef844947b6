package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.ai.CombatProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * TaC:Z interop: detection of guns, ammo and attachments, how full a weapon
 * is, and its ammo.
 */
public final class TaczGuns {
    private TaczGuns() {
    }

    public static boolean isGun(ItemStack stack) {
        return IGun.getIGunOrNull(stack) != null;
    }

    public static boolean isAmmo(ItemStack stack) {
        // Ammo boxes count as ammo even though they are not IAmmo items.
        return IAmmo.getIAmmoOrNull(stack) != null || stack.getItem() instanceof IAmmoBox;
    }

    public static boolean isGunGear(ItemStack stack) {
        return isGun(stack)
                || isAmmo(stack)
                || IAttachment.getIAttachmentOrNull(stack) != null;
    }

    /** The weapon's id, null for anything else. */
    public static ResourceLocation gunId(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        return gun == null ? null : gun.getGunId(stack);
    }

    public static Optional<GunData> getGunData(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            return Optional.empty();
        }
        return TimelessAPI.getCommonGunIndex(gun.getGunId(gunStack)).map(CommonGunIndex::getGunData);
    }

    public static ResourceLocation ammoId(ItemStack gunStack) {
        return getGunData(gunStack).map(GunData::getAmmoId).orElse(null);
    }

    public static int ammoPerMagazine(ItemStack gunStack) {
        // Returns 0 for a non-gun or for a gun without a loaded index.
        return getGunData(gunStack).map(GunEquipper::ammoPerMagazine).orElse(0);
    }

    /** Rounds in the working gear: magazine plus the chambered round when the gun has a chamber. */
    public static int loadedRounds(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        // Inventory-fed guns hold no magazine of their own, so they report no loaded rounds.
        if (gun == null || gun.useInventoryAmmo(gunStack)) {
            return 0;
        }
        int rounds = gun.getCurrentAmmoCount(gunStack);
        // The barrel flag adds a round only when the gun has a chamber. With 30 in the magazine
        // and the flag set, a closed bolt gives 31 and an open bolt gives 30.
        if (gun.hasBulletInBarrel(gunStack) && hasChamber(gunStack)) {
            rounds++;
        }
        return rounds;
    }

    /** Whether the gun draws its ammo straight from the inventory. */
    public static boolean isInventoryFed(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        return gun != null && gun.useInventoryAmmo(gunStack);
    }

    /** Whether the gun data describes a fuel-fed reload. */
    public static boolean isFuelFedData(GunData data) {
        return data != null && data.getReloadData() != null
                && data.getReloadData().getType() == FeedType.FUEL;
    }

    public static boolean isFuelFed(ItemStack gunStack) {
        return getGunData(gunStack).map(TaczGuns::isFuelFedData).orElse(false);
    }

    /** Loaded rounds in units comparable across feed types: a loaded fuel-fed gun counts as one unit. */
    public static int loadedAmmoUnits(ItemStack gunStack) {
        int rounds = loadedRounds(gunStack);
        if (isFuelFed(gunStack)) {
            // Any fuel at all counts as one unit, so a large fuel amount does not outweigh round
            // counts.
            return rounds > 0 ? 1 : 0;
        }
        return rounds;
    }

    /** Open-bolt guns have no chamber; their stored barrel flag is ignored. */
    public static boolean hasChamber(ItemStack gunStack) {
        // With no gun data, the gun is assumed to have a chamber.
        return getGunData(gunStack).map(data -> data.getBolt() != Bolt.OPEN_BOLT).orElse(true);
    }

    /** Whether the stack is ammo with the given id. */
    public static boolean isMatchingAmmo(ItemStack stack, ResourceLocation ammoId) {
        // ammoId must not be null, because it is dereferenced for every non-empty stack.
        if (stack.isEmpty()) {
            return false;
        }
        IAmmo ammo = IAmmo.getIAmmoOrNull(stack);
        return ammo != null && ammoId.equals(ammo.getAmmoId(stack));
    }

    /** Builds a sanitized ammo stack of at least one round. */
    public static ItemStack buildAmmo(ResourceLocation ammoId, int count) {
        // A count of zero or less still builds one round.
        return AmmoUtil.sanitize(
                AmmoItemBuilder.create().setId(ammoId).setCount(Math.max(1, count)).build());
    }

    /** Splits a round count into stacks of the ammo's own size. */
    public static List<ItemStack> createAmmoStacks(ResourceLocation ammoId, int rounds) {
        List<ItemStack> stacks = new ArrayList<>();
        int stackSize = GunEquipper.maxAmmoStack(ammoId);
        // A non-positive stack size returns no stacks, which also keeps the loop below from
        // running forever.
        if (stackSize <= 0) {
            return stacks;
        }
        int remaining = rounds;
        // With 150 rounds and a stack size of 60, this builds stacks of 60, 60 and 30. Zero or
        // negative rounds give an empty list.
        while (remaining > 0) {
            int count = Math.min(stackSize, remaining);
            stacks.add(buildAmmo(ammoId, count));
            remaining -= count;
        }
        return stacks;
    }

    public static String debugDetails(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            return "";
        }
        var bolt = getGunData(gunStack).map(GunData::getBolt).orElse(null);
        return "magazine " + gun.getCurrentAmmoCount(gunStack)
                + ", bullet in chamber flag " + gun.hasBulletInBarrel(gunStack)
                + ", bolt " + bolt + (hasChamber(gunStack) ? "" : " (no chamber, flag ignored)");
    }

    /** The combat profile of the held gun: its bullet range and explosion radius. */
    public static CombatProfile profile(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            return CombatProfile.defaultProfile();
        }
        var index = TimelessAPI.getCommonGunIndex(gun.getGunId(gunStack));
        if (index.isEmpty()) {
            return CombatProfile.defaultProfile();
        }
        return profile(gun.getGunId(gunStack), index.get());
    }

    /** The same profile from a weapon's data, for when there is no instance to read. */
    public static CombatProfile profile(net.minecraft.resources.ResourceLocation gunId,
            com.tacz.guns.resource.index.CommonGunIndex index) {
        double bulletRange = 0;
        double explosionRadius = 0;
        var data = index.getGunData();
        var bullet = data == null ? null : data.getBulletData();
        if (bullet != null) {
            // Range is speed times lifetime, so a speed of 5 and a life of 2 seconds give 10.
            bulletRange = bullet.getSpeed() * bullet.getLifeSecond();
            var explosion = bullet.getExplosionData();
            // The radius counts only when the explosion is enabled; otherwise it stays 0.
            if (explosion != null && explosion.isExplode()) {
                explosionRadius = explosion.getRadius();
            }
        }
        return CombatProfile.of(gunId, index.getType(), bulletRange, explosionRadius);
    }
}
