// Stand-in for Minecraft's Enchantment (not the real class): only the members the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** A data-driven registry entry (Registries.ENCHANTMENT), reached by ResourceKey through registryAccess. */
public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }
}
