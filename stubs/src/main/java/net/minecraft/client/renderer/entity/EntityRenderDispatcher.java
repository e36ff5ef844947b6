// Stand-in for Minecraft's EntityRenderDispatcher (not the real class): builds the registered renderers on first use.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** The renderer of the entity's type, or null when none was registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRenderers.PROVIDERS.get(type);
            return provider == null ? null : provider.create(context);
        });
    }
}
