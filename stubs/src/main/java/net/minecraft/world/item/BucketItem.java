// Stand-in for Minecraft's BucketItem (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    public BucketItem(Fluid content, Properties properties) {
        super(properties);
    }
}
