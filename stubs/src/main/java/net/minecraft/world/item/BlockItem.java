// Stand-in for Minecraft's BlockItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> blockToItem, Item item) {
        blockToItem.put(block, item);
    }

    /** Places the block; on the server a cancelled BlockEvent.EntityPlaceEvent puts the old block back. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.getLevel();
        BlockPos pos = place.getClickedPos();
        BlockState placed = place.canPlace() ? block.getStateForPlacement(place) : null;
        if (placed == null) {
            return InteractionResult.FAIL;
        }
        // Only the server places the block here, whereas the game's BlockItem places it on the
        // client as well.
        if (!level.isClientSide()) {
            BlockState old = level.getBlockState(pos);
            level.setBlock(pos, placed, 11);
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(level, pos, placed,
                    level.getBlockState(context.getClickedPos()), place.getPlayer());
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                level.setBlock(pos, old, 11);
                return InteractionResult.FAIL;
            }
            // Unlike the game, no place sound or game event follows, and stack components are not
            // copied into a block entity.
            block.setPlacedBy(level, pos, placed, place.getPlayer(), place.getItemInHand());
            place.getItemInHand().consume(1, place.getPlayer());
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
