// Stand-in for Minecraft's HolderSet (not the real class): a fixed list of holders (Direct) or a tag's members (Named).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    /** A tag's members, resolved by its registry the first time they are needed. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> members;

        public Named(TagKey<T> key, Supplier<List<Holder<T>>> members) {
            this.key = key;
            this.members = members;
        }

        public TagKey<T> key() { return key; }
        @Override public List<Holder<T>> contents() { return members.get(); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents(); }
    }
}
