// Stand-in for Minecraft's Ingredient (not the real class): only the members the mod calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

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

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null);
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
