// Stand-in for Minecraft's TextureManager (not the real class): registered textures by id; replacing or releasing one closes it.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }

    public AbstractTexture getTexture(ResourceLocation id, AbstractTexture fallback) {
        return byPath.getOrDefault(id, fallback);
    }
}
