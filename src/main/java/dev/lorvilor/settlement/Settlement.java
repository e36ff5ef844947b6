/*
 * Holds one settlement's saved record. Placement data is fixed at construction: id, type,
 * dimension, center, radius, seed and sampled terrain. Build, population and defense counters can
 * change afterwards. apply copies the derived layout from a SettlementPlan, and save and load
 * round-trip every field through an NBT CompoundTag. load returns null when the dimension, terrain
 * grid or type cannot be rebuilt. outerRadius is zero until apply or load sets it, so until then
 * contains matches only the center column.
 */
package dev.lorvilor.settlement;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class Settlement {
    public enum State {BUILDING, ACTIVE}

    public final int id;
    public final SettlementType type;
    public String faction;
    public String style;
    public UUID creator;
    public final ResourceKey<Level> dimension;
    public final int centerX;
    public final int centerZ;
    public final int radius;
    public final long seed;
    public final TerrainSample terrain;
    public final long created;
    // layout version this settlement was generated with
    public int version;
    public int groundY;
    public int outerRadius;
    public int gateDirX;
    public int gateDirZ;
    public int houses;
    public int beds;
    /**
     * New settlements start as BUILDING; percent reports progress against total until the state
     * becomes ACTIVE.
     */
    public State state = State.BUILDING;
    public int progress;
    public int total;
    public boolean populated;
    public long lastResidentSpawn;
    public long lastKnightSpawn;
    public int residentsVersion;
    public int gateLevel;
    public int guardLevel;
    public int specials;
    public long lastSiege;
    public long refillAt;
    public int generation;

    public boolean natural;
    public long naturalChunk;
    /**
     * Written and read only when natural is true.
     */
    public final LongOpenHashSet repaired = new LongOpenHashSet();

    Settlement(int id, SettlementType type, String faction, ResourceKey<Level> dimension,
                       int centerX, int centerZ, int radius, long seed, TerrainSample terrain, long created) {
        this.id = id;
        this.type = type;
        // Defaults to the type's current layout version; load overwrites it with the stored value
        // when one exists.
        this.version = type.version();
        this.faction = faction;
        // Style starts equal to faction; load replaces it only when a Style key is present, so
        // tags without one keep the faction as style.
        this.style = faction;
        this.dimension = dimension;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.seed = seed;
        this.terrain = terrain;
        this.created = created;
    }

    public BlockPos center() {
        return new BlockPos(centerX, groundY, centerZ);
    }

    /**
     * Whether the position lies within the outer radius around the center.
     */
    public boolean contains(int x, int z) {
        // Differences are widened to long so squaring them cannot overflow int for distant
        // coordinates.
        long dx = x - centerX;
        long dz = z - centerZ;
        return dx * dx + dz * dz <= (long) outerRadius * outerRadius;
    }

    /**
     * Whether a chunk overlaps the settlement area (conservative: the part of
     * the chunk nearest the center).
     */
    public boolean inArea(int x, int z) {
        // Clearing the low four bits rounds down to the chunk's first block, negatives included:
        // -5 & ~15 gives -16.
        int minX = x & ~15;
        int minZ = z & ~15;
        // Clamping the center into the chunk's 16-block span gives the chunk's nearest point: for
        // span 32..47, centerX 10 gives 32 and centerX 40 gives 40 itself.
        long nx = Math.max(minX, Math.min(minX + 15, centerX));
        long nz = Math.max(minZ, Math.min(minZ + 15, centerZ));
        long dx = nx - centerX;
        long dz = nz - centerZ;
        return dx * dx + dz * dz <= (long) outerRadius * outerRadius;
    }

    /**
     * Squared horizontal distance from the middle of the center block.
     */
    public double distanceSqr(double x, double z) {
        // Measured from the block's middle, so a point at centerX + 0.5, centerZ + 0.5 gives 0.
        double dx = x - (centerX + 0.5D);
        double dz = z - (centerZ + 0.5D);
        return dx * dx + dz * dz;
    }

    public String gateName() {
        // Z is checked first, so a diagonal direction reports north or south, and a zero direction
        // falls through to west.
        if (gateDirZ > 0) {
            return "south";
        }
        if (gateDirZ < 0) {
            return "north";
        }
        return gateDirX > 0 ? "east" : "west";
    }

    public int percent() {
        if (state == State.ACTIVE) {
            return 100;
        }
        // progress * 100L is computed in long to avoid overflow, and the result is capped at 99 so
        // only ACTIVE shows 100. For example, progress 50 of total 200 gives 25, and progress
        // equal to total still gives 99.
        return total <= 0 ? 0 : Math.min(99, (int) (progress * 100L / total));
    }

    void apply(SettlementPlan plan) {
        this.groundY = plan.groundY;
        this.outerRadius = plan.outerRadius;
        this.gateDirX = plan.gateDirX;
        this.gateDirZ = plan.gateDirZ;
        // Houses are counted by the plan's doors, not by a separate house list.
        this.houses = plan.doors.size();
        this.beds = plan.beds.size();
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", id);
        tag.putString("Type", type.id);
        tag.putString("Faction", faction);
        tag.putString("Dimension", dimension.location().toString());
        tag.putInt("CenterX", centerX);
        tag.putInt("CenterZ", centerZ);
        tag.putInt("Radius", radius);
        tag.putLong("Seed", seed);
        tag.putLong("Created", created);
        tag.putInt("Version", version);
        tag.putInt("GroundY", groundY);
        tag.putInt("OuterRadius", outerRadius);
        tag.putInt("GateX", gateDirX);
        tag.putInt("GateZ", gateDirZ);
        tag.putInt("Houses", houses);
        tag.putInt("Beds", beds);
        tag.putString("State", state.name());
        tag.putInt("Progress", progress);
        tag.putInt("Total", total);
        tag.putBoolean("Populated", populated);
        tag.putLong("LastResident", lastResidentSpawn);
        tag.putLong("LastKnight", lastKnightSpawn);
        tag.putInt("ResidentsVersion", residentsVersion);
        tag.putInt("GateLevel", gateLevel);
        tag.putInt("GuardLevel", guardLevel);
        tag.putInt("Specials", specials);
        tag.putLong("LastSiege", lastSiege);
        tag.putLong("RefillAt", refillAt);
        tag.putString("Style", style);
        tag.putInt("Generation", generation);
        // Written only when set; load checks hasUUID before reading it back.
        if (creator != null) {
            tag.putUUID("Creator", creator);
        }
        // These keys are omitted for other settlements, and load reads them only when Natural is
        // true.
        if (natural) {
            tag.putBoolean("Natural", true);
            tag.putLong("NaturalChunk", naturalChunk);
            tag.putLongArray("Repaired", repaired.toLongArray());
        }
        // Terrain is nested in its own compound; load checks its size against both array lengths
        // before rebuilding it.
        CompoundTag g = new CompoundTag();
        g.putInt("MinX", terrain.minX);
        g.putInt("MinZ", terrain.minZ);
        g.putInt("Size", terrain.size);
        g.putIntArray("Ground", terrain.ground);
        g.putByteArray("Water", terrain.water);
        tag.put("Terrain", g);
        return tag;
    }

    static Settlement load(CompoundTag tag) {
        var name = ResourceLocation.tryParse(tag.getString("Dimension"));
        CompoundTag g = tag.getCompound("Terrain");
        int size = g.getInt("Size");
        int[] ground = g.getIntArray("Ground");
        byte[] water = g.getByteArray("Water");
        // Rejects an unparsable dimension, a non-positive size, or arrays whose length is not size
        // * size. For example, size 8 needs exactly 64 ground and 64 water entries, so missing
        // arrays, which read as empty, fail.
        if (name == null || size <= 0 || ground.length != size * size || water.length != size * size) {
            return null;
        }
        TerrainSample terrain = new TerrainSample(g.getInt("MinX"), g.getInt("MinZ"), size, ground, water);
        // A tag without Type is treated as VILLAGE, while an unrecognised type id yields null and
        // the whole load fails.
        SettlementType type = tag.contains("Type") ? SettlementType.byId(tag.getString("Type")) : SettlementType.VILLAGE;
        if (type == null) {
            return null;
        }
        Settlement s = new Settlement(tag.getInt("Id"), type, tag.getString("Faction"),
                ResourceKey.create(Registries.DIMENSION, name),
                tag.getInt("CenterX"), tag.getInt("CenterZ"), tag.getInt("Radius"),
                tag.getLong("Seed"), terrain, tag.getLong("Created"));
        // Falls back to the type's current version when the tag has no Version key.
        s.version = tag.contains("Version") ? tag.getInt("Version") : type.version();
        s.groundY = tag.getInt("GroundY");
        s.outerRadius = tag.getInt("OuterRadius");
        s.gateDirX = tag.getInt("GateX");
        s.gateDirZ = tag.getInt("GateZ");
        s.houses = tag.getInt("Houses");
        s.beds = tag.getInt("Beds");
        // A missing State key reads as an empty string, which valueOf rejects like any unknown
        // name, so the state falls back to BUILDING.
        try {
            s.state = State.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException e) {
            s.state = State.BUILDING;
        }
        s.progress = tag.getInt("Progress");
        s.total = tag.getInt("Total");
        s.populated = tag.getBoolean("Populated");
        s.lastResidentSpawn = tag.getLong("LastResident");
        s.lastKnightSpawn = tag.getLong("LastKnight");
        s.residentsVersion = tag.getInt("ResidentsVersion");
        s.gateLevel = tag.getInt("GateLevel");
        s.guardLevel = tag.getInt("GuardLevel");
        s.specials = tag.getInt("Specials");
        s.lastSiege = tag.getLong("LastSiege");
        s.refillAt = tag.getLong("RefillAt");
        s.generation = tag.getInt("Generation");
        if (tag.contains("Style")) {
            s.style = tag.getString("Style");
        }
        if (tag.hasUUID("Creator")) {
            s.creator = tag.getUUID("Creator");
        }
        if (tag.getBoolean("Natural")) {
            s.natural = true;
            s.naturalChunk = tag.getLong("NaturalChunk");
            // Stored chunk keys go into the set, so duplicate entries in the array collapse into
            // one.
            for (long chunk : tag.getLongArray("Repaired")) {
                s.repaired.add(chunk);
            }
        }
        return s;
    }
}
