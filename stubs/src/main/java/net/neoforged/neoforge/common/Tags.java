// Stand-in for NeoForge's common Tags (not the real class): the c: tags the mod checks, with their vanilla members bound in code.
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Tags {
    public static class Blocks {
        public static final TagKey<Block> PLAYER_WORKSTATIONS_CRAFTING_TABLES = tag("player_workstations/crafting_tables");

        static {
            BuiltInRegistries.BLOCK.bindTags(Map.of(PLAYER_WORKSTATIONS_CRAFTING_TABLES,
                    List.of(BuiltInRegistries.BLOCK.wrapAsHolder(net.minecraft.world.level.block.Blocks.CRAFTING_TABLE))));
        }

        private static TagKey<Block> tag(String path) {
            return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", path));
        }
    }
}
