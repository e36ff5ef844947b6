// Stand-in for Minecraft's CrossbowAttackMob (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

public interface CrossbowAttackMob extends RangedAttackMob {
}
