// Stand-in for Epic Fight's AnimationManager (not the real class): animation accessors by id, and the event that registers them.
package yesman.epicfight.api.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import yesman.epicfight.api.animation.types.StaticAnimation;

/**
 * Keeps each accessor in a global map by id, a repeated id replacing the earlier one; builders
 * from AnimationRegistryEvent create accessors under one namespace, and get builds the animation
 * lazily under a lock, passing the accessor to its factory.
 */
public final class AnimationManager {
    private static final Map<ResourceLocation, AnimationAccessor<?>> ANIMATIONS = new ConcurrentHashMap<>();

    private AnimationManager() {}

    /** A named handle to an animation, created on first use. */
    public static final class AnimationAccessor<A extends StaticAnimation> {
        private final ResourceLocation id;
        private final Function<AnimationAccessor<A>, A> factory;
        private A animation;

        private AnimationAccessor(ResourceLocation id, Function<AnimationAccessor<A>, A> factory) {
            this.id = id;
            this.factory = factory;
        }

        public static <A extends StaticAnimation> AnimationAccessor<A> create(ResourceLocation id, Function<AnimationAccessor<A>, A> factory) {
            AnimationAccessor<A> accessor = new AnimationAccessor<>(id, factory);
            ANIMATIONS.put(id, accessor);
            return accessor;
        }

        public ResourceLocation registryName() {
            return id;
        }

        public synchronized A get() {
            if (animation == null) animation = factory.apply(this);
            return animation;
        }
    }

    public static final class AnimationBuilder {
        private final String namespace;

        AnimationBuilder(String namespace) {
            this.namespace = namespace;
        }

        public <A extends StaticAnimation> AnimationAccessor<A> nextAccessor(String path, Function<AnimationAccessor<A>, A> factory) {
            return AnimationAccessor.create(ResourceLocation.fromNamespaceAndPath(namespace, path), factory);
        }
    }

    /** Posted on each mod's bus for it to add animations under its namespace. */
    public static class AnimationRegistryEvent extends Event implements IModBusEvent {
        public void newBuilder(String namespace, Consumer<AnimationBuilder> task) {
            task.accept(new AnimationBuilder(namespace));
        }
    }
}
