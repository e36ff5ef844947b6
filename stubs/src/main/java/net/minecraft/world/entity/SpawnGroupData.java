// Stand-in for Minecraft's SpawnGroupData (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

public interface SpawnGroupData { }
