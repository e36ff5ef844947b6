package dev.lorvilor.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** Recipe lookups, with id and value taken off the holder. */
public final class Recipes {
    private Recipes() {
    }

    /** A recipe paired with its registry id. */
    public record RecipeRef<T extends Recipe<?>>(ResourceLocation id, T value) {
    }

    private static <T extends Recipe<?>> RecipeRef<T> ref(RecipeHolder<T> holder) {
        return new RecipeRef<>(holder.id(), holder.value());
    }

    /** All crafting-type recipes. */
    public static List<RecipeRef<CraftingRecipe>> crafting(RecipeManager manager) {
        List<RecipeRef<CraftingRecipe>> out = new ArrayList<>();
        // Recipe ids are kept alongside values; the list is built fresh on each call.
        for (RecipeHolder<CraftingRecipe> holder : manager.getAllRecipesFor(RecipeType.CRAFTING)) {
            out.add(ref(holder));
        }
        return out;
    }

    /** Looks a recipe up by its resource location. */
    public static Optional<RecipeRef<?>> byId(RecipeManager manager, ResourceLocation id) {
        // Any recipe type may come back; callers check the value's type.
        return manager.byKey(id).map(Recipes::ref);
    }

    /** The crafting recipe matching a 3x3 input grid, if any. */
    public static Optional<RecipeRef<CraftingRecipe>> craftingFor(Level level, List<ItemStack> grid) {
        // The grid is read 3 wide and 3 high, so it holds 9 stacks. Only the first matching recipe
        // is returned.
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, grid), level)
                .map(Recipes::ref);
    }

    /** Crafts the recipe's result from a 3x3 input grid. */
    public static ItemStack assemble(CraftingRecipe recipe, List<ItemStack> grid, Level level) {
        // Doesn't check that the recipe matches the grid; check with craftingFor first.
        return recipe.assemble(CraftingInput.of(3, 3, grid), level.registryAccess());
    }
}
