// Stand-in for Minecraft's ParticleOptions (not the real interface): the data of one particle to show (inert here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
