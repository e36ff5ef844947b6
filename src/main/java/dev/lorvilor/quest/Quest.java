/*
 * Holds one quest's fields as public mutable state and converts them to and from a CompoundTag.
 * save writes each field under a fixed key, but skips item, leaderType and leaderId when they are
 * null, and skips the leader position when hasLeaderPos is false. load reads the fields back, and
 * any missing key yields the tag's default of an empty string, zero or false. copy runs save and
 * then load, so a copy holds only what save writes.
 */
package dev.lorvilor.quest;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * One quest, stored as plain data; {@code copy} duplicates it through save/load.
 */
public final class Quest {
    /** The kinds of quest. */
    public enum Type {
        BOUNTY("Bounty"),
        DELIVERY("Delivery"),
        WANTED("Wanted");

        /**
         * Display text only: save stores name(), so changing a label leaves saved quests readable.
         */
        public final String label;
        Type(String label) { this.label = label; }

        /** Unknown names fall back to {@link #BOUNTY}. */
        static Type of(String name) {
            // A name that matches no constant throws here, and the quest then loads as BOUNTY. A
            // missing Type tag, read back as an empty string, is one such name.
            try { return Type.valueOf(name); }
            catch (IllegalArgumentException e) { return BOUNTY; }
        }
    }

    /** Colon-separated id whose second segment is the week. */
    public String key = "";
    public Type type = Type.BOUNTY;
    public int settlement;
    public String giver = "";
    public long coins;
    public int reputation;

    // --- target ---
    public String target = "";
    public int needed;
    public int progress;

    // --- delivery ---
    public ResourceLocation item;
    public int count;

    // --- leader and location ---
    public String leader = "";
    public ResourceLocation leaderType;
    public String dimension = "";
    public int x, y, z;

    public boolean natural, camp;
    public boolean spawned;
    public boolean slain;
    public UUID leaderId;
    /** Whether {@link #leaderX}/{@link #leaderZ} are set. */
    public boolean hasLeaderPos;
    public int leaderX, leaderZ;
    public int moves;
    public long accepted;

    /** A deep copy through save/load. */
    public Quest copy() { return load(save()); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Key", key);
        // Stores the constant's name, which is what Type.of parses on load.
        tag.putString("Type", type.name());
        tag.putInt("Settlement", settlement);
        tag.putString("Giver", giver);
        tag.putLong("Coins", coins);
        tag.putInt("Reputation", reputation);
        tag.putString("Target", target);
        tag.putInt("Needed", needed);
        tag.putInt("Progress", progress);
        // Skipped when null; load sees no Item key and restores null.
        if (item != null) tag.putString("Item", item.toString());
        tag.putInt("Count", count);
        tag.putString("Leader", leader);
        if (leaderType != null) tag.putString("LeaderType", leaderType.toString());
        tag.putString("Dimension", dimension);
        tag.putInt("X", x);
        tag.putInt("Y", y);
        tag.putInt("Z", z);
        tag.putBoolean("Natural", natural);
        tag.putBoolean("Camp", camp);
        tag.putBoolean("Spawned", spawned);
        tag.putBoolean("Slain", slain);
        if (leaderId != null) tag.putUUID("LeaderId", leaderId);
        // LeaderX and LeaderZ are written only when flagged; load infers the flag from whether
        // LeaderX is present.
        if (hasLeaderPos) {
            tag.putInt("LeaderX", leaderX);
            tag.putInt("LeaderZ", leaderZ);
        }
        tag.putInt("Moves", moves);
        tag.putLong("Accepted", accepted);
        return tag;
    }

    public static Quest load(CompoundTag tag) {
        Quest quest = new Quest();
        quest.key = tag.getString("Key");
        quest.type = Type.of(tag.getString("Type"));
        quest.settlement = tag.getInt("Settlement");
        quest.giver = tag.getString("Giver");
        quest.coins = tag.getLong("Coins");
        quest.reputation = tag.getInt("Reputation");
        quest.target = tag.getString("Target");
        quest.needed = tag.getInt("Needed");
        quest.progress = tag.getInt("Progress");
        // tryParse returns null for text that is not a valid resource location, so a bad saved id
        // loads as null instead of throwing.
        quest.item = tag.contains("Item") ? ResourceLocation.tryParse(tag.getString("Item")) : null;
        quest.count = tag.getInt("Count");
        quest.leader = tag.getString("Leader");
        quest.leaderType = tag.contains("LeaderType") ? ResourceLocation.tryParse(tag.getString("LeaderType")) : null;
        quest.dimension = tag.getString("Dimension");
        quest.x = tag.getInt("X");
        quest.y = tag.getInt("Y");
        quest.z = tag.getInt("Z");
        quest.natural = tag.getBoolean("Natural");
        quest.camp = tag.getBoolean("Camp");
        quest.spawned = tag.getBoolean("Spawned");
        quest.slain = tag.getBoolean("Slain");
        // hasUUID guards getUUID, so a quest saved without a leader id loads with null.
        quest.leaderId = tag.hasUUID("LeaderId") ? tag.getUUID("LeaderId") : null;
        // hasLeaderPos has no tag of its own; it is true exactly when save found it true and wrote
        // LeaderX.
        quest.hasLeaderPos = tag.contains("LeaderX");
        // With no LeaderX or LeaderZ key these read as 0 while hasLeaderPos is false.
        quest.leaderX = tag.getInt("LeaderX");
        quest.leaderZ = tag.getInt("LeaderZ");
        quest.moves = tag.getInt("Moves");
        quest.accepted = tag.getLong("Accepted");
        return quest;
    }
}
