// Stand-in for Minecraft's BakedModel (not the real class): only the particle sprite.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

@FunctionalInterface
public interface BakedModel {
    TextureAtlasSprite getParticleIcon();
}
