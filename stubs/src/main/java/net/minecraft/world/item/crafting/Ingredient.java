// Stand-in for Minecraft's Ingredient (not the real class): only the members the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Accepts stacks of the listed items or of an item tag; the empty ingredient accepts only an empty slot. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::getItem).toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        return !stack.isEmpty() && (items.contains(stack.getItem()) || tag != null && stack.is(tag));
    }

    /** One stack per accepted item. */
    public ItemStack[] getItems() {
        List<ItemStack> out = new ArrayList<>();
        items.forEach(item -> out.add(new ItemStack(item)));
        if (tag != null) {
            BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach((Holder<Item> holder) -> out.add(new ItemStack(holder.value())));
        }
        return out.toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return items.isEmpty() && tag == null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient i && items.equals(i.items) && java.util.Objects.equals(tag, i.tag);
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + java.util.Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return tag != null ? "#" + tag.location() : items.toString();
    }
}
