// Stand-in for NeoForge's BlockCapability (not the real class): a capability of blocks, by block and by block entity type.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byBlockEntity = new HashMap<>();

    private BlockCapability(ResourceLocation name) { this.name = name; }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>(name);
    }

    /**
     * The capability at a position (levels call this from getCapability); state and block entity are read from the
     * level when null. Vanilla containers give an item handler over their slots, as the game registers them.
     */
    @SuppressWarnings("unchecked")
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        for (IBlockCapabilityProvider<T, C> provider : byBlock.getOrDefault(state.getBlock(), List.of())) {
            T result = provider.getCapability(level, pos, state, blockEntity, context);
            if (result != null) return result;
        }
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        for (ICapabilityProvider<BlockEntity, C, T> provider : byBlockEntity.getOrDefault(blockEntity.getType(), List.of())) {
            T result = provider.getCapability(blockEntity, context);
            if (result != null) return result;
        }
        if (this == Capabilities.ItemHandler.BLOCK && blockEntity instanceof Container container) return (T) new InvWrapper(container);
        return null;
    }

    @Override
    public String toString() { return "BlockCapability[" + name + "]"; }
}
