// Stand-in for Minecraft's Tier (not the real class): only the members the mod calls.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();
}
