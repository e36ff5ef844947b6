// Stand-in for TACZ's GunSmithTableRecipe (not the real class): a table recipe with counted inputs and a gun, ammo or attachment result.
package com.tacz.guns.crafting;

import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.init.ModRecipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class GunSmithTableRecipe implements Recipe<RecipeInput> {
    private final ResourceLocation id;
    private final ResourceLocation tab;
    private final String kind;
    private final ResourceLocation resultId;
    private final int resultCount;
    private final List<GunSmithTableIngredient> inputs;

    public GunSmithTableRecipe(ResourceLocation id, ResourceLocation tab, String kind, ResourceLocation resultId,
                               int resultCount, List<GunSmithTableIngredient> inputs) {
        this.id = id;
        this.tab = tab;
        this.kind = kind;
        this.resultId = resultId;
        this.resultCount = resultCount;
        this.inputs = inputs;
    }

    public ResourceLocation getId() { return id; }
    public ResourceLocation getTab() { return tab; }
    public List<GunSmithTableIngredient> getInputs() { return inputs; }

    /** Every input is matched when the offered stacks hold at least its count of matching items. */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        for (GunSmithTableIngredient needed : inputs) {
            int found = 0;
            for (int i = 0; i < input.size(); i++) {
                ItemStack stack = input.getItem(i);
                if (needed.getIngredient().test(stack)) found += stack.getCount();
            }
            if (found < needed.getCount()) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return switch (kind) {
            case "gun" -> GunItemBuilder.create().setId(resultId).build(registries);
            case "ammo" -> AmmoItemBuilder.create().setId(resultId).setCount(resultCount).build();
            default -> AttachmentItemBuilder.create().setId(resultId).build();
        };
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipe.GUN_SMITH_TABLE_CRAFTING.get();
    }
}
