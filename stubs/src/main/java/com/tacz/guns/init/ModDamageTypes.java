// Stand-in for TACZ's damage types (not the real class): registers tacz:bullet (tagged tacz:bullets) in the damage type registry, and makes bullet sources.
package com.tacz.guns.init;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> BULLET =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tacz", "bullet"));
    public static final TagKey<DamageType> BULLETS_TAG =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tacz", "bullets"));

    static {
        @SuppressWarnings("unchecked")
        Registry<DamageType> registry = (Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location());
        Registry.register(registry, BULLET, new DamageType("tacz.bullet", 0.1f));
        registry.bindTags(Map.of(BULLETS_TAG, List.of(registry.getHolderOrThrow(BULLET))));
    }

    private ModDamageTypes() {}

    /** Loads this class, which registers the damage type. */
    public static void init() {
    }

    /** A bullet hit: the bullet is the direct entity, the shooter the cause. */
    public static DamageSource bullet(Level level, Entity bullet, Entity shooter) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(BULLET), bullet, shooter);
    }
}
