// Stand-in for NeoForge's IItemHandlerModifiable (not the real interface): an item handler whose slots can be set directly.
package net.neoforged.neoforge.items;

public interface IItemHandlerModifiable extends IItemHandler {
}
