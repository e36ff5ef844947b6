// Stand-in for Minecraft's BowItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }
}
