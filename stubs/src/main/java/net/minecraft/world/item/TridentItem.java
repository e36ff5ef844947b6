// Stand-in for Minecraft's TridentItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
