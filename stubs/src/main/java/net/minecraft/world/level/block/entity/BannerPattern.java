// Stand-in for Minecraft's BannerPattern (not the real class): a pattern's texture id and name key.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
