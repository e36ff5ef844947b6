package dev.lorvilor.factions;

import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.ModSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Saved data: the running and ending wars, and the caravan chests that vanish
 * later. Kept with the overworld.
 */
public final class WarData extends ModSavedData {
    public static final String FILE_ID = "lorvilor_wars";

    /** A caravan chest that is removed once {@code expireTick} has passed. */
    public record TempChest(ResourceKey<Level> dimension, BlockPos pos, long expireTick) {}

    /** In creation order, so "first match" lookups stay stable. */
    private final Map<Integer, War> wars = new LinkedHashMap<>();
    private final List<TempChest> tempChests = new ArrayList<>();
    /**
     * Ids start at 1 (a war member with war 0 is no member) and the counter is saved, so an id is
     * never handed out twice, also after a restart.
     */
    private int nextId = 1;

    public static WarData getOrCreate(ServerLevel overworld) {
        return ModSavedData.get(overworld, FILE_ID, WarData::new, WarData::load);
    }

    public War get(int id) {
        return wars.get(id);
    }

    /** A live view; callers that remove wars while walking it copy it first. */
    public Collection<War> all() {
        return wars.values();
    }

    public War create(War.Type type, ResourceKey<Level> dimension, BlockPos center, long startTick,
                      String factionA, String factionB) {
        War war = new War(nextId++, type, dimension, center, startTick, factionA, factionB);
        wars.put(war.id, war);
        setDirty();
        return war;
    }

    public void remove(int id) {
        if (wars.remove(id) != null) setDirty();
    }

    public void addTempChest(TempChest chest) {
        tempChests.add(chest);
        setDirty();
    }

    /** The live list: its iterator's remove() drops a chest (the caller marks the data dirty). */
    public Collection<TempChest> tempChests() {
        return tempChests;
    }

    private static WarData load(CompoundTag tag) {
        WarData data = new WarData();
        ListTag list = tag.getList("Wars", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            War war = War.load(list.getCompound(i));
            data.wars.put(war.id, war);
            data.nextId = Math.max(data.nextId, war.id + 1);
        }
        // The saved counter wins over the highest stored id, so ids of removed wars stay used.
        data.nextId = Math.max(data.nextId, tag.getInt("NextId"));
        ListTag chests = tag.getList("TempChests", Tag.TAG_COMPOUND);
        for (int i = 0; i < chests.size(); i++) {
            CompoundTag entry = chests.getCompound(i);
            ResourceLocation dim = ResourceLocation.tryParse(entry.getString("Dimension"));
            BlockPos pos = Compat.readPos(entry, "Pos").orElse(null);
            // An entry without a readable dimension or position is dropped.
            if (dim == null || pos == null) continue;
            data.tempChests.add(new TempChest(ResourceKey.create(Registries.DIMENSION, dim), pos,
                    entry.getLong("Expire")));
        }
        return data;
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (War war : wars.values()) list.add(war.save());
        tag.put("Wars", list);
        tag.putInt("NextId", nextId);
        ListTag chests = new ListTag();
        for (TempChest chest : tempChests) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Dimension", chest.dimension().location().toString());
            entry.put("Pos", Compat.writePos(chest.pos()));
            entry.putLong("Expire", chest.expireTick());
            chests.add(entry);
        }
        tag.put("TempChests", chests);
        return tag;
    }
}
