package dev.lorvilor.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Reads another block's item inventory through NeoForge capabilities.
 */
public final class Inventories {
    private Inventories() {}

    /** The item inventory of the block at {@code pos}, or {@code null} without one. */
    public static IItemHandler at(ServerLevel level, BlockPos pos) {
        // A null side asks for the handler that is not tied to a face. The result is null when the
        // block has no item handler.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
    }

    /** The item inventory of an already-loaded block entity, without looking the position up again. */
    public static IItemHandler of(ServerLevel level, BlockEntity blockEntity) {
        // Passing the known state and block entity saves the lookup from reading them from the
        // level again. The result is still null without a handler.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, blockEntity.getBlockPos(),
                blockEntity.getBlockState(), blockEntity, null);
    }
}
