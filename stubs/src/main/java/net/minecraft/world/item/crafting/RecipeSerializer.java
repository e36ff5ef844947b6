// Stand-in for Minecraft's RecipeSerializer (not the real class): only the members the mod calls.
package net.minecraft.world.item.crafting;

/** Marks how a recipe type is read from data files; the built-in recipes here are made in code. */
public interface RecipeSerializer<T extends Recipe<?>> {
}
