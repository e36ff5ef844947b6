// Stand-in for Minecraft's MaceItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }
}
