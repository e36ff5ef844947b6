// Stand-in for TACZ's TimelessAPI (not the real class): lookups in the loaded gun pack index.
package com.tacz.guns.api;

import com.tacz.guns.resource.DefaultGunPack;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonBlockIndex;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Every lookup here reads the DefaultGunPack maps, whereas TACZ's own API reads indexes built from
 * the gun packs it has loaded.
 */
public final class TimelessAPI {
    private TimelessAPI() {}

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(DefaultGunPack.GUNS.get(gunId));
    }

    public static Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllCommonGunIndex() {
        return DefaultGunPack.GUNS.entrySet();
    }

    public static Optional<CommonAmmoIndex> getCommonAmmoIndex(ResourceLocation ammoId) {
        return Optional.ofNullable(DefaultGunPack.AMMO.get(ammoId));
    }

    public static Set<Map.Entry<ResourceLocation, CommonAttachmentIndex>> getAllCommonAttachmentIndex() {
        return DefaultGunPack.ATTACHMENTS.entrySet();
    }

    public static Optional<CommonBlockIndex> getCommonBlockIndex(ResourceLocation blockId) {
        return Optional.ofNullable(DefaultGunPack.BLOCKS.get(blockId));
    }
}
