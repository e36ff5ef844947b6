// Stand-in for Minecraft's FlyingAnimal (not the real class): only the members the mod calls.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
