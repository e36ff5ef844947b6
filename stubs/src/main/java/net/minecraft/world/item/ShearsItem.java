// Stand-in for Minecraft's ShearsItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) {
        super(properties);
    }
}
