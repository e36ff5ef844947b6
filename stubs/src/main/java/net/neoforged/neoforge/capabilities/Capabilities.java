// Stand-in for NeoForge's Capabilities (not the real class): the item handler capabilities of blocks and entities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = BlockCapability.createSided(id(), IItemHandler.class);
        public static final EntityCapability<IItemHandler, Void> ENTITY = EntityCapability.createVoid(id(), IItemHandler.class);

        private static ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"); }
    }
}
