/*
 * Persists each player's base position, keyed by UUID, together with the owner's last-known name,
 * as a list of compound entries under the Bases key. getOrCreate hands ModSavedData.get this
 * class's constructor and its loader. load fills both maps through readMap, and write serialises
 * them back through writeMap. A Name is written only when the names map holds that owner, and
 * readMap restores it only when the entry has one.
 */
package dev.lorvilor.factions.events;

import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.ModSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Saved data: the players' {@linkplain Bases bases} — where each defends — and the owners' last-known names.
 */
public class BaseData extends ModSavedData {
    public static final String FILE_ID = "lorvilor_bases";

    /**
     * Keyed by owner UUID, so each player has at most one base. The field is package-private so
     * Bases can edit it directly, and Bases calls setDirty afterwards.
     */
    final Map<UUID, GlobalPos> bases = new HashMap<>();
    /** Last-known name of each base's owner, for describing the base. */
    final Map<UUID, String> names = new HashMap<>();

    public static BaseData getOrCreate(ServerLevel level) {
        return get(level, FILE_ID, BaseData::new, BaseData::load);
    }

    private static BaseData load(CompoundTag tag) {
        BaseData data = new BaseData();
        BaseData.readMap(tag.getList("Bases", Tag.TAG_COMPOUND), data.bases, data.names);
        return data;
    }

    private static void readMap(ListTag list, Map<UUID, GlobalPos> into, @Nullable Map<UUID, String> names) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation dim = ResourceLocation.tryParse(entry.getString("Dimension"));
            BlockPos pos = Compat.readPos(entry, "Pos").orElse(null);
            // An entry with an unparsable dimension, no readable position or no Player UUID is
            // skipped without failing the whole load. If a UUID appears twice, the later entry
            // overwrites the earlier one.
            if (dim == null || pos == null || !entry.hasUUID("Player")) continue;
            UUID player = entry.getUUID("Player");
            into.put(player, GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim), pos));
            if (names != null && entry.contains("Name")) names.put(player, entry.getString("Name"));
        }
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        tag.put("Bases", BaseData.writeMap(bases, names));
        return tag;
    }

    private static ListTag writeMap(Map<UUID, GlobalPos> map, @Nullable Map<UUID, String> names) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, GlobalPos> entry : map.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", entry.getKey());
            tag.putString("Dimension", entry.getValue().dimension().location().toString());
            tag.put("Pos", Compat.writePos(entry.getValue().pos()));
            // A base whose owner has no stored name is saved without a Name, so after reloading it
            // is also absent from names.
            if (names != null && names.containsKey(entry.getKey())) {
                tag.putString("Name", names.get(entry.getKey()));
            }
            list.add(tag);
        }
        return list;
    }
}
