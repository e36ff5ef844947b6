/*
 * Keeps per-player quest state in three maps keyed by player UUID and saves it as one data file.
 * add, remove, complete and prune change the maps and call setDirty so the change is written.
 * Active quests and taken keys change independently: add records a key in both, remove drops it
 * only from active, and prune trims only taken. write emits one record per player found in any
 * map. load restores the records but skips empty lists and sets and non-positive counts, so no
 * empty entries reappear.
 */
package dev.lorvilor.quest;

import dev.lorvilor.platform.ModSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player quest state: the active quests, the quest keys ever taken (cleared only by
 * {@link #prune}), and the number of completed quests.
 */
public final class QuestData extends ModSavedData {
    public static final String FILE_ID = "lorvilor_quests";

    private final Map<UUID, List<Quest>> active = new HashMap<>();
    private final Map<UUID, Set<String>> taken = new HashMap<>();
    private final Map<UUID, Integer> completed = new HashMap<>();

    public static QuestData get(MinecraftServer server) {
        // Always resolved on the overworld, so every dimension shares this one instance.
        return ModSavedData.get(server.overworld(), FILE_ID, QuestData::new, QuestData::load);
    }

    // --- in hand ---

    /** The live list, created on demand. */
    public List<Quest> active(UUID player) {
        // Adds an empty list for an unseen player and returns the stored list itself; changes made
        // through it do not call setDirty.
        return active.computeIfAbsent(player, id -> new ArrayList<>());
    }

    public List<Quest> list(UUID player) {
        List<Quest> quests = active.get(player);
        // Never adds a map entry; an unknown player gets an immutable empty list, and a known one
        // gets the live list.
        return quests == null ? List.of() : quests;
    }

    public Set<UUID> players() {
        // Lists only players with active quests; players with only taken keys or completions are
        // absent. This is the live key set of the map.
        return active.keySet();
    }

    public Quest find(UUID player, String key) {
        List<Quest> quests = active.get(player);
        if (quests == null) return null;
        // Returns the first quest whose key matches, or null when none does.
        for (Quest quest : quests) if (quest.key.equals(key)) return quest;
        return null;
    }

    public void add(UUID player, Quest quest) {
        active(player).add(quest);
        // The key stays taken after the quest leaves the active list; adding the same key twice
        // keeps one copy in the set.
        taken.computeIfAbsent(player, id -> new HashSet<>()).add(quest.key);
        setDirty();
    }

    /** Removes an active quest; its key stays taken. */
    public boolean remove(UUID player, String key) {
        List<Quest> quests = active.get(player);
        // removeIf drops every quest with this key, not just the first.
        boolean removed = quests != null && quests.removeIf(quest -> quest.key.equals(key));
        // Removing an emptied list keeps players() from listing a player with no quests.
        if (quests != null && quests.isEmpty()) active.remove(player);
        if (removed) setDirty();
        return removed;
    }

    public boolean isTaken(UUID player, String key) {
        Set<String> keys = taken.get(player);
        return keys != null && keys.contains(key);
    }

    public void complete(UUID player) {
        // merge stores 1 on a first completion and adds 1 after that.
        completed.merge(player, 1, Integer::sum);
        setDirty();
    }

    public int completed(UUID player) {
        return completed.getOrDefault(player, 0);
    }

    /** Drops taken keys from weeks before {@code oldestWeek}, and keys without a readable week. */
    public void prune(long oldestWeek) {
        boolean changed = false;
        for (Set<String> keys : taken.values()) {
            for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                // the week is the key's second colon-separated segment
                String[] parts = it.next().split(":");
                long week;
                // With oldestWeek 10, key "a:12:b" gives week 12 and is kept, while "a:9:b" is
                // dropped. A key with no second segment, or one that is not a number, gets -1 and
                // is dropped whenever oldestWeek is 0 or more.
                try { week = parts.length >= 2 ? Long.parseLong(parts[1]) : -1; }
                catch (NumberFormatException e) { week = -1; }
                if (week < oldestWeek) { it.remove(); changed = true; }
            }
        }
        // Removes players whose taken set is now empty; that removal also counts as a change.
        if (taken.values().removeIf(Set::isEmpty)) changed = true;
        if (changed) setDirty();
    }

    private static QuestData load(CompoundTag tag) {
        QuestData data = new QuestData();
        ListTag players = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag p = players.getCompound(i);
            // A record without a Player UUID cannot be keyed, so it is skipped whole.
            if (!p.hasUUID("Player")) continue;
            UUID player = p.getUUID("Player");
            ListTag quests = p.getList("Active", Tag.TAG_COMPOUND);
            List<Quest> list = new ArrayList<>();
            for (int j = 0; j < quests.size(); j++) {
                Quest quest = Quest.load(quests.getCompound(j));
                // A quest with an empty key, for example one whose Key tag is missing, is
                // discarded.
                if (!quest.key.isEmpty()) list.add(quest);
            }
            if (!list.isEmpty()) data.active.put(player, list);
            ListTag keys = p.getList("Taken", Tag.TAG_STRING);
            Set<String> set = new HashSet<>();
            for (int j = 0; j < keys.size(); j++) set.add(keys.getString(j));
            if (!set.isEmpty()) data.taken.put(player, set);
            // Only a positive count is kept; a written 0 leaves no entry, and completed() still
            // returns 0.
            if (p.getInt("Completed") > 0) data.completed.put(player, p.getInt("Completed"));
        }
        return data;
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        // one record per player found in any of the maps
        Set<UUID> all = new HashSet<>(active.keySet());
        all.addAll(taken.keySet());
        all.addAll(completed.keySet());
        ListTag players = new ListTag();
        for (UUID player : all) {
            CompoundTag p = new CompoundTag();
            p.putUUID("Player", player);
            ListTag quests = new ListTag();
            // getOrDefault gives a player present in only one map empty Active and Taken lists and
            // a 0 count.
            for (Quest quest : active.getOrDefault(player, List.of())) quests.add(quest.save());
            p.put("Active", quests);
            ListTag keys = new ListTag();
            for (String key : taken.getOrDefault(player, Set.of())) keys.add(StringTag.valueOf(key));
            p.put("Taken", keys);
            // Written even when it is 0; load skips that value.
            p.putInt("Completed", completed.getOrDefault(player, 0));
            players.add(p);
        }
        tag.put("Players", players);
        return tag;
    }
}
