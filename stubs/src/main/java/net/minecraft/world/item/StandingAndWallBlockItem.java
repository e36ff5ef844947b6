// Stand-in for Minecraft's StandingAndWallBlockItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Properties properties) {
        super(block, properties);
        this.wallBlock = wallBlock;
    }

    @Override
    public void registerBlocks(Map<Block, Item> blockToItem, Item item) {
        super.registerBlocks(blockToItem, item);
        if (wallBlock != null) {
            blockToItem.put(wallBlock, item);
        }
    }
}
