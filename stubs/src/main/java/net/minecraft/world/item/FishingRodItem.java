// Stand-in for Minecraft's FishingRodItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
