// Stand-in for TACZ's RecipeFilter (not the real class): a whitelist (empty = all) and a blacklist of recipe ids.
package com.tacz.guns.resource.filter;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record RecipeFilter(Set<ResourceLocation> whitelist, Set<ResourceLocation> blacklist) {
    public boolean contains(ResourceLocation recipeId) {
        return (whitelist.isEmpty() || whitelist.contains(recipeId)) && !blacklist.contains(recipeId);
    }
}
