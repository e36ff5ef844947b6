// Stand-in for Minecraft's ItemLore (not the real class): only the members the mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final int MAX_LINES = 256;

    public ItemLore(List<Component> lines) {
        this.lines = List.copyOf(lines);
    }

}
