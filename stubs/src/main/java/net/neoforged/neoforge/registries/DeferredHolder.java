// Stand-in for NeoForge's DeferredHolder (not the real class): a registry entry's key, resolved to its value once registration ran.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.fml.ModLoader;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;
    private T value;
    DeferredRegister<R> owner;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceKey<R> key) {
        this.registryKey = registryKey;
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    void bind(R value) { this.value = (T) value; }

    @SuppressWarnings("unchecked")
    private Registry<R> registry() { return (Registry<R>) ModLoader.registry(registryKey); }

    /** The registered value (looked up in the registry if registered elsewhere); throws while unregistered. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) {
            Registry<R> registry = registry();
            // A missing key with an owner set triggers a late registration here; NeoForge's holder
            // only binds from the registry.
            if (registry != null && owner != null && !registry.containsKey(key)) owner.registerLate(registry);
            if (registry != null && value == null) value = (T) registry.get(key);
            if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return value;
    }

    @Override
    public T value() { return get(); }

    /**
     * Checks only the cached value; NeoForge's holder also looks in the registry, so here an entry
     * registered elsewhere reads false until get.
     */
    @Override
    public boolean isBound() { return value != null; }

    public ResourceLocation getId() { return key.location(); }

    @Override
    public boolean is(ResourceKey<R> other) { return key.equals(other); }

    @Override
    public boolean is(TagKey<R> tag) { return delegate().map(h -> h.is(tag)).orElse(false); }

    @Override
    public Stream<TagKey<R>> tags() { return delegate().map(Holder::tags).orElse(Stream.empty()); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    private Optional<Holder.Reference<R>> delegate() {
        Registry<R> registry = registry();
        return registry == null ? Optional.empty() : registry.getHolder(key);
    }

    /** Equal to any holder of the same registry key. */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
