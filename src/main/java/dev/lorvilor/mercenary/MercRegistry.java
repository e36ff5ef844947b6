package dev.lorvilor.mercenary;

import dev.lorvilor.platform.ModSavedData;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * World-saved roster of mercenaries per owner. For each mercenary it stores
 * name, type and faction, independent of whether its entity is currently
 * loaded.
 */
public final class MercRegistry {
    /** Cached saved data of the overworld; cleared by {@link #reset()}. */
    private static Data cached;

    /** One mercenary's stored facts. */
    public record Entry(String name, String type, String faction) {
    }

    private MercRegistry() {
    }

    /** How many mercenaries the owner has. */
    public static int count(UUID owner) {
        Data data = data();
        Map<UUID, Entry> mercs = data == null ? null : data.owners.get(owner);
        return mercs == null ? 0 : mercs.size();
    }

    /** The owner's roster, read-only; empty for unknown owners. */
    public static Map<UUID, Entry> of(UUID owner) {
        Data data = data();
        Map<UUID, Entry> mercs = data == null ? null : data.owners.get(owner);
        // This is a read-only view, not a copy, so callers see later put and remove calls.
        return mercs == null ? Map.of() : Collections.unmodifiableMap(mercs);
    }

    /** Whether this mercenary belongs to the owner. */
    public static boolean contains(UUID owner, UUID merc) {
        return of(owner).containsKey(merc);
    }

    /** Stores an entry; an identical rewrite does not mark the data dirty. */
    public static void put(UUID owner, UUID merc, Entry entry) {
        Data data = data();
        if (data == null) {
            return;
        }
        // Rosters are LinkedHashMaps and keep insertion order. Rewriting an existing mercenary
        // keeps its position. A new mercenary has old == null and always marks the data dirty.
        Entry old = data.owners.computeIfAbsent(owner, id -> new LinkedHashMap<>()).put(merc, entry);
        if (!entry.equals(old)) {
            data.setDirty();
        }
    }

    /** Forgets one mercenary; empty owner sets are removed. */
    public static void remove(UUID owner, UUID merc) {
        Data data = data();
        if (data == null) {
            return;
        }
        Map<UUID, Entry> mercs = data.owners.get(owner);
        // Marks the data dirty only when an entry was actually removed.
        if (mercs != null && mercs.remove(merc) != null) {
            if (mercs.isEmpty()) {
                // No empty roster is ever kept, here or in load, so count and of treat such an
                // owner as unknown.
                data.owners.remove(owner);
            }
            data.setDirty();
        }
    }

    /** Drops an owner's entire roster and returns how many entries it had. */
    public static int clear(UUID owner) {
        Data data = data();
        if (data == null) {
            return 0;
        }
        Map<UUID, Entry> removed = data.owners.remove(owner);
        if (removed != null) {
            data.setDirty();
        }
        return removed == null ? 0 : removed.size();
    }

    /** Drops the cached store reference. */
    public static void reset() {
        cached = null;
    }

    /**
     * Returns null before a server and overworld exist. Nothing is cached then, so a later call
     * retries.
     */
    private static Data data() {
        if (cached == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel overworld = server == null ? null : server.overworld();
            if (overworld == null) {
                return null;
            }
            cached = Data.getOrCreate(overworld);
        }
        return cached;
    }

    static final class Data extends ModSavedData {
        static final String FILE_ID = "lorvilor_mercenaries";

        /**
         * Owner order is not kept. Only each roster keeps its order.
         */
        final Map<UUID, Map<UUID, Entry>> owners = new HashMap<>();

        static Data getOrCreate(ServerLevel level) {
            return ModSavedData.get(level, FILE_ID, Data::new, Data::load);
        }

        private static Data load(CompoundTag tag) {
            Data data = new Data();
            CompoundTag owners = tag.getCompound("Owners");
            for (String key : owners.getAllKeys()) {
                try {
                    // A malformed owner key or mercenary key throws here. A bad mercenary key
                    // drops that owner's whole roster, not just the one entry.
                    UUID owner = UUID.fromString(key);
                    CompoundTag mercs = owners.getCompound(key);
                    Map<UUID, Entry> roster = new LinkedHashMap<>();
                    for (String mercKey : mercs.getAllKeys()) {
                        CompoundTag entry = mercs.getCompound(mercKey);
                        // Missing fields read as empty strings.
                        roster.put(UUID.fromString(mercKey), new Entry(entry.getString("Name"),
                                entry.getString("Type"), entry.getString("Faction")));
                    }
                    // Empty rosters are not loaded, which keeps the invariant from remove().
                    if (!roster.isEmpty()) {
                        data.owners.put(owner, roster);
                    }
                } catch (IllegalArgumentException ignored) {
                    // An owner with an invalid UUID key is skipped.
                }
            }
            return data;
        }

        @Override
        public CompoundTag write(CompoundTag tag) {
            CompoundTag owners = new CompoundTag();
            for (Map.Entry<UUID, Map<UUID, Entry>> owner : this.owners.entrySet()) {
                CompoundTag mercs = new CompoundTag();
                for (Map.Entry<UUID, Entry> merc : owner.getValue().entrySet()) {
                    CompoundTag entry = new CompoundTag();
                    entry.putString("Name", merc.getValue().name());
                    entry.putString("Type", merc.getValue().type());
                    entry.putString("Faction", merc.getValue().faction());
                    // Keys are UUID strings, the same format load parses back.
                    mercs.put(merc.getKey().toString(), entry);
                }
                owners.put(owner.getKey().toString(), mercs);
            }
            tag.put("Owners", owners);
            return tag;
        }
    }
}
