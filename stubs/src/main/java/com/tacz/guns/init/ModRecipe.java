// Stand-in for TACZ's ModRecipe (not the real class): the gun smith recipe type, and feeding the pack's recipes to the server.
package com.tacz.guns.init;

import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.resource.DefaultGunPack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipe {
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "tacz");
    public static final DeferredHolder<RecipeType<?>, RecipeType<GunSmithTableRecipe>> GUN_SMITH_TABLE_CRAFTING =
            RECIPE_TYPES.register("gun_smith_table_crafting", () -> RecipeType.simple(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tacz", "gun_smith_table_crafting")));

    private ModRecipe() {}

    /** Adds the pack's gun smith recipes to the manager (as a datapack reload would), keeping the other recipes. */
    public static void addPackRecipes(RecipeManager manager) {
        List<RecipeHolder<?>> all = new ArrayList<>();
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            if (!(holder.value() instanceof GunSmithTableRecipe)) all.add(holder);
        }
        for (GunSmithTableRecipe recipe : DefaultGunPack.RECIPES) all.add(new RecipeHolder<>(recipe.getId(), recipe));
        manager.replaceRecipes(all);
    }
}
