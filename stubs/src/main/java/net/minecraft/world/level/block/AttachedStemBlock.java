// Stand-in for Minecraft's AttachedStemBlock (not the real class): a stem bent toward the fruit it grew.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class AttachedStemBlock extends HorizontalDirectionalBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public AttachedStemBlock(Properties p) { super(p.noCollission()); }
}
