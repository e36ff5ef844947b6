/*
 * Picks random pistols and extended magazines from TaC:Z's loaded indexes, and builds gun,
 * attachment and ammo stacks for trades. randomExtendedMag builds a real gun through buildGun so
 * it can test each magazine against it, and fullAmmoStack builds ammo through TaczGuns.buildAmmo.
 * Unknown ids and builder failures come back as null or ItemStack.EMPTY rather than exceptions, so
 * callers must check for both. No state is kept between calls.
 */
package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import dev.lorvilor.LorviLor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** TaC:Z interop for trades: picking and building guns, attachments and ammo. */
public final class TaczTrade {
    private TaczTrade() {
    }

    /** A random pistol from the TaC:Z gun indexes that is not excluded, null when there is none. */
    public static ResourceLocation randomPistol(RandomSource random) {
        // Collects every eligible id first, so the pick below is uniform over all pistols that
        // pass the filters.
        List<ResourceLocation> pistols = new java.util.ArrayList<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> entry : TimelessAPI.getAllCommonGunIndex()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // The type is matched case-insensitively, and an id is eligible only when GunEquipper
            // gives it no exclusion reason.
            if ("pistol".equalsIgnoreCase(entry.getValue().getType())
                    && GunEquipper.exclusionReason(entry.getKey(), entry.getValue()) == null) {
                pistols.add(entry.getKey());
            }
        }
        // nextInt needs a positive bound, so an empty list returns null instead of picking.
        return pistols.isEmpty() ? null : pistols.get(random.nextInt(pistols.size()));
    }

    /**
     * A random extended magazine fit for the gun, tested against a real built
     * gun. Null when the gun cannot be built or nothing fits.
     */
    public static ResourceLocation randomExtendedMag(HolderLookup.Provider registries, ResourceLocation gunId,
            RandomSource random) {
        // An unknown or unbuildable gun comes back as an empty stack, which IGun rejects, so it
        // ends up as null.
        ItemStack gun = buildGun(registries, gunId);
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) {
            return null;
        }
        List<ResourceLocation> mags = new ArrayList<>();
        for (Map.Entry<ResourceLocation, CommonAttachmentIndex> entry : TimelessAPI.getAllCommonAttachmentIndex()) {
            if (entry.getKey() == null || entry.getValue() == null
                    || entry.getValue().getType() != AttachmentType.EXTENDED_MAG) {
                continue;
            }
            // A builder exception on one entry skips only that magazine, and the rest are still
            // tried.
            try {
                ItemStack attachment = AttachmentItemBuilder.create().setId(entry.getKey()).build();
                // Fit is decided by the built gun's own allowAttachment check, so the pool holds
                // only magazines this gun accepts.
                if (!attachment.isEmpty() && iGun.allowAttachment(gun, attachment)) {
                    mags.add(entry.getKey());
                }
            } catch (RuntimeException ignored) {
            }
        }
        return mags.isEmpty() ? null : mags.get(random.nextInt(mags.size()));
    }

    public static boolean gunExists(ResourceLocation gunId) {
        // Uses the same index and gun-data test as buildGun, so a true result means buildGun gets
        // past its lookup.
        return TimelessAPI.getCommonGunIndex(gunId).map(index -> index.getGunData() != null).orElse(false);
    }

    /** Builds a loaded gun, empty when the gun is unknown or cannot be built. */
    public static ItemStack buildGun(HolderLookup.Provider registries, ResourceLocation gunId) {
        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(gunId);
        if (index.isEmpty() || index.get().getGunData() == null) {
            return ItemStack.EMPTY;
        }
        GunData data = index.get().getGunData();
        try {
            // Fills the magazine to the data's ammo amount, with a negative amount clamped to 0.
            // It puts a round in the barrel only when the bolt is not open, which matches
            // TaczGuns.hasChamber.
            return GunItemBuilder.create()
                    .setId(gunId)
                    .setFireMode(GunEquipper.pickFireMode(data))
                    .setAmmoCount(Math.max(0, data.getAmmoAmount()))
                    .setAmmoInBarrel(data.getBolt() != Bolt.OPEN_BOLT)
                    .build(registries);
        } catch (RuntimeException runtime) {
            // Logs the failure with its stack trace and returns empty rather than throwing.
            dev.lorvilor.LorviLor.LOGGER.warn("Could not build caravan gun {}", gunId, runtime);
            return ItemStack.EMPTY;
        }
    }

    public static ItemStack buildAttachment(ResourceLocation id) {
        try {
            // A failed build comes back empty rather than throwing.
            return AttachmentItemBuilder.create().setId(id).build();
        } catch (RuntimeException runtime) {
            return ItemStack.EMPTY;
        }
    }

    public static ItemStack fullAmmoStack(ResourceLocation gunId) {
        // Resolves the gun's ammo id, which is null when the gun is unknown or has no data.
        ResourceLocation ammoId = TimelessAPI.getCommonGunIndex(gunId)
                .map(index -> index.getGunData() == null ? null : index.getGunData().getAmmoId())
                .orElse(null);
        if (ammoId == null) {
            return ItemStack.EMPTY;
        }
        // Caps at 64, so a maximum stack of 100 yields 64. This check has to come first because
        // buildAmmo raises a count of 0 or less to one round.
        int count = Math.min(GunEquipper.maxAmmoStack(ammoId), 64);
        return count <= 0 ? ItemStack.EMPTY : TaczGuns.buildAmmo(ammoId, count);
    }
}
