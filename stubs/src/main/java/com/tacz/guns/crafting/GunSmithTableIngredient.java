// Stand-in for TACZ's GunSmithTableIngredient (not the real class): an ingredient with a count.
package com.tacz.guns.crafting;

import net.minecraft.world.item.crafting.Ingredient;

public record GunSmithTableIngredient(Ingredient getIngredient, int getCount) {
}
