// Stand-in for Minecraft's BannerItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class BannerItem extends StandingAndWallBlockItem {
    public BannerItem(Block block, Block wallBlock, Properties properties) {
        super(block, wallBlock, properties);
    }

    /** The base colour, read from the banner block's id ("red_banner" is red). */
    public DyeColor getColor() {
        String path = BuiltInRegistries.BLOCK.getKey(getBlock()).getPath();
        return DyeColor.byName(path.substring(0, path.length() - "_banner".length()), DyeColor.WHITE);
    }
}
