/*
 * Keeps each player's mark balance in saved data reached through the overworld, built empty or
 * rebuilt by load from a tag. set drops zero balances instead of storing them, and get reads a
 * missing player as 0.
 */
package dev.lorvilor.coins;

import dev.lorvilor.platform.ModSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

public final class CoinData extends ModSavedData {

    public static final String FILE_ID = "lorvilor_coins";

    private final Map<UUID, Long> balances = new HashMap<>();

    public static CoinData get(MinecraftServer server) {
        // Both the empty constructor and load are passed, so the helper can create the data fresh
        // or from a saved tag.
        return ModSavedData.get(server.overworld(), FILE_ID, CoinData::new, CoinData::load);
    }

    public long get(UUID player) {
        return this.balances.getOrDefault(player, 0L);
    }

    void set(UUID player, long value) {
        // Negative values clamp to zero, so set(p, -5) removes the entry.
        long clamped = Math.max(0, value);
        if (clamped == 0L) {
            this.balances.remove(player);
        } else {
            this.balances.put(player, clamped);
        }
        // setDirty flags the change so write runs on the next save.
        this.setDirty();
    }

    private static CoinData load(CompoundTag tag) {
        CoinData data = new CoinData();
        ListTag list = tag.getList("Balances", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without a Player UUID are skipped, and a negative Marks value loads as 0.
            if (entry.hasUUID("Player")) {
                data.balances.put(entry.getUUID("Player"), Math.max(0L, entry.getLong("Marks")));
            }
        }
        return data;
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : this.balances.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putUUID("Player", entry.getKey());
            item.putLong("Marks", entry.getValue());
            list.add(item);
        }
        tag.put("Balances", list);
        return tag;
    }
}
