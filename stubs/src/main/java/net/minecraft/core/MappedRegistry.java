// Stand-in for Minecraft's MappedRegistry (not the real class): the one Registry implementation, with lazily loaded tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private final Map<TagKey<T>, Set<Holder<T>>> boundTags = new LinkedHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> resolvedTags = new HashMap<>();
    private final Map<TagKey<T>, Set<Holder<T>>> tagSets = new HashMap<>();
    private Set<ResourceLocation> fileTags;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry; re-registering an id replaces the value of its holder. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // Re-registering an id replaces its value here, unlike Minecraft, which throws on a
        // duplicate key or value and on a frozen registry; this stub has no freezing.
        Holder.Reference<T> holder = byLocation.get(entryKey.location());
        if (holder == null) {
            holder = new Holder.Reference<>(this, entryKey, value);
            byLocation.put(entryKey.location(), holder);
        } else {
            byValue.remove(holder.value());
            holder.bindValue(value);
        }
        byValue.put(value, holder);
        if (!toId.containsKey(value)) {
            toId.put(value, byId.size());
            byId.add(holder);
        }
        resolvedTags.clear();
        tagSets.clear();
        return holder;
    }

    private Holder.Reference<T> find(ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> holder = byLocation.get(id);
        for (int hops = 0; holder == null && aliases.containsKey(id) && hops < 16; hops++) {
            id = aliases.get(id);
            holder = byLocation.get(id);
        }
        return holder;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }
    @Override public int getId(T value) { return toId.getOrDefault(value, -1); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byLocation.size(); }
    @Override public T get(ResourceKey<T> k) {
        Holder.Reference<T> h = k == null ? null : find(k.location());
        return h == null ? null : h.value();
    }
    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> h = find(id);
        return h == null ? null : h.value();
    }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        byLocation.values().forEach(h -> map.put(h.key(), h.value()));
        return Collections.unmodifiableSet(map.entrySet());
    }
    @Override public boolean containsKey(ResourceLocation id) { return find(id) != null; }
    @Override public boolean containsKey(ResourceKey<T> k) { return find(k.location()) != null; }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(find(k.location())); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }
    @Override public Iterator<T> iterator() { return byLocation.values().stream().map(Holder.Reference::value).toList().iterator(); }
    @Override public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        // Always present in this stub, even for an unknown tag, unlike Minecraft, which returns
        // empty for a tag it has not bound.
        return Optional.of(new HolderSet.Named<>(tag, () -> members(tag)));
    }

    private List<Holder<T>> members(TagKey<T> tag) {
        List<Holder<T>> cached = resolvedTags.get(tag);
        if (cached != null) return cached;
        Set<Holder<T>> all = new LinkedHashSet<>(boundTags.getOrDefault(tag, Set.of()));
        resolvedTags.put(tag, List.of()); // guards against a tag that includes itself
        for (TagLoader.Entry entry : TagLoader.load(key, tag.location())) {
            if (entry.tag()) all.addAll(members(TagKey.create(key, entry.id())));
            else {
                Holder.Reference<T> h = find(entry.id());
                if (h != null) all.add(h);
            }
        }
        List<Holder<T>> result = List.copyOf(all);
        resolvedTags.put(tag, result);
        return result;
    }

    /** Fast membership test for Holder.is(TagKey). */
    boolean tagContains(TagKey<T> tag, Holder<T> holder) {
        return tagSets.computeIfAbsent(tag, t -> new HashSet<>(members(t))).contains(holder);
    }

    @Override public Stream<TagKey<T>> getTagNames() {
        Set<TagKey<T>> names = new LinkedHashSet<>(boundTags.keySet());
        if (fileTags == null) fileTags = TagLoader.listTags(key);
        fileTags.forEach(id -> names.add(TagKey.create(key, id)));
        return names.stream();
    }

    @Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        // Adds to the tags already bound in this stub, unlike Minecraft, where binding replaces
        // every tag of the registry with the given map.
        tags.forEach((tag, holders) -> boundTags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(holders));
        resolvedTags.clear();
        tagSets.clear();
    }

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> t) { return getTag(t); }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
