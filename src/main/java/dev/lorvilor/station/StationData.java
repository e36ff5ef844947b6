/*
 * Keeps a per-level saved mapping from bell positions, packed as longs, to generated phonetic
 * names, along with a running name counter. getOrAssign hands out the next name for an unseen
 * position, and remove forgets a position while still able to produce a name for it. load and
 * write carry both the counter and the map through the "NextIndex" and "Stations" tags. The
 * counter is only ever incremented, so a position assigned later never receives a name handed out
 * earlier.
 */
package dev.lorvilor.station;

import dev.lorvilor.platform.ModSavedData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/**
 * Maps each Station's bell to a phonetic name ("Alpha", "Bravo", ...) so we
 * can announce "Station Bravo is online".
 */
public class StationData extends ModSavedData {

    public static final String FILE_ID = "lorvilor_stations";
    private static final String[] NATO = {
            "Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel",
            "India", "Juliett", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa",
            "Quebec", "Romeo", "Sierra", "Tango", "Uniform", "Victor", "Whiskey",
            "X-ray", "Yankee", "Zulu"
    };

    public static StationData getOrCreate(ServerLevel level) {
        return get(level, FILE_ID, StationData::new, StationData::load);
    }

    /**
     * Keyed by BlockPos.asLong, so equal positions share one entry; nextIndex is the index of the
     * next name to hand out.
     */
    private final Map<Long, String> names = new HashMap<>();
    private int nextIndex;

    public String getOrAssign(BlockPos pos) {
        String name = names.get(pos.asLong());
        if (name == null) {
            // With nextIndex 0 the first bell gets "Alpha" and the counter moves to 1.
            name = nameFor(nextIndex++);
            names.put(pos.asLong(), name);
            setDirty();
        }
        return name;
    }

    /** The name used before a Station was broken; assigns a fresh one if the Station was unknown. */
    public String remove(BlockPos pos, boolean assignIfUnknown) {
        String name = names.remove(pos.asLong());
        if (name == null && assignIfUnknown) {
            // The fresh name consumes an index but is not stored in names, so the position stays
            // unknown.
            name = nameFor(nextIndex++);
        }
        setDirty();
        return name;
    }

    /**
     * The 26 names repeat with a round suffix: index 3 gives "Delta", index 27 gives 27 % 26 = 1
     * "Bravo" and round 27 / 26 = 1, so "Bravo-2".
     */
    private static String nameFor(int index) {
        String base = NATO[index % NATO.length];
        int round = index / NATO.length;
        return round == 0 ? base : base + "-" + (round + 1);
    }

    private static StationData load(CompoundTag tag) {
        StationData d = new StationData();
        // A missing tag reads as 0 and an empty list, which yields the same state as a fresh
        // instance.
        d.nextIndex = tag.getInt("NextIndex");
        ListTag list = tag.getList("Stations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            d.names.put(entry.getLong("Pos"), entry.getString("Name"));
        }
        return d;
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        tag.putInt("NextIndex", nextIndex);
        ListTag list = new ListTag();
        for (Map.Entry<Long, String> e : names.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", e.getKey());
            entry.putString("Name", e.getValue());
            list.add(entry);
        }
        tag.put("Stations", list);
        return tag;
    }
}
