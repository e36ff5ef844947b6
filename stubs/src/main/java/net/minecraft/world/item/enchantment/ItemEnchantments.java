// Stand-in for Minecraft's ItemEnchantments (not the real class): only the members the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;

/** Enchantment levels by holder; holders are compared by their registry key. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Object, Holder<Enchantment>> holders = new LinkedHashMap<>();
    private final Map<Object, Integer> levels = new LinkedHashMap<>();

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> entries) {
        entries.forEach((holder, level) -> {
            holders.put(id(holder), holder);
            levels.put(id(holder), level);
        });
    }

    /**
     * An enchantment with a registry key is matched by that key, so two holder objects for it fill
     * one entry; the game keys its map by the holder itself.
     */
    private static Object id(Holder<Enchantment> holder) {
        return holder.unwrapKey().<Object>map(key -> key).orElse(holder.value());
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(id(enchantment), 0);
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(holders.values()));
    }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() {
        Map<Holder<Enchantment>, Integer> out = new LinkedHashMap<>();
        holders.forEach((id, holder) -> out.put(holder, levels.get(id)));
        return out.entrySet();
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments e && levels.equals(e.levels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(levels);
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> entries = new LinkedHashMap<>();

        public Mutable(ItemEnchantments from) {
            from.holders.forEach((id, holder) -> entries.put(holder, from.levels.get(id)));
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            entries.keySet().removeIf(h -> id(h).equals(id(enchantment)));
            if (level > 0) {
                entries.put(enchantment, Math.min(level, 255));
            }
        }

        /** Raises the level, never lowers it. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            int current = 0;
            for (Map.Entry<Holder<Enchantment>, Integer> e : entries.entrySet()) {
                if (id(e.getKey()).equals(id(enchantment))) {
                    current = e.getValue();
                }
            }
            if (level > current) {
                set(enchantment, level);
            }
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return toImmutable().getLevel(enchantment);
        }

        public ItemEnchantments toImmutable() {
            return entries.isEmpty() ? EMPTY : new ItemEnchantments(entries);
        }
    }
}
