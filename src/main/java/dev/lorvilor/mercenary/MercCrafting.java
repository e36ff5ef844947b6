package dev.lorvilor.mercenary;

import dev.lorvilor.platform.Recipes;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/**
 * Recipe lookup for crafting mercs: finds the recipes a merc can run for a
 * taught slot and checks ingredient lists against his pooled materials.
 */
public final class MercCrafting {

    /** A recipe a merc could run: its id, flattened ingredients, and result. */
    public record Candidate(ResourceLocation id, List<Ingredient> ingredients, ItemStack result,
                            boolean tacz) {
    }

    /**
     * Recipe ids by result kind (item id plus gun suffix). Entries stay until reset() clears them,
     * so recipe changes are not seen before then.
     */
    private static final Map<String, List<ResourceLocation>> BY_RESULT = new HashMap<>();

    private MercCrafting() {
    }

    /** Drops the cached recipe lookups. */
    public static void reset() {
        BY_RESULT.clear();
    }

    /**
     * Whether two stacks are the same kind of item for crafting purposes:
     * same item id plus any gun-specific key suffix.
     */
    public static boolean sameKind(ItemStack a, ItemStack b) {
        // Different items are rejected before any key is built.
        if (a.isEmpty() || b.isEmpty() || !a.is(b.getItem())) {
            return false;
        }
        return key(a).equals(key(b));
    }

    private static String key(ItemStack stack) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String suffix = Guns.craftingKeySuffix(stack);
        // No gun suffix means the plain item id is the key.
        return suffix == null ? id : id + suffix;
    }

    /**
     * The recipes a merc could run for a slot: the slot's fixed recipe if it
     * has one, otherwise every non-special crafting or gunsmith recipe whose
     * result is the same kind as the slot's result.
     */
    public static List<Candidate> candidates(ServerLevel level, MercRecipes recipes, int slot) {
        RecipeManager rm = level.getRecipeManager();
        List<Candidate> out = new ArrayList<>();
        ResourceLocation taught = recipes.recipe(slot);
        if (taught != null) {
            // A taught id that no longer resolves, or fails to convert, yields an empty list. It
            // never falls back to the result search.
            Recipes.byId(rm, taught).map(h -> toCandidate(level, h)).ifPresent(out::add);
            return out; // a fixed recipe is the only candidate
        }
        ItemStack target = recipes.result(slot);
        if (target.isEmpty()) {
            return out;
        }
        List<ResourceLocation> compatible = BY_RESULT.computeIfAbsent(key(target), k -> {
            List<ResourceLocation> found = new ArrayList<>();
            for (Recipes.RecipeRef<CraftingRecipe> holder : Recipes.crafting(rm)) {
                try {
                    // Special recipes are skipped, so only recipes with a fixed result are
                    // matched.
                    if (holder.value().isSpecial()) {
                        continue;
                    }
                    ItemStack result = holder.value().getResultItem(level.registryAccess());
                    if (sameKind(result, target)) {
                        found.add(holder.id());
                    }
                } catch (RuntimeException ignored) {
                    // a misbehaving mod recipe must not break the search
                }
            }
            // Gunsmith recipes come after the crafting ones, so crafting candidates are listed
            // first.
            found.addAll(Guns.gunsmithRecipesFor(level, target));
            return found;
        });
        for (ResourceLocation id : compatible) {
            // Optional.map turns a null candidate into empty, so recipes that fail to convert are
            // dropped here.
            Recipes.byId(rm, id).map(h -> toCandidate(level, h)).ifPresent(out::add);
        }
        return out;
    }

    private static Candidate toCandidate(ServerLevel level, Recipes.RecipeRef<?> holder) {
        Recipe<?> recipe = holder.value();
        try {
            if (recipe instanceof CraftingRecipe crafting) {
                List<Ingredient> ings = new ArrayList<>();
                for (Ingredient ing : crafting.getIngredients()) {
                    // Empty ingredients are blank grid cells in shaped recipes; keeping them would
                    // demand items that don't exist.
                    if (!ing.isEmpty()) {
                        ings.add(ing);
                    }
                }
                return new Candidate(holder.id(), ings,
                    crafting.getResultItem(level.registryAccess()).copy(), false);
            }
            return Guns.gunsmithCandidate(level, holder);
        } catch (RuntimeException e) {
            return null; // a malformed mod recipe is skipped, never fatal
        }
    }

    /** Whether the bench at {@code blockId} may run {@code recipeId} (gunsmithing stations). */
    public static boolean tableAllows(ServerLevel level, ResourceLocation blockId, ResourceLocation recipeId) {
        return Guns.gunsmithTableAllows(level, blockId, recipeId);
    }

    /**
     * How many full runs of the ingredient list a pouch can sustain, capped.
     * Ingredients are taken one at a time from the pool, so a recipe needing
     * two of the same item needs two in the pool.
     */
    public static int times(List<ItemStack> pool, List<Ingredient> ings, int cap) {
        // An empty list takes nothing, so without this guard it would report cap runs.
        if (ings.isEmpty()) {
            return 0;
        }
        int n = 0;
        // Consumes from the pool as it counts, including the items from a failed partial run, so
        // pass a copy. Example: 5 iron, two iron per run, cap 10 gives 2, with the pool emptied.
        while (n < cap) {
            for (Ingredient ing : ings) {
                if (!take(pool, ing)) {
                    return n;
                }
            }
            n++;
        }
        return n;
    }

    /** The ingredients a pouch lacks to sustain {@code n} full runs of the list. */
    public static List<Ingredient> missing(List<ItemStack> pool, List<Ingredient> ings, int n) {
        List<Ingredient> lacking = new ArrayList<>();
        // Keeps going past shortfalls and lists every one. Example: 3 iron and [iron, iron] with n
        // = 2 lacks one iron. The pool is consumed as well.
        for (int i = 0; i < n; i++) {
            for (Ingredient ing : ings) {
                if (!take(pool, ing)) {
                    lacking.add(ing);
                }
            }
        }
        return lacking;
    }

    private static boolean take(List<ItemStack> pool, Ingredient ing) {
        // The first matching stack wins, so pool order decides which stack an ingredient draws
        // from.
        for (ItemStack s : pool) {
            if (!s.isEmpty() && ing.test(s)) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** Copies of every non-empty stack in a container. */
    public static List<ItemStack> copy(Container inv) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                // Copies, so counting and taking never change the container.
                out.add(s.copy());
            }
        }
        return out;
    }

    /**
     * The crafting recipe a 3×3 grid forms, padded with empty slots, or empty
     * if the grid is blank or matches nothing.
     */
    public static Optional<Recipes.RecipeRef<CraftingRecipe>> fromPattern(Level level, ItemStack[] grid) {
        // Short grids are padded to 9; longer ones are passed on as they are.
        List<ItemStack> stacks = new ArrayList<>(Arrays.asList(grid));
        while (stacks.size() < 9) {
            stacks.add(ItemStack.EMPTY);
        }
        if (stacks.stream().allMatch(ItemStack::isEmpty)) {
            return Optional.empty();
        }
        return Recipes.craftingFor(level, stacks);
    }

    /** The assembled result of a player's grid, or empty if it forms no recipe. */
    public static ItemStack patternResult(Level level, ItemStack[] grid) {
        // Padded again because fromPattern pads only its own list.
        List<ItemStack> stacks = new ArrayList<>(Arrays.asList(grid));
        while (stacks.size() < 9) {
            stacks.add(ItemStack.EMPTY);
        }
        return fromPattern(level, grid)
            .map(holder -> Recipes.assemble(holder.value(), stacks, level))
            .orElse(ItemStack.EMPTY);
    }
}
