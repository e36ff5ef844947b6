// Stand-in for Minecraft's Holder (not the real class): a registry entry (Reference) or a bare value (Direct).
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean isBound();
    boolean is(ResourceKey<T> key);
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(Holder<T> other) { return unwrapKey().isPresent() ? other.unwrapKey().equals(unwrapKey()) : other.value() == value(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** An entry of a registry: knows its key, and asks its registry for tag membership. */
    class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        protected Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }
        void bindValue(T value) { this.value = value; }
        @Override public boolean isBound() { return value != null; }
        @Override public boolean is(ResourceKey<T> other) { return key == other; }
        /**
         * Tag membership is asked of the owning registry in this stub, which resolves classpath
         * tag files and bound members, unlike Minecraft, where each Reference keeps its own bound
         * tag set.
         */
        @Override public boolean is(TagKey<T> tag) { return owner.tagContains(tag, this); }
        @Override public Stream<TagKey<T>> tags() { return owner.getTagNames().filter(this::is); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
