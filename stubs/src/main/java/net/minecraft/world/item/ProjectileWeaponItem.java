// Stand-in for Minecraft's ProjectileWeaponItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
