// Stand-in for Minecraft's BlockEntityType (not the real class): makes the block entity for its blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers seven block entity types when the class loads, each pairing a factory with the blocks
 * it serves.
 */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", Builder.of(ChestBlockEntity::new, Blocks.CHEST));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", Builder.of(BarrelBlockEntity::new, Blocks.BARREL));
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = register("campfire", Builder.of(CampfireBlockEntity::new, Blocks.CAMPFIRE));
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern", Builder.of(LecternBlockEntity::new, Blocks.LECTERN));
    public static final BlockEntityType<BedBlockEntity> BED = register("bed", Builder.of(BedBlockEntity::new, blocks(BedBlock.class)));
    public static final BlockEntityType<BannerBlockEntity> BANNER = register("banner", Builder.of(BannerBlockEntity::new, blocks(AbstractBannerBlock.class)));
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", Builder.of(SignBlockEntity::new, blocks(SignBlock.class)));

    private final BlockEntitySupplier<? extends T> factory;

    /**
     * Unlike Minecraft, which keeps the valid blocks for its state check, this constructor
     * discards validBlocks and dataType.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) { this.factory = factory; }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }

    /**
     * Takes every registered block of the given class, where Minecraft lists each block by hand;
     * reading Blocks.AIR first makes sure Blocks is initialised before the registry is read.
     */
    private static Block[] blocks(Class<? extends Block> kind) {
        Blocks.AIR.getClass();
        return BuiltInRegistries.BLOCK.stream().filter(kind::isInstance).toArray(Block[]::new);
    }
    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "minecraft:" + id, builder.build(null));
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(factory, Set.of(blocks)); }
        public BlockEntityType<T> build(Object dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
    }
}
