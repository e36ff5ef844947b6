/*
 * Holds the own faction teams as saved data: each team has an id, name, color, leader and an
 * ordered map from member UUID to last known name. Alongside it sits a reverse index from player
 * to team id. load reads the "Teams" list, rebuilds the reverse index through index, and returns
 * the data; write emits the same layout. playerTeam itself is never saved and changes only through
 * index, so it reflects membership as of its last call.
 */
package dev.lorvilor.teams;

import dev.lorvilor.platform.ModSavedData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/**
 * The player factions as own team system, kept as saved data. Teams without
 * members are dropped on load.
 */
public final class TeamData extends ModSavedData {

    public static final String FILE_ID = "lorvilor_teams";

    public static TeamData getOrCreate(ServerLevel level) {
        return get(level, FILE_ID, TeamData::new, TeamData::load);
    }

    /**
     * A mutable holder: name, color, leader and members are changed in place, while id is final
     * and doubles as the key in teams.
     */
    public static final class Team {
        public final UUID id;
        public String name;
        public int color;
        public UUID leader;
        /** Member UUID -> last known name. LinkedHashMap: members keep their insertion order. */
        public final Map<UUID, String> members = new LinkedHashMap<>();

        Team(UUID id, String name, int color, UUID leader) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.leader = leader;
        }
    }

    /**
     * Insertion order is kept, so write saves teams in the order they were loaded or added.
     */
    final Map<UUID, Team> teams = new LinkedHashMap<>();
    /** Reverse index: which team has this player. Rebuilt by {@link #index()}. */
    final Map<UUID, UUID> playerTeam = new HashMap<>();

    /**
     * If a player were listed in two teams, the team iterated later would win the index entry.
     */
    void index() {
        playerTeam.clear();
        for (Team team : teams.values()) {
            for (UUID member : team.members.keySet()) playerTeam.put(member, team.id);
        }
    }

    private static TeamData load(CompoundTag tag) {
        TeamData data = new TeamData();
        ListTag list = tag.getList("Teams", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // A team needs both an id and a leader, so an entry lacking either is dropped together
            // with its members.
            if (!t.hasUUID("Id") || !t.hasUUID("Leader")) continue;
            // A missing Name or Color reads as an empty string or 0.
            Team team = new Team(t.getUUID("Id"), t.getString("Name"), t.getInt("Color"), t.getUUID("Leader"));
            ListTag members = t.getList("Members", Tag.TAG_COMPOUND);
            for (int m = 0; m < members.size(); m++) {
                CompoundTag entry = members.getCompound(m);
                // A repeated member Id keeps its first position but takes the last name read.
                if (entry.hasUUID("Id")) team.members.put(entry.getUUID("Id"), entry.getString("Name"));
            }
            // An empty team is not kept, so its id disappears on the next write.
            if (!team.members.isEmpty()) data.teams.put(team.id, team);
        }
        data.index();
        return data;
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Team team : teams.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", team.id);
            t.putString("Name", team.name);
            t.putInt("Color", team.color);
            t.putUUID("Leader", team.leader);
            ListTag members = new ListTag();
            for (Map.Entry<UUID, String> e : team.members.entrySet()) {
                CompoundTag m = new CompoundTag();
                m.putUUID("Id", e.getKey());
                m.putString("Name", e.getValue());
                members.add(m);
            }
            t.put("Members", members);
            list.add(t);
        }
        tag.put("Teams", list);
        return tag;
    }
}
