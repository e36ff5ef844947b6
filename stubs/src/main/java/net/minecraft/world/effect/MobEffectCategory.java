// Stand-in for Minecraft's MobEffectCategory (not the real class): only the members the mod calls.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
