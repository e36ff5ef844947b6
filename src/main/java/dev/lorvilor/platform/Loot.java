package dev.lorvilor.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

/** Loot tables, resolved through the server's reloadable registries. */
public final class Loot {
    private Loot() {
    }

    private static ResourceKey<LootTable> key(ResourceLocation id) {
        return ResourceKey.create(Registries.LOOT_TABLE, id);
    }

    /** True when a loot table id resolves to a non-empty table. */
    public static boolean exists(MinecraftServer server, ResourceLocation id) {
        // Compares by identity: an unknown id comes back as the shared EMPTY table, so this is
        // false for it.
        return server.reloadableRegistries().getLootTable(key(id)) != LootTable.EMPTY;
    }

    /** Sets a chest block entity's loot table. */
    public static void setChestLoot(ServerLevel level, BlockPos pos, ResourceLocation id) {
        // The seed comes from the level's random, so each call rolls differently.
        RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), pos, key(id));
    }

    /** Sets a container entity's loot table; false when it isn't one. */
    public static boolean setContainerLoot(BlockEntity blockEntity, ResourceLocation id, long seed) {
        if (blockEntity instanceof RandomizableContainer container) {
            // The seed fixes the later roll; the same table and seed give the same loot.
            container.setLootTable(key(id), seed);
            return true;
        }
        return false;
    }

    /** True when a container still holds an unrolled loot table. */
    public static boolean hasPendingLoot(BlockEntity blockEntity) {
        // False for anything that isn't a randomizable container.
        return blockEntity instanceof RandomizableContainer container
                && container.getLootTable() != null;
    }

    /** Clears a container's pending loot table. */
    public static void clearPendingLoot(BlockEntity blockEntity) {
        if (blockEntity instanceof RandomizableContainer container) {
            // Drops the table without rolling it, so the container keeps only what it already
            // holds.
            container.setLootTable(null);
        }
    }
}
