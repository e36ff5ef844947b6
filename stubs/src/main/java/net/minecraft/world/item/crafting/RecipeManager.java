// Stand-in for Minecraft's RecipeManager (not the real class): only the members the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Recipes by id; starts with a set of vanilla crafting recipes made in code (those whose items exist). */
public class RecipeManager {
    private final HolderLookup.Provider registries;
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
        // Minecraft's RecipeManager starts empty and gets its recipes from data packs on reload,
        // but this stub fills itself at once with the code-made list below.
        replaceRecipes(vanillaCrafting());
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byId.clear();
        for (RecipeHolder<?> holder : recipes) {
            byId.put(holder.id(), holder);
        }
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(byId.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byId.values()) {
            if (holder.value().getType() == type) {
                out.add((RecipeHolder<T>) holder);
            }
        }
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) {
            return Optional.empty();
        }
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }

    // ---- the vanilla crafting recipes ----

    private static final Object N = null;

    private static List<RecipeHolder<?>> vanillaCrafting() {
        List<RecipeHolder<?>> out = new ArrayList<>();
        Ingredient planks = Ingredient.of(BuiltInRegistries.ITEM.stream()
                .filter(item -> BuiltInRegistries.ITEM.getKey(item).getPath().endsWith("_planks")).toArray(Item[]::new));
        // The list covers six woods, while Minecraft also has planks recipes for other woods such
        // as cherry and mangrove.
        for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak")) {
            // Each recipe takes only the plain log item, unlike Minecraft, whose planks recipes
            // take the wood's log tag, so wood and stripped variants work there too.
            shapeless(out, wood + "_planks", 4, item(wood + "_log"));
        }
        shaped(out, "stick", 4, 1, planks, planks);
        shaped(out, "crafting_table", 1, 2, planks, planks, planks, planks);
        shaped(out, "chest", 1, 3, planks, planks, planks, planks, N, planks, planks, planks, planks);
        shaped(out, "bread", 1, 3, Items.WHEAT, Items.WHEAT, Items.WHEAT);
        // The torch recipe takes coal only, while Minecraft's takes the coals tag, so charcoal
        // works there.
        shaped(out, "torch", 4, 1, Items.COAL, Items.STICK);
        shaped(out, "arrow", 4, 1, Items.FLINT, Items.STICK, Items.FEATHER);
        shaped(out, "bow", 1, 3, N, Items.STICK, Items.STRING, Items.STICK, N, Items.STRING, N, Items.STICK, Items.STRING);
        shaped(out, "white_wool", 1, 2, Items.STRING, Items.STRING, Items.STRING, Items.STRING);
        shaped(out, "paper", 3, 3, item("sugar_cane"), item("sugar_cane"), item("sugar_cane"));
        shapeless(out, "book", 1, Items.PAPER, Items.PAPER, Items.PAPER, Items.LEATHER);
        shaped(out, "bucket", 1, 3, Items.IRON_INGOT, N, Items.IRON_INGOT, N, Items.IRON_INGOT, N);
        shaped(out, "shears", 1, 2, N, Items.IRON_INGOT, Items.IRON_INGOT, N);
        shapeless(out, "flint_and_steel", 1, Items.IRON_INGOT, Items.FLINT);
        shaped(out, "iron_ingot_from_nuggets", "iron_ingot", 1, 3, nine(Items.IRON_NUGGET));
        shapeless(out, "iron_nugget", 9, Items.IRON_INGOT);
        shaped(out, "gold_ingot_from_nuggets", "gold_ingot", 1, 3, nine(Items.GOLD_NUGGET));
        shapeless(out, "gold_nugget", 9, Items.GOLD_INGOT);
        shaped(out, "emerald_block", 1, 3, nine(Items.EMERALD));
        shapeless(out, "emerald", 9, Items.EMERALD_BLOCK);
        // Stone tools take only cobblestone here, while Minecraft's use the stone tool materials
        // tag.
        Object[][] tools = {{"wooden", planks}, {"stone", Items.COBBLESTONE}, {"iron", Items.IRON_INGOT},
                {"golden", Items.GOLD_INGOT}, {"diamond", Items.DIAMOND}};
        for (Object[] tool : tools) {
            String m = (String) tool[0];
            Object x = tool[1];
            Item s = Items.STICK;
            shaped(out, m + "_sword", 1, 1, x, x, s);
            shaped(out, m + "_shovel", 1, 1, x, s, s);
            shaped(out, m + "_pickaxe", 1, 3, x, x, x, N, s, N, N, s, N);
            shaped(out, m + "_axe", 1, 2, x, x, x, s, N, s);
            shaped(out, m + "_hoe", 1, 2, x, x, N, s, N, s);
        }
        Object[][] armor = {{"leather", Items.LEATHER}, {"iron", Items.IRON_INGOT}, {"golden", Items.GOLD_INGOT},
                {"diamond", Items.DIAMOND}};
        for (Object[] piece : armor) {
            String m = (String) piece[0];
            Object x = piece[1];
            shaped(out, m + "_helmet", 1, 3, x, x, x, x, N, x);
            shaped(out, m + "_chestplate", 1, 3, x, N, x, x, x, x, x, x, x);
            shaped(out, m + "_leggings", 1, 3, x, x, x, x, N, x, x, N, x);
            shaped(out, m + "_boots", 1, 3, x, N, x, x, N, x);
        }
        return out;
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path));
    }

    private static Object[] nine(Item item) {
        Object[] cells = new Object[9];
        Arrays.fill(cells, item);
        return cells;
    }

    private static void shaped(List<RecipeHolder<?>> out, String name, int count, int width, Object... cells) {
        shaped(out, name, name, count, width, cells);
    }

    /** cells are Items, Ingredients or null (a blank cell), row by row. */
    private static void shaped(List<RecipeHolder<?>> out, String name, String result, int count, int width, Object... cells) {
        List<Ingredient> ingredients = new ArrayList<>();
        for (Object cell : cells) {
            Ingredient ingredient = ingredient(cell);
            if (ingredient == null) {
                return;
            }
            ingredients.add(ingredient);
        }
        add(out, name, result, count, new ShapedRecipe(width, cells.length / width, ingredients, stack(result, count)));
    }

    private static void shapeless(List<RecipeHolder<?>> out, String name, int count, Item... items) {
        List<Ingredient> ingredients = new ArrayList<>();
        for (Item item : items) {
            if (item == Items.AIR) {
                return;
            }
            ingredients.add(Ingredient.of(item));
        }
        add(out, name, name, count, new ShapelessRecipe(stack(name, count), ingredients));
    }

    /** Null for an item that is not registered, which drops the recipe. */
    private static Ingredient ingredient(Object cell) {
        if (cell == null) {
            return Ingredient.EMPTY;
        }
        if (cell instanceof Ingredient ingredient) {
            return ingredient.isEmpty() ? null : ingredient;
        }
        return cell == Items.AIR ? null : Ingredient.of((Item) cell);
    }

    private static ItemStack stack(String result, int count) {
        return new ItemStack(item(result), count);
    }

    private static void add(List<RecipeHolder<?>> out, String name, String result, int count, CraftingRecipe recipe) {
        if (item(result) != Items.AIR) {
            out.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(name), recipe));
        }
    }
}
