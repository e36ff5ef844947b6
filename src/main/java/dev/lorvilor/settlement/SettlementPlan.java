package dev.lorvilor.settlement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fully-computed plan for one settlement: every block it will place and where each villager sleeps.
 *
 * <p>A plan is pure data. Block positions are packed into longs to keep even a large settlement's plan
 * compact.</p>
 */
public final class SettlementPlan {

    public final int centerX;
    /** The ground level of the settlement. */
    public final int groundY;
    public final int centerZ;
    /** The clear radius the walls enclose. */
    public final int radius;

    /*
     * Blocks are written in layers and a later layer is never overwritten by an earlier one, so the
     * detail layer (furniture, plants, signs …) can overwrite anything.
     */
    public static final int TERRAIN = 0;
    /**
     * The layer number is its priority: a higher number wins at the same position.
     */
    public static final int GROUND = 1;
    public static final int BUILD = 2;
    public static final int DETAIL = 3;
    /**
     * Must stay one more than the highest layer, because the loops and the array size use it.
     */
    public static final int LAYERS = 4;
    public static final String AIR = "minecraft:air";

    /** One block map per layer, keyed by packed position. */
    private final Map<Long, String>[] layers = new LinkedHashMap[LAYERS];

    /** Where each villager sleeps, stood on. */
    public final List<long[]> beds = new ArrayList<>();

    /** Where each villager works at first, stood on. */
    public final List<long[]> workstations = new ArrayList<>();

    /** Where the walls carry doors. */
    public final List<long[]> doors = new ArrayList<>();

    /** Where the walls carry a walkway. */
    public final List<long[]> walkway = new ArrayList<>();

    /** The towers' guard posts. */
    public final List<long[]> towerPosts = new ArrayList<>();

    /** The gate opening and the direction it faces. */
    public long[] gate;
    public int gateDirX;
    public int gateDirZ;

    /** A gap in the curtain: its blocks with their closed and open states. */
    public static final class Gate {
        public final String name;
        public final List<long[]> blocks = new ArrayList<>();
        public final List<String> closed = new ArrayList<>();
        public final List<String> open = new ArrayList<>();
        /** The spot in front of the gate and the spot just inside it. */
        public long[] front;
        public long[] inside;
        public double insideRadius;

        Gate(String name) {
            this.name = name;
        }

        /**
         * blocks, closed and open are parallel lists, and index i refers to the same block in all
         * three.
         */
        void add(long[] pos, String closed, String open) {
            blocks.add(pos);
            this.closed.add(closed);
            this.open.add(open);
        }

        /** Whether the block at this index changes when the gate opens, or is a door. */
        public boolean breachable(int index) {
            // A door counts even when its closed and open states are the same string.
            return !closed.get(index).equals(open.get(index)) || closed.get(index).contains("_door");
        }

        /** Whether a point lies within {@code insideRadius} of the spot inside the gate. */
        public boolean isPast(double x, double z) {
            // The +0.5 measures from the block's centre. With inside at x 10, a point at x 10.5
            // has dx 0.
            double dx = x - (inside[0] + 0.5);
            double dz = z - (inside[2] + 0.5);
            // Squared distances avoid a square root. The test is strict, so a point exactly at
            // insideRadius is not past.
            return dx * dx + dz * dz < insideRadius * insideRadius;
        }
    }

    public final List<Gate> gates = new ArrayList<>();

    /** Where the bell stands. */
    public long[] bell;
    /** Where the leader stands. */
    public long[] leader;
    /** The settlement's outer radius. */
    public int outerRadius;

    /** Loot containers, as {x, y, z, loot kind}. */
    public final List<long[]> containers = new ArrayList<>();
    /** Market stalls. */
    public final List<long[]> stalls = new ArrayList<>();

    /**
     * Each LOOT_ value is an index into LOOT_NAMES, so both must change together.
     */
    public static final int LOOT_HOUSE = 0;
    public static final int LOOT_MARKET = 1;
    public static final int LOOT_TAVERN = 2;
    public static final int LOOT_KEEP = 3;
    /** Names of the loot kinds, indexed by the LOOT_ constants. */
    public static final String[] LOOT_NAMES = {"house", "market", "tavern", "keep"};

    /**
     * The kind is stored as the fourth long next to the coordinates.
     */
    void container(int x, int y, int z, int kind) {
        containers.add(new long[]{x, y, z, kind});
    }

    SettlementPlan(int centerX, int groundY, int centerZ, int radius) {
        this.centerX = centerX;
        this.groundY = groundY;
        this.centerZ = centerZ;
        this.radius = radius;
        for (int l = 0; l < LAYERS; l++) {
            // Every layer map exists from construction on, and set, get and size rely on that.
            layers[l] = new LinkedHashMap<>();
        }
    }

    void set(int layer, int x, int y, int z, String block) {
        long key = pack(x, y, z);
        // A block in a later layer is never overwritten by an earlier one.
        for (int l = layer + 1; l < LAYERS; l++) {
            if (layers[l].containsKey(key)) return;
        }
        // Clearing the lower layers keeps each position in at most one layer.
        for (int l = 0; l < layer; l++) {
            layers[l].remove(key);
        }
        layers[layer].put(key, block);
    }

    String get(int x, int y, int z) {
        long key = pack(x, y, z);
        // The highest layer holding the position wins. null means nothing was set there on any
        // layer.
        for (int l = LAYERS - 1; l >= 0; l--) {
            String block = layers[l].get(key);
            if (block != null) return block;
        }
        return null;
    }

    /** A built block, ignoring the terrain layer. */
    String getBuilt(int x, int y, int z) {
        long key = pack(x, y, z);
        // The loop stops before TERRAIN, so terrain-only positions read as null.
        for (int l = LAYERS - 1; l > TERRAIN; l--) {
            String block = layers[l].get(key);
            if (block != null) return block;
        }
        return null;
    }

    /**
     * This returns the live map, so changes to it change the plan.
     */
    public Map<Long, String> layer(int l) {
        return layers[l];
    }

    public int size() {
        // Since a position lives in only one layer, this counts distinct positions.
        int size = 0;
        for (Map<Long, String> layer : layers) {
            size += layer.size();
        }
        return size;
    }

    /** A copy of the plan with the block layers left empty and every marker kept. */
    public SettlementPlan withoutBlocks() {
        // The marker lists are new, but their long[] entries, the Gate objects and the gate, bell
        // and leader arrays are shared with this plan.
        SettlementPlan panorama = new SettlementPlan(centerX, groundY, centerZ, radius);
        panorama.beds.addAll(beds);
        panorama.workstations.addAll(workstations);
        panorama.doors.addAll(doors);
        panorama.walkway.addAll(walkway);
        panorama.towerPosts.addAll(towerPosts);
        panorama.gate = gate;
        panorama.gateDirX = gateDirX;
        panorama.gateDirZ = gateDirZ;
        panorama.bell = bell;
        panorama.leader = leader;
        panorama.outerRadius = outerRadius;
        panorama.gates.addAll(gates);
        panorama.containers.addAll(containers);
        panorama.stalls.addAll(stalls);
        return panorama;
    }

    public static long pack(int x, int y, int z) {
        // x and z each keep 26 bits (-33554432 to 33554431) and y keeps 12 bits (-2048 to 2047).
        // Values outside these ranges wrap. For example, pack(1, 64, -1) is 1 << 38 | 0x3FFFFFF <<
        // 12 | 64.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int x(long key) {
        // The arithmetic shift brings back x's sign.
        return (int) (key >> 38);
    }

    public static int y(long key) {
        // Shifting the low 12 bits to the top and back sign-extends y, so a stored 0xFFF reads as
        // -1.
        return (int) (key << 52 >> 52);
    }

    public static int z(long key) {
        // The left shift drops x's bits, and the right shift sign-extends z's 26 bits.
        return (int) (key << 26 >> 38);
    }

    static long[] pos(int x, int y, int z) {
        return new long[]{x, y, z};
    }

}
