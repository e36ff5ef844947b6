// Stand-in for Minecraft's Chicken (not the real class): only the members the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }

    @Override public boolean isFood(ItemStack stack) { return isItem(stack, "wheat_seeds", "melon_seeds", "pumpkin_seeds", "beetroot_seeds"); }
}
