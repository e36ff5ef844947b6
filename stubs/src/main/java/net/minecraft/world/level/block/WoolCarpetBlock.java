// Stand-in for Minecraft's WoolCarpetBlock (not the real class): a dyed carpet.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class WoolCarpetBlock extends CarpetBlock {
    private final DyeColor color;

    public WoolCarpetBlock(DyeColor color, Properties p) { super(p); this.color = color; }

    public DyeColor getColor() { return color; }
}
