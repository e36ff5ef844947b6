// Stand-in for Minecraft's ProjectileWeaponItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.is(Items.ARROW);

    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return ARROW_ONLY;
    }

    public abstract int getDefaultProjectileRange();
}
