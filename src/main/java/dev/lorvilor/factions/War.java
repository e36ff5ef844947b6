/*
 * Models one war between two sides and converts it to and from an NBT compound. save always writes
 * the common fields and both sides. Hunt and ambush wars add the owner at top level, while caravan
 * and siege wars write their own runtime fields into a "Caravan" or "Siege" sub-compound. load
 * reads the same keys in the same layout and falls back to defaults when a key is absent or
 * unreadable, so the two methods must change together. The first saved side is rebuilt as the
 * defenders and the second as the attackers.
 */
package dev.lorvilor.factions;

import dev.lorvilor.platform.Compat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * A war between two sides: a battle, siege, hunt, ambush or caravan run.
 * Holds the persistent state of each side plus the type-specific runtime
 * state, and saves/loads it to NBT.
 */
public final class War {
    /**
     * NO_WINNER marks an undecided war, and DEFENDERS and ATTACKERS are the indices into sides
     * that winner and side() use.
     */
    public static final int NO_WINNER = -1;
    public static final int DEFENDERS = 0;
    public static final int ATTACKERS = 1;

    public static final String DEFENDERS_ID = "defenders";

    /**
     * Caravan wars use index 0, the same slot as DEFENDERS.
     */
    public static final int CARAVAN_SIDE = 0;

    public static final String NO_FACTION_ID = "none";

    public static final String PREY_ID = "prey";

    /**
     * Prey also maps to index 0, the defenders slot.
     */
    public static final int PREY = 0;

    public final int id;
    public final Type type;
    public final ResourceKey<Level> dimension;
    public final BlockPos center;
    public final long startTick;
    public final Side[] sides;
    /**
     * Stays -1 while the war runs; isRunning treats any negative value as not ended.
     */
    public long endTick = -1;
    public int winner = NO_WINNER;

    // Owning player (hunts, sieges and caravans).
    public UUID owner;
    /**
     * Hunts and ambushes store the owner at top level, while caravans and sieges store it inside
     * their own sub-compound, and load reads it back from the matching place.
     */
    public String ownerName = "";

    // Siege runtime - only meaningful for Type.SIEGE.
    public UUID commander;
    public UUID leader;
    public int wave;
    public long nextWaveTick = -1;
    public long waveStartTick;
    public int lastWaveSize;
    public boolean leaderFell;
    public boolean routed;
    /**
     * Each entry maps a fleeing unit to the tick it began fleeing, and is saved as an Id/Since
     * compound pair.
     */
    public final Map<UUID, Long> fleeing = new HashMap<>();
    public final Set<UUID> engineers = new LinkedHashSet<>();
    public long lastProgressTick;
    public boolean stuck;
    public int buildBudget;
    /**
     * Holds packed positions. save does not write this set, so it is empty after load.
     */
    public final Set<Long> placed = new HashSet<>();
    public long nextReinforcementTick = -1;
    public long engineerRefillTick = -1;
    public boolean reinforcementsAnnounced;
    public int settlement;
    public int gateStage;
    public float sizeMultiplier = 1f;
    // gateCrumbled is -1 until a gate stage has crumbled.
    public boolean gatesClosed;
    public int gateHits;
    public long gateFellTick;
    public int gateCrumbled = -1;
    // Equipment mirror tiers, -1 when unset.
    public int mirrorArmor = -1;
    public int mirrorWeapon = -1;
    public boolean stragglers;
    /**
     * save and load both copy these compounds, so the live field and the stored tag never share an
     * instance.
     */
    public CompoundTag warChest = new CompoundTag();
    public CompoundTag perks = new CompoundTag();

    /** A block changed during the war, with its original state and block entity data for restoring. */
    public static final class RestoreEntry {
        public final BlockPos pos;
        public final CompoundTag original;
        /**
         * Null when the block had no block entity; save then omits the key and load restores null.
         */
        public final CompoundTag blockEntity;
        /**
         * The only non-final field, so it can be replaced while the entry stays in the map.
         */
        public CompoundTag current;
        RestoreEntry(BlockPos pos, CompoundTag original, CompoundTag blockEntity, CompoundTag current) {
            this.pos = pos;
            this.original = original;
            this.blockEntity = blockEntity;
            this.current = current;
        }
    }

    // Keyed by packed block position.
    public final Map<Long, RestoreEntry> restore = new LinkedHashMap<>();

    // Caravan runtime - only meaningful for Type.CARAVAN.
    public UUID trader;
    public final Set<UUID> cargo = new LinkedHashSet<>();
    public BlockPos routeStart;
    public BlockPos routeEnd;
    /**
     * Saved as a long array of packed positions and unpacked with BlockPos.of.
     */
    public final List<BlockPos> waypoints = new ArrayList<>();
    public int waypoint;
    public boolean routeComplete;
    public BlockPos caravanPos;
    // Escorts away from the caravan, mapped to the tick they left.
    public final Map<UUID, Long> escorts = new LinkedHashMap<>();
    public final Set<UUID> failedEscorts = new LinkedHashSet<>();
    public long shieldUntil;
    public long shieldReady;
    public final List<Long> guardRespawns = new ArrayList<>();
    // Raid phases.
    public static final int RAID_TRAVEL = 0;
    public static final int RAID_CHOICE = 1;
    public static final int RAID_COUNTDOWN = 2;
    public static final int RAID_FIGHT = 3;
    public int raidWaves;
    public int raidWave;
    /**
     * Holds one of the RAID_ constants and is saved and restored as a plain int.
     */
    public int raidPhase = RAID_TRAVEL;
    public long phaseUntil;
    public long raidWaveStart;
    public double raidAt;
    public long pauseUntil;
    public final Set<UUID> raiders = new LinkedHashSet<>();
    /**
     * Shared by caravan and siege runtime; it is saved under whichever sub-compound the war's type
     * writes.
     */
    public final Set<UUID> bystanders = new LinkedHashSet<>();
    public boolean raidTrimmed;
    public boolean tradeSetup;
    public String tradeGun = "";
    public String tradeMag = "";
    /**
     * -1 means unset. load checks for the key, because getInt on a missing key would give 0
     * instead of -1.
     */
    public int tradeExtra = -1;
    public String tradeContract = "";
    // Per-player purchase counts.
    public final Map<UUID, int[]> trades = new LinkedHashMap<>();
    public boolean natural;

    /**
     * factionA becomes sides[0] (defenders) and factionB sides[1] (attackers); load passes the
     * first and second saved sides in that order.
     */
    War(int id, Type type, ResourceKey<Level> dimension, BlockPos center, long startTick,
                String factionA, String factionB) {
        this.id = id;
        this.type = type;
        this.dimension = dimension;
        this.center = center;
        this.startTick = startTick;
        this.sides = new Side[]{new Side(factionA), new Side(factionB)};
    }

    public boolean isRunning() {
        // True until endTick is set to a tick of zero or more.
        return this.endTick < 0;
    }

    public boolean isSiege() {
        return this.type == Type.SIEGE;
    }

    public boolean isCaravan() {
        return this.type == Type.CARAVAN;
    }

    public boolean isHunt() {
        // Ambushes count as hunts, so they also save and load the owner at top level.
        return this.type == Type.HUNT || this.type == Type.AMBUSH;
    }

    /**
     * save does not write spared, surrendered or lastPowerCheck, so a loaded war starts with an
     * empty set, false and 0.
     */
    public final Set<UUID> spared = new HashSet<>();
    public boolean surrendered;
    /** -1 until computed. */
    public float power = -1;
    public long lastPowerCheck;

    public Side side(int index) {
        // Any index other than DEFENDERS selects the attackers, so the result is never out of
        // bounds. For example, side(0) returns sides[0], while side(1), side(-1) and side(7) all
        // return sides[1].
        return this.sides[index == DEFENDERS ? DEFENDERS : ATTACKERS];
    }

    /**
     * Builds a fresh compound. The type is written by enum name and the dimension by its location
     * string, and optional positions and UUIDs are left out when null, which load turns back into
     * null.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", this.id);
        tag.putString("Type", this.type.name());
        tag.putString("Dimension", this.dimension.location().toString());
        tag.put("Center", Compat.writePos(this.center));
        tag.putLong("Start", this.startTick);
        tag.putLong("End", this.endTick);
        tag.putInt("Winner", this.winner);
        tag.putBoolean("Natural", this.natural);
        tag.putFloat("Power", this.power);
        // The owner goes at top level only for hunt types. Caravan and siege write it again inside
        // their own compounds below.
        if (this.isHunt()) {
            putUuid(tag, "Owner", this.owner);
            tag.putString("OwnerName", this.ownerName);
        }

        // Sides are written in array order, so index 0 (defenders) comes first, which is what load
        // relies on.
        ListTag sideList = new ListTag();
        for (Side side : this.sides) {
            CompoundTag sideTag = new CompoundTag();
            sideTag.putString("Faction", side.faction);
            sideTag.putInt("Initial", side.initial);
            sideTag.putInt("Losses", side.losses);
            sideTag.putInt("Pending", side.pending);
            // The key is omitted when the anchor is unset; readSide then yields null.
            if (side.anchor != null) {
                sideTag.put("Anchor", Compat.writePos(side.anchor));
            }
            // Each UUID becomes an int-array tag through NbtUtils, which is why readers request
            // TAG_INT_ARRAY lists.
            sideTag.put("Members", writeUuids(side.members));
            sideTag.put("HostilePlayers", writeUuids(side.hostilePlayers));
            sideList.add(sideTag);
        }
        tag.put("Sides", sideList);

        // Each restore entry is written with its position as a separate tag. The map key is not
        // stored, because load rebuilds it from the position.
        ListTag restoreList = new ListTag();
        for (RestoreEntry entry : this.restore.values()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.put("Pos", Compat.writePos(entry.pos));
            entryTag.put("Original", entry.original);
            if (entry.blockEntity != null) {
                entryTag.put("BlockEntity", entry.blockEntity);
            }
            entryTag.put("Current", entry.current);
            restoreList.add(entryTag);
        }
        tag.put("Restore", restoreList);

        // Only one of the caravan and siege blocks can run, since type is a single value. This is
        // why bystanders can use the same key in both.
        if (this.type == Type.CARAVAN) {
            CompoundTag caravan = new CompoundTag();
            putUuid(caravan, "Owner", this.owner);
            caravan.putString("OwnerName", this.ownerName);
            putUuid(caravan, "Trader", this.trader);
            caravan.put("Cargo", writeUuids(this.cargo));
            if (this.routeStart != null) {
                caravan.put("RouteStart", Compat.writePos(this.routeStart));
            }
            if (this.routeEnd != null) {
                caravan.put("RouteEnd", Compat.writePos(this.routeEnd));
            }
            if (this.caravanPos != null) {
                caravan.put("Pos", Compat.writePos(this.caravanPos));
            }
            // Each waypoint is packed into one long with BlockPos.asLong, keeping list order.
            caravan.putLongArray("Waypoints", this.waypoints.stream().mapToLong(BlockPos::asLong).toArray());
            caravan.putInt("Waypoint", this.waypoint);
            caravan.putBoolean("RouteComplete", this.routeComplete);
            ListTag escortList = new ListTag();
            // Escorts are stored as Id/AwaySince pairs in the map's insertion order.
            for (Map.Entry<UUID, Long> member : this.escorts.entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Id", member.getKey());
                entry.putLong("AwaySince", member.getValue());
                escortList.add(entry);
            }
            caravan.put("Escorts", escortList);
            caravan.put("FailedEscorts", writeUuids(this.failedEscorts));
            caravan.putLong("ShieldUntil", this.shieldUntil);
            caravan.putLong("ShieldReady", this.shieldReady);
            // Respawn ticks are unboxed into a long array, and load boxes them back in the same
            // order.
            caravan.putLongArray("GuardRespawns", this.guardRespawns.stream().mapToLong(Long::longValue).toArray());
            caravan.putInt("RaidWaves", this.raidWaves);
            caravan.putInt("RaidWave", this.raidWave);
            caravan.putInt("RaidPhase", this.raidPhase);
            caravan.putLong("PhaseUntil", this.phaseUntil);
            caravan.putLong("RaidWaveStart", this.raidWaveStart);
            caravan.putDouble("RaidAt", this.raidAt);
            caravan.putLong("PauseUntil", this.pauseUntil);
            caravan.put("Raiders", writeUuids(this.raiders));
            caravan.put("Bystanders", writeUuids(this.bystanders));
            caravan.putBoolean("TradeSetup", this.tradeSetup);
            caravan.putString("TradeGun", this.tradeGun);
            caravan.putString("TradeMag", this.tradeMag);
            caravan.putInt("TradeExtra", this.tradeExtra);
            caravan.putString("TradeContract", this.tradeContract);
            ListTag tradeList = new ListTag();
            // Each player's purchase array is written as-is, whatever its length; load normalises
            // it to five entries.
            for (Map.Entry<UUID, int[]> entry : this.trades.entrySet()) {
                CompoundTag tradeTag = new CompoundTag();
                tradeTag.putUUID("Id", entry.getKey());
                tradeTag.putIntArray("Bought", entry.getValue());
                tradeList.add(tradeTag);
            }
            caravan.put("Trades", tradeList);
            tag.put("Caravan", caravan);
        }

        // The siege block also writes owner, commander and leader through putUuid, so any of them
        // that are null are left out.
        if (this.isSiege()) {
            CompoundTag siege = new CompoundTag();
            putUuid(siege, "Owner", this.owner);
            siege.putString("OwnerName", this.ownerName);
            putUuid(siege, "Commander", this.commander);
            putUuid(siege, "Leader", this.leader);
            siege.putInt("Wave", this.wave);
            siege.putLong("NextWave", this.nextWaveTick);
            siege.putLong("WaveStart", this.waveStartTick);
            siege.putInt("LastWaveSize", this.lastWaveSize);
            siege.putBoolean("LeaderFell", this.leaderFell);
            siege.putBoolean("Routed", this.routed);

            ListTag fleeingList = new ListTag();
            for (Map.Entry<UUID, Long> entry : this.fleeing.entrySet()) {
                CompoundTag routedTag = new CompoundTag();
                routedTag.putUUID("Id", entry.getKey());
                routedTag.putLong("Since", entry.getValue());
                fleeingList.add(routedTag);
            }
            siege.put("Fleeing", fleeingList);
            siege.put("Engineers", writeUuids(this.engineers));
            siege.putLong("LastProgress", this.lastProgressTick);
            siege.putBoolean("Stuck", this.stuck);
            siege.putInt("BuildBudget", this.buildBudget);
            siege.putInt("Settlement", this.settlement);
            siege.putInt("GateStage", this.gateStage);
            siege.putFloat("SizeMultiplier", this.sizeMultiplier);
            siege.putBoolean("GatesClosed", this.gatesClosed);
            siege.putInt("GateHits", this.gateHits);
            siege.putInt("GateCrumbled", this.gateCrumbled);
            siege.putLong("GateFell", this.gateFellTick);
            siege.putInt("MirrorArmor", this.mirrorArmor);
            siege.putInt("MirrorWeapon", this.mirrorWeapon);
            siege.putBoolean("Stragglers", this.stragglers);
            // Copies are written, so later edits to the live compounds don't alter the saved tag.
            siege.put("WarChest", this.warChest.copy());
            siege.put("Perks", this.perks.copy());
            siege.put("Bystanders", writeUuids(this.bystanders));
            tag.put("Siege", siege);
        }
        return tag;
    }

    /**
     * Reads the layout written by save. Missing keys yield the NBT getters' zero, empty or false
     * defaults, except where contains() checks keep -1 or 1f sentinels.
     */
    static War load(CompoundTag tag) {
        ListTag sideList = tag.getList("Sides", Tag.TAG_COMPOUND);
        CompoundTag sideA = sideList.getCompound(0);
        CompoundTag sideB = sideList.getCompound(1);
        // tryParse returns null for a malformed id, which falls back to the overworld instead of
        // failing the load.
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("Dimension"));
        ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION, dimensionId == null ? Level.OVERWORLD.location() : dimensionId);
        // A missing or unreadable center becomes BlockPos.ZERO.
        BlockPos center = Compat.readPos(tag, "Center").orElse(BlockPos.ZERO);
        Type type;
        // An unknown or empty type name makes valueOf throw. The war then loads as BATTLE, and
        // neither the caravan nor the siege block is read.
        try {
            type = Type.valueOf(tag.getString("Type"));
        } catch (IllegalArgumentException e) {
            type = Type.BATTLE;
        }
        War war = new War(tag.getInt("Id"), type, dimension,
                center, tag.getLong("Start"), sideA.getString("Faction"), sideB.getString("Faction"));
        war.endTick = tag.getLong("End");
        war.winner = tag.getInt("Winner");
        war.natural = tag.getBoolean("Natural");
        // An absent Power key keeps the -1 "not computed" value, because getFloat would return 0.
        war.power = tag.contains("Power") ? tag.getFloat("Power") : -1;
        if (war.isHunt()) {
            war.owner = getUuid(tag, "Owner");
            war.ownerName = tag.getString("OwnerName");
        }
        // The first saved side fills the defenders slot and the second the attackers, matching the
        // write order in save.
        readSide(war.sides[DEFENDERS], sideA);
        readSide(war.sides[ATTACKERS], sideB);

        ListTag restoreList = tag.getList("Restore", Tag.TAG_COMPOUND);
        for (int i = 0; i < restoreList.size(); i++) {
            CompoundTag entryTag = restoreList.getCompound(i);
            // Entries without a readable position are dropped. The key is recomputed with asLong
            // so it matches the convention of the restore map.
            BlockPos pos = Compat.readPos(entryTag, "Pos").orElse(null);
            if (pos != null) {
                war.restore.put(pos.asLong(), new RestoreEntry(pos, entryTag.getCompound("Original"),
                        entryTag.contains("BlockEntity") ? entryTag.getCompound("BlockEntity") : null,
                        entryTag.getCompound("Current")));
            }
        }

        if (type == Type.CARAVAN) {
            CompoundTag caravan = tag.getCompound("Caravan");
            war.owner = getUuid(caravan, "Owner");
            war.ownerName = caravan.getString("OwnerName");
            war.trader = getUuid(caravan, "Trader");
            // The element type must be TAG_INT_ARRAY to match the int-array tags made by
            // writeUuids.
            readUuids(caravan.getList("Cargo", Tag.TAG_INT_ARRAY), war.cargo);
            war.routeStart = Compat.readPos(caravan, "RouteStart").orElse(null);
            war.routeEnd = Compat.readPos(caravan, "RouteEnd").orElse(null);
            war.caravanPos = Compat.readPos(caravan, "Pos").orElse(null);
            for (long packed : caravan.getLongArray("Waypoints")) {
                war.waypoints.add(BlockPos.of(packed));
            }
            war.waypoint = caravan.getInt("Waypoint");
            war.routeComplete = caravan.getBoolean("RouteComplete");
            ListTag escortList = caravan.getList("Escorts", Tag.TAG_COMPOUND);
            for (int i = 0; i < escortList.size(); i++) {
                CompoundTag entry = escortList.getCompound(i);
                war.escorts.put(entry.getUUID("Id"), entry.getLong("AwaySince"));
            }
            readUuids(caravan.getList("FailedEscorts", Tag.TAG_INT_ARRAY), war.failedEscorts);
            war.shieldUntil = caravan.getLong("ShieldUntil");
            war.shieldReady = caravan.getLong("ShieldReady");
            for (long tick : caravan.getLongArray("GuardRespawns")) {
                war.guardRespawns.add(tick);
            }
            war.raidWaves = caravan.getInt("RaidWaves");
            war.raidWave = caravan.getInt("RaidWave");
            war.raidPhase = caravan.getInt("RaidPhase");
            war.phaseUntil = caravan.getLong("PhaseUntil");
            war.raidWaveStart = caravan.getLong("RaidWaveStart");
            war.raidAt = caravan.getDouble("RaidAt");
            war.pauseUntil = caravan.getLong("PauseUntil");
            readUuids(caravan.getList("Raiders", Tag.TAG_INT_ARRAY), war.raiders);
            readUuids(caravan.getList("Bystanders", Tag.TAG_INT_ARRAY), war.bystanders);
            war.tradeSetup = caravan.getBoolean("TradeSetup");
            war.tradeGun = caravan.getString("TradeGun");
            war.tradeMag = caravan.getString("TradeMag");
            // Checked with contains, so an absent key keeps the -1 unset value rather than 0.
            war.tradeExtra = caravan.contains("TradeExtra") ? caravan.getInt("TradeExtra") : -1;
            war.tradeContract = caravan.getString("TradeContract");
            ListTag tradeList = caravan.getList("Trades", Tag.TAG_COMPOUND);
            for (int i = 0; i < tradeList.size(); i++) {
                CompoundTag tradeTag = tradeList.getCompound(i);
                // copyOf pads with zeros or truncates to exactly five counts. For example, a saved
                // [2, 1] loads as [2, 1, 0, 0, 0], and a missing Bought array gives five zeros.
                int[] bought = Arrays.copyOf(tradeTag.getIntArray("Bought"), 5);
                war.trades.put(tradeTag.getUUID("Id"), bought);
            }
        }

        if (type == Type.SIEGE) {
            CompoundTag siege = tag.getCompound("Siege");
            war.owner = getUuid(siege, "Owner");
            war.ownerName = siege.getString("OwnerName");
            war.commander = getUuid(siege, "Commander");
            war.leader = getUuid(siege, "Leader");
            war.wave = siege.getInt("Wave");
            war.nextWaveTick = siege.getLong("NextWave");
            war.waveStartTick = siege.getLong("WaveStart");
            war.lastWaveSize = siege.getInt("LastWaveSize");
            war.leaderFell = siege.getBoolean("LeaderFell");
            war.routed = siege.getBoolean("Routed");

            ListTag fleeingList = siege.getList("Fleeing", Tag.TAG_COMPOUND);
            for (int i = 0; i < fleeingList.size(); i++) {
                CompoundTag entry = fleeingList.getCompound(i);
                war.fleeing.put(entry.getUUID("Id"), entry.getLong("Since"));
            }
            readUuids(siege.getList("Engineers", Tag.TAG_INT_ARRAY), war.engineers);
            war.lastProgressTick = siege.getLong("LastProgress");
            war.stuck = siege.getBoolean("Stuck");
            war.buildBudget = siege.getInt("BuildBudget");
            war.settlement = siege.getInt("Settlement");
            war.gateStage = siege.getInt("GateStage");
            // Defaults to 1f when absent, because getFloat would give 0.
            war.sizeMultiplier = siege.contains("SizeMultiplier") ? siege.getFloat("SizeMultiplier") : 1f;
            war.gatesClosed = siege.getBoolean("GatesClosed");
            war.gateHits = siege.getInt("GateHits");
            // The gate and mirror values use contains checks, so their -1 sentinels survive a save
            // that lacks the keys.
            war.gateCrumbled = siege.contains("GateCrumbled") ? siege.getInt("GateCrumbled") : -1;
            war.gateFellTick = siege.getLong("GateFell");
            war.mirrorArmor = siege.contains("MirrorArmor") ? siege.getInt("MirrorArmor") : -1;
            war.mirrorWeapon = siege.contains("MirrorWeapon") ? siege.getInt("MirrorWeapon") : -1;
            war.stragglers = siege.getBoolean("Stragglers");
            // Copied, so the war owns its compound apart from the tag being read.
            war.warChest = siege.getCompound("WarChest").copy();
            war.perks = siege.getCompound("Perks").copy();
            readUuids(siege.getList("Bystanders", Tag.TAG_INT_ARRAY), war.bystanders);
        }
        return war;
    }

    /**
     * Writes nothing for null, so getUuid later returns null for the same key and null
     * round-trips.
     */
    private static void putUuid(CompoundTag tag, String key, UUID uuid) {
        if (uuid != null) {
            tag.putUUID(key, uuid);
        }
    }

    private static UUID getUuid(CompoundTag tag, String key) {
        // hasUUID checks for an int-array UUID tag, so a missing or differently typed key gives
        // null.
        return tag.hasUUID(key) ? tag.getUUID(key) : null;
    }

    /**
     * The faction is already set by the constructor, so only counts, anchor and UUID sets are read
     * here. The sets are filled into the side's existing empty collections.
     */
    private static void readSide(Side side, CompoundTag tag) {
        side.initial = tag.getInt("Initial");
        side.losses = tag.getInt("Losses");
        side.pending = tag.getInt("Pending");
        side.anchor = Compat.readPos(tag, "Anchor").orElse(null);
        readUuids(tag.getList("Members", Tag.TAG_INT_ARRAY), side.members);
        readUuids(tag.getList("HostilePlayers", Tag.TAG_INT_ARRAY), side.hostilePlayers);
    }

    /**
     * Iterates the set in its own order, so LinkedHashSet sources keep insertion order in the
     * saved list.
     */
    private static ListTag writeUuids(Set<UUID> uuids) {
        ListTag list = new ListTag();
        for (UUID uuid : uuids) {
            list.add(NbtUtils.createUUID(uuid));
        }
        return list;
    }

    /**
     * Adds into target without clearing it, and a repeated UUID collapses because target is a set.
     */
    private static void readUuids(ListTag list, Set<UUID> target) {
        for (Tag entry : list) {
            target.add(NbtUtils.loadUUID(entry));
        }
    }

    /**
     * Saved by name(), so renaming a constant makes older saves with that name load as BATTLE.
     */
    public enum Type {
        BATTLE, SIEGE, HUNT, AMBUSH, CARAVAN
    }

    /**
     * One side of a war. initial, losses and pending are plain counters saved as ints, anchor is
     * an optional position, and members and hostilePlayers keep insertion order through save and
     * load.
     */
    public static final class Side {
        public final String faction;
        public final Set<UUID> members = new LinkedHashSet<>();
        public final Set<UUID> hostilePlayers = new LinkedHashSet<>();
        public int initial;
        public int losses;
        public int pending;
        public BlockPos anchor;

        Side(String faction) {
            this.faction = faction;
        }
    }
}
