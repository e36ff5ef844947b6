// Stand-in for Minecraft's DamageType (not the real class): only the members the mod calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) { }
