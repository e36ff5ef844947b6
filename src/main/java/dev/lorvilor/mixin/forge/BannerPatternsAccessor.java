/*
 * Exposes the private item-pattern list of a banner block entity through a Mixin-generated
 * accessor.
 */
package dev.lorvilor.mixin.forge;

import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BannerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BannerBlockEntity.class)
public interface BannerPatternsAccessor {
    @Accessor("itemPatterns")
    ListTag lorvilor$itemPatterns();
}
