// Stand-in for Minecraft's ShieldItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
