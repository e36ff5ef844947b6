package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.block.entity.GunSmithTableBlockEntity;
import com.tacz.guns.config.sync.SyncConfig;
import com.tacz.guns.crafting.GunSmithTableIngredient;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.init.ModRecipe;
import com.tacz.guns.resource.filter.RecipeFilter;
import com.tacz.guns.resource.index.CommonBlockIndex;

import dev.lorvilor.mercenary.MercCrafting;
import dev.lorvilor.platform.Recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/**
 * Gear crafting against TaC:Z (GunSmithTableRecipe). Every recipe is gated
 * here the way TaC:Z's table gates it: a tab missing from the table, or a
 * filter that drops the recipe, closes the craft path.
 */
public final class TaczCrafting {
    private TaczCrafting() {
    }

    /**
     * A key suffix naming the TaC:Z gun, ammo or attachment id of the stack,
     * null for anything else.
     */
    public static String keySuffix(ItemStack stack) {
        // Checks run gun, then ammo, then attachment, and the first match wins. A gun yields
        // "#gun:" followed by its gun id.
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun != null) {
            return "#gun:" + gun.getGunId(stack);
        }
        IAmmo ammo = IAmmo.getIAmmoOrNull(stack);
        if (ammo != null) {
            return "#ammo:" + ammo.getAmmoId(stack);
        }
        IAttachment attachment = IAttachment.getIAttachmentOrNull(stack);
        if (attachment != null) {
            return "#attachment:" + attachment.getAttachmentId(stack);
        }
        return null;
    }

    /** Gun smith table recipes whose result is of the same kind as the wanted item. */
    public static List<ResourceLocation> recipesFor(net.minecraft.world.level.Level level, ItemStack wanted) {
        List<ResourceLocation> found = new ArrayList<>();
        for (Recipes.RecipeRef<GunSmithTableRecipe> holder : gunsmith(level.getRecipeManager())) {
            // A recipe whose result lookup throws is skipped, so one broken recipe does not end
            // the search.
            try {
                if (MercCrafting.sameKind(holder.value().getResultItem(level.registryAccess()), wanted)) {
                    found.add(holder.id());
                }
            } catch (RuntimeException ignored) {
            }
        }
        return found;
    }

    /**
     * Flattens a gun smith recipe into one Ingredient per required item. An input with count 3
     * adds three copies of its ingredient. Returns null for any other recipe type.
     */
    public static MercCrafting.Candidate candidate(ServerLevel level, Recipes.RecipeRef<?> holder) {
        if (holder.value() instanceof GunSmithTableRecipe gunsmith) {
            List<Ingredient> ingredients = new ArrayList<>();
            for (GunSmithTableIngredient input : gunsmith.getInputs()) {
                // A count of zero or less still adds one entry, so no input drops out of the list.
                for (int i = 0; i < Math.max(1, input.getCount()); i++) {
                    ingredients.add(input.getIngredient());
                }
            }
            return new MercCrafting.Candidate(
                    holder.id(), ingredients, gunsmith.getResultItem(level.registryAccess()).copy(), true);
        }
        return null;
    }

    /**
     * TaC:Z's own gate: the recipe filter applies at every non-default table, and at the
     * default table only when the table filter is enabled; the tab check applies at every table.
     */
    public static boolean tableAllows(ServerLevel level, ResourceLocation blockId, ResourceLocation recipeId) {
        Optional<Recipes.RecipeRef<?>> holder = Recipes.byId(level.getRecipeManager(), recipeId);
        // An unknown id or a recipe of another type is never allowed.
        if (holder.isEmpty() || !(holder.get().value() instanceof GunSmithTableRecipe recipe)) {
            return false;
        }
        Optional<CommonBlockIndex> index = TimelessAPI.getCommonBlockIndex(blockId);
        // The filter is skipped only at the default table while the table filter config is off.
        boolean filtered = !DefaultAssets.DEFAULT_BLOCK_ID.equals(blockId)
                || SyncConfig.ENABLE_TABLE_FILTER.get();
        if (filtered) {
            RecipeFilter filter = index.map(CommonBlockIndex::getFilter).orElse(null);
            // A table with no index or no filter does not block the recipe here.
            if (filter != null && !filter.contains(recipeId)) {
                return false;
            }
        }
        // The recipe is refused only when the table index exists and none of its tabs has the
        // recipe's tab id. With no index, the tab check passes.
        return !index.map(i -> i.getData().getTabs().stream()
                        .noneMatch(tab -> tab.id().equals(recipe.getTab())))
                .orElse(false);
    }

    /** The loaded table id at a pos, null when no gun smith table is there. */
    public static ResourceLocation tableId(net.minecraft.world.level.Level level, BlockPos pos) {
        // A missing block entity fails the instanceof test, so the result is null.
        if (level.getBlockEntity(pos) instanceof GunSmithTableBlockEntity smith) {
            return smith.getId();
        }
        return null;
    }

    public static boolean isTable(Object blockEntity) {
        return blockEntity instanceof GunSmithTableBlockEntity;
    }

    private static List<Recipes.RecipeRef<GunSmithTableRecipe>> gunsmith(RecipeManager manager) {
        List<Recipes.RecipeRef<GunSmithTableRecipe>> list = new ArrayList<>();
        // If the recipe type or lookup throws, an empty list comes back and recipesFor finds
        // nothing.
        try {
            for (RecipeHolder<GunSmithTableRecipe> holder
                    : manager.getAllRecipesFor(ModRecipe.GUN_SMITH_TABLE_CRAFTING.get())) {
                list.add(new Recipes.RecipeRef<>(holder.id(), holder.value()));
            }
            return list;
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }
}
