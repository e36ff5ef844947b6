/*
 * Keeps every settlement by id, the next id to hand out, the keys of natural placements already
 * made and each player's last contract time, all saved through ModSavedData on the overworld.
 * get(server) loads or creates the one shared instance. add and remove change the map, mark it
 * dirty and drop the chunk index. at() rebuilds that per-dimension index on first use after a
 * change, so code that moves, resizes or re-dimensions a settlement must call invalidateIndex.
 * load and write use the same tag names, "NextId", "Settlements", "Natural" and "Contracts".
 */
package dev.lorvilor.settlement;

import dev.lorvilor.platform.ModSavedData;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Server-wide settlement registry, saved with the overworld, with a lazily
 * built chunk-to-settlement index.
 */
public final class SettlementData extends ModSavedData {

    public static final String FILE_ID = "lorvilor_settlements";

    private final Map<Integer, Settlement> settlements = new LinkedHashMap<>();
    private int nextId = 1;
    /** Keys of natural placements already made. */
    private final Set<String> naturalKeys = new HashSet<>();
    /** Last contract time per player, game time. */
    private final Map<UUID, Long> contracts = new HashMap<>();
    /** Cached chunk→settlement index, rebuilt lazily after the set changes. */
    private Map<ResourceKey<Level>, Long2IntOpenHashMap> index;

    /**
     * Always attached to the overworld, so settlements from every dimension share this one saved
     * file.
     */
    public static SettlementData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return ModSavedData.get(overworld, FILE_ID, SettlementData::new, SettlementData::load);
    }

    public Settlement get(int id) { return settlements.get(id); }

    public Collection<Settlement> all() { return Collections.unmodifiableCollection(settlements.values()); }

    /**
     * Raises nextId past the added id so later ids don't collide; adding id 7 while nextId is 3
     * makes it 8. An existing id is replaced.
     */
    Settlement add(Settlement settlement) {
        settlements.put(settlement.id, settlement);
        nextId = Math.max(nextId, settlement.id + 1);
        index = null;
        setDirty();
        return settlement;
    }

    /**
     * Players with no recorded contract read as game time 0.
     */
    long lastContract(UUID player) { return contracts.getOrDefault(player, 0L); }

    void setLastContract(UUID player, long time) {
        contracts.put(player, time);
        setDirty();
    }

    boolean hasNatural(String key) { return naturalKeys.contains(key); }

    void markNatural(String key) {
        // Marks dirty only when the key is new, so repeated marks cause no extra save.
        if (naturalKeys.add(key)) setDirty();
    }

    /** Settlement claiming this chunk column, or null. */
    public Settlement at(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (index == null) buildIndex();
        Long2IntOpenHashMap chunks = index.get(dimension);
        if (chunks == null) return null;
        // A missing chunk yields the map's default of 0, which is read as unclaimed because ids
        // start at 1.
        int id = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        return id == 0 ? null : settlements.get(id);
    }

    void invalidateIndex() { index = null; }

    /** Claims each chunk in the bounding square whose corner lies in the settlement's area. */
    private void buildIndex() {
        Map<ResourceKey<Level>, Long2IntOpenHashMap> built = new HashMap<>();
        for (Settlement settlement : settlements.values()) {
            Long2IntOpenHashMap chunks = built.computeIfAbsent(settlement.dimension, k -> new Long2IntOpenHashMap());
            // A negative radius is treated as 0, so at least the centre chunk is scanned.
            int r = Math.max(0, settlement.outerRadius);
            // The shift by 4 floors toward negative infinity, so negative coordinates map to the
            // right chunk: centre -5 with radius 20 spans blocks -25..15, chunks -2..0.
            for (int cx = (settlement.centerX - r) >> 4; cx <= (settlement.centerX + r) >> 4; cx++)
                for (int cz = (settlement.centerZ - r) >> 4; cz <= (settlement.centerZ + r) >> 4; cz++) {
                    // Only the chunk's north-west corner block is tested. Where settlements
                    // overlap, putIfAbsent keeps the first in insertion order.
                    if (settlement.inArea(cx << 4, cz << 4)) chunks.putIfAbsent(ChunkPos.asLong(cx, cz), settlement.id);
                }
        }
        index = built;
    }

    int nextId() { return nextId; }

    boolean remove(int id) {
        boolean removed = settlements.remove(id) != null;
        if (removed) {
            index = null;
            setDirty();
        }
        return removed;
    }

    private static SettlementData load(CompoundTag tag) {
        SettlementData data = new SettlementData();
        // A missing tag reads as 0, hence the clamp to 1; the loop below then raises it past every
        // loaded id.
        data.nextId = Math.max(1, tag.getInt("NextId"));
        ListTag list = tag.getList("Settlements", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Settlement settlement = Settlement.load(list.getCompound(i));
            // Entries that Settlement.load rejects with null are skipped.
            if (settlement != null) {
                data.settlements.put(settlement.id, settlement);
                data.nextId = Math.max(data.nextId, settlement.id + 1);
            }
        }
        ListTag natural = tag.getList("Natural", Tag.TAG_STRING);
        for (int i = 0; i < natural.size(); i++) data.naturalKeys.add(natural.getString(i));
        CompoundTag contracts = tag.getCompound("Contracts");
        for (String key : contracts.getAllKeys()) {
            try {
                // Keys that aren't valid UUID strings are dropped.
                data.contracts.put(UUID.fromString(key), contracts.getLong(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        tag.putInt("NextId", nextId);
        ListTag list = new ListTag();
        for (Settlement settlement : settlements.values()) list.add(settlement.save());
        tag.put("Settlements", list);
        ListTag natural = new ListTag();
        for (String key : naturalKeys) natural.add(StringTag.valueOf(key));
        tag.put("Natural", natural);
        CompoundTag contractTag = new CompoundTag();
        // UUIDs are stored as string keys so load can parse them back with UUID.fromString.
        contracts.forEach((player, time) -> contractTag.putLong(player.toString(), time));
        tag.put("Contracts", contractTag);
        return tag;
    }
}
