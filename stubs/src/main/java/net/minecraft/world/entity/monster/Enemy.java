// Stand-in for Minecraft's Enemy (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy { }
