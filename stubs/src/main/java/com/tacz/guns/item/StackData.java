// Stand-in helper for TACZ's item data (not a real class): reads and writes the stack's custom data tag.
package com.tacz.guns.item;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class StackData {
    private StackData() {}

    public static CompoundTag read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    public static void edit(ItemStack stack, Consumer<CompoundTag> edit) {
        CompoundTag tag = read(stack);
        edit.accept(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** "tacz:combat_knife" -> "Combat Knife", for a pack without a lang entry. */
    public static String displayName(ResourceLocation id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    public static ResourceLocation id(ItemStack stack, String key) {
        CompoundTag tag = read(stack);
        return tag.contains(key) ? ResourceLocation.tryParse(tag.getString(key)) : null;
    }
}
