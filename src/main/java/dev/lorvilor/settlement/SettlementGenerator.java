package dev.lorvilor.settlement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The settlement town-plan generator, driven by real terrain.
 *
 * <p>Levels the site to a median ground height and blends the edge back into the
 * natural terrain, then lays out a palisade ring with watchtowers, a gatehouse on the
 * flattest side, a wall walkway with ladders, a central plaza with well and bell,
 * houses, irrigated farms, paths, lantern posts and flowers.</p>
 */
public final class SettlementGenerator {

    public static final int VERSION = 2;
    public static final int BLEND = 7;
    private static final int CLEAR_HEIGHT = 24;
    private static final int TOWER_HALF = 2;
    private static final int GATE_TOWER_OFFSET = TOWER_HALF + 2;

    private SettlementGenerator() {}

    private static final int[][] DIRS = { {0, 1}, {-1, 0}, {0, -1}, {1, 0} };
    private static final String[] DIR_NAMES = { "south", "west", "north", "east" };

    /** Per-column occupancy marker while planning. */
    private static final byte FREE = 0, WALL = 1, TOWER = 2, HOUSE = 3, FARM = 4,
            PLAZA = 5, PATH = 6, DECOR = 7, GATE = 8;

    /** How far the settlement can spread from its centre (for anchor spacing). */
    public static int extent(int radius) {
        // Covers the blend ring and the gate tower overhang; radius 20 gives 31, a 63x63 grid.
        return radius + BLEND + GATE_TOWER_OFFSET;
    }

    /**
     * Rejects sites with more than 5% water or a height spread above the limit.
     * Returns null when the site is suitable.
     */
    public static String checkTerrain(TerrainSample terrain, int cx, int cz, int radius,
                                      int maxHeightDifference) {
        int water = 0;
        int samples = 0;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius) continue;
                samples++;
                int bx = cx + x;
                int bz = cz + z;
                if (terrain.water(bx, bz)) water++;
                int y = terrain.ground(bx, bz);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // Only a negative radius yields no samples; radius 0 still samples the centre.
        if (samples == 0) return "no terrain";
        // Rejects above 5% water: 21 water out of 400 samples fails, 20 passes.
        if (water * 20 > samples) return String.format("too much water (%d%%)", water * 100 / samples);
        if (maxY - minY > maxHeightDifference) {
            return "too steep (" + (maxY - minY) + " blocks height difference, at most "
                    + maxHeightDifference + ")";
        }
        return null;
    }

    public static SettlementPlan generate(TerrainSample terrain, int cx, int cz, int radius,
                                          long seed, SettlementPalette palette) {
        return new Builder(terrain, cx, cz, radius, seed, palette).build();
    }

    /** Stateful construction of one settlement. */
    private static final class Builder {
        final TerrainSample terrain;
        final int cx, cz, r, e;
        /**
         * All randomness comes from this one seeded generator. Adding, removing or reordering any
         * rnd call changes every layout produced for the same seed.
         */
        final Random rnd;
        final SettlementPalette p;

        /** Anchor height: the median ground height inside the radius. */
        final int groundY;

        final SettlementPlan plan;

        /** Occupancy zones and leveled heights, indexed by local coordinates in [-e..e]. */
        final int plazaR;
        final int[] target;
        final byte[] occ;
        final int size;

        /** Compass toward the gate (door). dx,dz in -1..1. */
        int gateDir, gx, gz, tx, tz;

        final List<int[]> towers = new ArrayList<>(); // {dx, dz, gate?1:0}

        Builder(TerrainSample terrain, int cx, int cz, int radius, long seed, SettlementPalette p) {
            this.terrain = terrain;
            this.cx = cx;
            this.cz = cz;
            this.r = radius;
            this.e = extent(radius);
            this.rnd = new Random(seed);
            this.p = p;

            this.size = e * 2 + 1;
            this.target = new int[size * size];
            this.occ = new byte[size * size];
            this.groundY = medianGround();
            this.plan = new SettlementPlan(cx, groundY, cz, radius);
            this.plazaR = radius >= 24 ? 5 : 4;
        }

        /**
         * Order matters. markZones needs the gate axes. Later steps read the towers list, the
         * occupancy marks and already placed blocks through built(). paths needs the doors
         * recorded by houses.
         */
        SettlementPlan build() {
            // r+9 is the same distance as flatR + BLEND in levelTerrain, beyond which no column is
            // changed.
            plan.outerRadius = r + TOWER_HALF + BLEND;
            chooseGate();
            levelTerrain();
            markZones();
            palisade();
            gatehouse();
            watchtowers();
            walkway();
            plaza();
            houses();
            farms();
            paths();
            lights();
            flowers();
            return plan;
        }

        // ----- coordinates ----------------

        int idx(int lx, int lz) { return (lz + e) * size + (lx + e); }
        boolean inGrid(int lx, int lz) {
            return lx >= -e && lx <= e && lz >= -e && lz <= e;
        }
        /**
         * Columns off the grid read as WALL, so siting checks treat them as occupied.
         */
        byte occ(int lx, int lz) { return inGrid(lx, lz) ? occ[idx(lx, lz)] : WALL; }
        void mark(int lx, int lz, byte zone) { if (inGrid(lx, lz)) occ[idx(lx, lz)] = zone; }
        double dist(int lx, int lz) { return Math.sqrt(lx * lx + lz * lz); }

        /** Ground height of the undisturbed terrain. */
        int natural(int lx, int lz) { return terrain.ground(cx + lx, cz + lz); }

        /** Leveled height inside the grid, natural terrain outside it. */
        int groundAt(int lx, int lz) {
            return inGrid(lx, lz) ? target[idx(lx, lz)] : natural(lx, lz);
        }

        /** Places a block relative to the anchor height. */
        void set(int layer, int lx, int ly, int lz, String block) {
            plan.set(layer, cx + lx, groundY + ly, cz + lz, block);
        }

        /** Relative to this column's own standing height: floors, paths, rims. */
        void setOnGround(int layer, int lx, int up, int lz, String block) {
            plan.set(layer, cx + lx, groundAt(lx, lz) + up, cz + lz, block);
        }

        boolean built(int lx, int y, int lz) {
            String b = plan.getBuilt(cx + lx, groundY + y, cz + lz);
            // Cleared air cells count as free space, not as built.
            return b != null && !b.equals("minecraft:air");
        }

        /** World coordinate of a relative position (for targets lists). */
        long[] at(int lx, int y, int lz) {
            return SettlementPlan.pos(cx + lx, groundY + y, cz + lz);
        }

        static String dirName(int dx, int dz) {
            for (int i = 0; i < 4; i++) {
                if (DIRS[i][0] == dx && DIRS[i][1] == dz) return DIR_NAMES[i];
            }
            // Any delta that is not one of the four cardinals, including (0, 0), falls back to
            // north.
            return "north";
        }

        static String axisOf(int dx, int dz) { return dx != 0 ? "x" : "z"; }

        String stairs(String block, int dx, int dz) {
            return block + "[facing=" + dirName(dx, dz) + ",half=bottom]";
        }

        String pick(String[] options) { return options[rnd.nextInt(options.length)]; }

        int medianGround() {
            List<Integer> ground = new ArrayList<>();
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z <= r * r) ground.add(terrain.ground(cx + x, cz + z));
                }
            }
            // Reached only with a negative radius.
            if (ground.isEmpty()) return terrain.ground(cx, cz);
            Integer[] sorted = ground.toArray(new Integer[0]);
            Arrays.sort(sorted);
            // For an even count this takes the upper of the two middle values.
            return sorted[sorted.length / 2];
        }

        /** Gate faces the direction whose approach is flattest and driest. */
        void chooseGate() {
            int best = 0;
            double bestScore = Double.MAX_VALUE;
            int start = rnd.nextInt(4);
            for (int k = 0; k < 4; k++) {
                int i = (start + k) % 4;
                double score = 0;
                // Samples the approach just outside the ring, from r+2 to r+10 with BLEND 7. Each
                // sample adds its height difference from groundY, plus 4 if it is water.
                for (int step = r + 2; step <= r + BLEND + 3; step++) {
                    int h = natural(DIRS[i][0] * step, DIRS[i][1] * step);
                    score += Math.abs(h - groundY);
                    if (terrain.water(cx + DIRS[i][0] * step, cz + DIRS[i][1] * step)) score += 4;
                }
                // A new direction wins only if it beats the best by more than 0.5. Because the
                // scan starts at a random side, near-ties go to whichever side was scanned first.
                if (score < bestScore - 0.5) {
                    bestScore = score;
                    best = i;
                }
            }
            gateDir = best;
            gx = DIRS[best][0];
            gz = DIRS[best][1];
            // (tx, tz) is the gate direction turned a quarter; gate south (0, 1) gives (-1, 0).
            tx = -gz;
            tz = gx;
            plan.gateDirX = gx;
            plan.gateDirZ = gz;
            // One block above the anchor height at the gate centre on the ring.
            plan.gate = at(gx * r, 1, gz * r);
        }

        /** Rotated coordinates: across and along the gate direction. */
        int across(int lx, int lz) { return lx * tx + lz * tz; }
        int along(int lx, int lz) { return lx * gx + lz * gz; }

        // ----- terrain ----------------

        void levelTerrain() {
            int flatR = r + TOWER_HALF;
            for (int lx = -e; lx <= e; lx++) {
                for (int lz = -e; lz <= e; lz++) {
                    double d = dist(lx, lz);
                    int nat = natural(lx, lz);
                    int t;
                    if (d <= flatR) {
                        t = groundY;
                    } else if (d <= flatR + BLEND) {
                        double k = (d - flatR) / BLEND;
                        // Smoothstep eases both ends of the blend ring. Halfway out, raw k 0.5
                        // stays 0.5 and t is the average of groundY and the natural height; at k
                        // 0.25 the weight is only 0.156.
                        k = k * k * (3 - 2 * k);
                        t = (int) Math.round(groundY * (1 - k) + nat * k);
                    } else {
                        t = nat;
                    }
                    target[idx(lx, lz)] = t;
                    // Columns beyond the blend ring keep their natural height in target and get no
                    // block edits.
                    if (d > flatR + BLEND) continue;

                    // Fill up to the target height where the ground is low or under water.
                    int x = cx + lx;
                    int z = cz + lz;
                    boolean water = terrain.water(x, z);
                    // Water columns are filled too, so a lake bed below t becomes solid up to the
                    // new surface.
                    if (nat < t || water) {
                        for (int y = nat + 1; y < t; y++) plan.set(0, x, y, z, p.fill);
                    }
                    if (nat > t) {
                        // Chop the hill down flat.
                        for (int y = t + 1; y <= nat; y++) plan.set(0, x, y, z, "minecraft:air");
                        // Puts fill directly under the new surface, so the surface block set below
                        // it has support after the hill is cut away.
                        plan.set(0, x, t - 1, z, p.fill);
                    }
                    plan.set(0, x, t, z, p.ground);

                    // Clear headroom: tall inside, a little over the blend ring.
                    int top = Math.max(nat, t) + (d <= flatR ? CLEAR_HEIGHT : 12);
                    for (int y = t + 1; y <= top; y++) plan.set(0, x, y, z, "minecraft:air");
                }
            }
        }

        // ----- zones ----------------

        void markZones() {
            for (int lx = -e; lx <= e; lx++) {
                for (int lz = -e; lz <= e; lz++) {
                    double d = dist(lx, lz);
                    if (d > r - TOWER_HALF - 1) mark(lx, lz, WALL);
                    else if (d <= plazaR + 1) mark(lx, lz, PLAZA);
                    // Gate lane: the road from the plaza out through the gate, structures or not.
                    int a = along(lx, lz);
                    // This runs after the WALL/PLAZA marks and overrides them. The 5-wide lane
                    // runs from inside the plaza to beyond the gate, so houses and farms are never
                    // sited on the road.
                    if (Math.abs(across(lx, lz)) <= 2 && a >= plazaR - 1 && a <= r + 3) {
                        mark(lx, lz, GATE);
                    }
                }
            }
        }

        // ----- perimeter ----------------

        /** Cells of the perimeter ring: every column the ring sweeps, so none are missed. */
        List<int[]> ring(double radius) {
            List<int[]> cells = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            // About eight samples per block of circumference, so each rounded coordinate moves by
            // at most one between samples; radius 20 gives ceil(1005.3) = 1006 steps.
            int steps = (int) Math.ceil(2 * Math.PI * radius * 8);
            int px = Integer.MIN_VALUE;
            int pz = Integer.MIN_VALUE;
            for (int i = 0; i <= steps; i++) {
                double a = 2 * Math.PI * i / steps;
                // StrictMath gives bit-identical results on every platform, so a seed always
                // yields the same cells.
                int x = (int) Math.round(radius * StrictMath.cos(a));
                int z = (int) Math.round(radius * StrictMath.sin(a));
                // When both coordinates change between samples, the corner cell (x, previous z) is
                // added as well, so consecutive ring cells always share an edge and the wall has
                // no diagonal-only gaps.
                if (px != Integer.MIN_VALUE && x != px && z != pz) addCell(cells, seen, x, pz);
                addCell(cells, seen, x, z);
                px = x;
                pz = z;
            }
            return cells;
        }

        void addCell(List<int[]> cells, Set<Long> seen, int x, int z) {
            // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z
            // from sign-extending over x, so (1, -1) and (0, -1) stay distinct keys.
            if (seen.add((long) x << 32 | (z & 0xffffffffL))) cells.add(new int[] {x, z});
        }

        boolean inTower(int lx, int lz, int margin) {
            for (int[] t : towers) {
                if (Math.abs(lx - t[0]) <= TOWER_HALF + margin
                        && Math.abs(lz - t[1]) <= TOWER_HALF + margin) {
                    return true;
                }
            }
            return false;
        }

        boolean inGateOpening(int lx, int lz) {
            return Math.abs(across(lx, lz)) <= 1 && Math.abs(along(lx, lz) - r) <= 3;
        }

        /**
         * Palisade log wall around the ring, alternating 5/4 high for a rough
         * timber look, left open at the towers and the gate opening.
         */
        void palisade() {
            // Towers: two flanking the gate, one on each other cardinal point, and four
            // diagonals on larger rings.
            int gcx = gx * r;
            // Towers are collected here and reused by gatehouse, watchtowers and walkway, so
            // palisade must run before them.
            int gcz = gz * r;
            // Offset TOWER_HALF+2 puts each gate tower's inner edge at across ±2. That leaves
            // exactly the 3-wide opening (across -1..1) that inGateOpening keeps free.
            towers.add(new int[] {gcx + tx * GATE_TOWER_OFFSET, gcz + tz * GATE_TOWER_OFFSET, 1});
            towers.add(new int[] {gcx - tx * GATE_TOWER_OFFSET, gcz - tz * GATE_TOWER_OFFSET, 1});
            for (int k = 1; k < 4; k++) {
                int i = (gateDir + k) % 4;
                towers.add(new int[] {DIRS[i][0] * r, DIRS[i][1] * r, 0});
            }
            if (r >= 24) {
                int diag = (int) Math.round(r / Math.sqrt(2));
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sz = -1; sz <= 1; sz += 2) {
                        towers.add(new int[] {sx * diag, sz * diag, 0});
                    }
                }
            }

            List<int[]> cells = ring(r);
            for (int i = 0; i < cells.size(); i++) {
                int lx = cells.get(i)[0];
                int lz = cells.get(i)[1];
                if (inTower(lx, lz, 0) || inGateOpening(lx, lz)) continue;

                // Cells come in angular order, so index parity alternates the heights along the
                // wall. Skipped tower and gate cells still use up an index.
                int height = (i % 2 == 0) ? 5 : 4;
                for (int y = 0; y <= height; y++) set(2, lx, y, lz, p.palisade + "[axis=y]");
            }
        }

        // ----- gatehouse ----------------

        void gatehouse() {
            // Clear the gate opening.
            for (int t = -1; t <= 1; t++) {
                for (int a = r - 3; a <= r + 3; a++) {
                    int lx = gx * a + tx * t;
                    int lz = gz * a + tz * t;
                    for (int y = 1; y <= 5; y++) set(2, lx, y, lz, "minecraft:air");
                }
            }

            SettlementPlan.Gate gate = new SettlementPlan.Gate("gate");
            for (int t = -1; t <= 1; t++) {
                for (int y = 1; y <= 5; y++) {
                    gate.add(at(gx * r + tx * t, y, gz * r + tz * t),
                            p.palisade + "[axis=y]", "minecraft:air");
                }
            }
            int fx = gx * (r + 6);
            int fz = gz * (r + 6);
            // at() adds groundY, so the leveled height is converted to an offset; the point is one
            // block above the ground six blocks outside the ring.
            gate.front = at(fx, groundAt(fx, fz) + 1 - groundY, fz);
            gate.inside = at(0, 0, 0);
            // Half a block less than the wall radius.
            gate.insideRadius = r - 0.5;
            plan.gates.add(gate);

            // Walkway over the gate between the towers, railed on both sides.
            for (int t = -1; t <= 1; t++) {
                for (int a = r - 1; a <= r + 1; a++) {
                    int lx = gx * a + tx * t;
                    int lz = gz * a + tz * t;
                    set(2, lx, 6, lz, p.towerFloor);
                    // Rails only at along r-1 and r+1, the inner and outer edges. The middle row
                    // is open to walk along between the towers.
                    if (a != r) set(3, lx, 7, lz, p.railing);
                }
                set(2, gx * (r + 1) + tx * t, 5, gz * (r + 1) + tz * t,
                        p.towerLog + "[axis=" + axisOf(tx, tz) + "]");
            }

            for (int[] t : towers) {
                if (t[2] != 1) continue;
                // Open side faces the gate walkway.
                int openSideX = Integer.signum(-(t[0] - gx * r));
                int openSideZ = Integer.signum(-(t[1] - gz * r));
                tower(t[0], t[1], -gx, -gz, openSideX, openSideZ);
            }
        }

        // ----- watchtowers ----------------

        void watchtowers() {
            for (int[] t : towers) {
                if (t[2] != 0) continue;
                // For a diagonal tower |dx| equals |dz|, and cardinalToward then picks the x axis.
                int[] dir = cardinalToward(-t[0], -t[1]); // door faces the plaza
                tower(t[0], t[1], dir[0], dir[1], 0, 0);
            }
        }

        /** The horizontal cardinal direction closest to the given delta. */
        int[] cardinalToward(double dx, double dz) {
            // A zero delta returns (0, 0). The roof always passes a nonzero delta.
            if (Math.abs(dx) >= Math.abs(dz)) return new int[] {(int) Math.signum(dx), 0};
            return new int[] {0, (int) Math.signum(dz)};
        }

        /**
         * A tower: 5x5 footprint, log corners up to the roof, walls to a floor at
         * height 6, door on the given side, inner ladder up to the floor, railed rim
         * and a stair pyramid roof with a hanging lantern. {@code openSideX/Z} marks a
         * side with no railing (the gate walkway); a zero pair means a fully railed rim.
         */
        void tower(int tcx, int tcz, int doorX, int doorZ, int openSideX, int openSideZ) {
            int h = TOWER_HALF;
            for (int dx = -h; dx <= h; dx++) {
                for (int dz = -h; dz <= h; dz++) {
                    int lx = tcx + dx;
                    int lz = tcz + dz;
                    mark(lx, lz, TOWER);
                    boolean edgeX = Math.abs(dx) == h;
                    boolean edgeZ = Math.abs(dz) == h;
                    boolean corner = edgeX && edgeZ;
                    boolean wall = edgeX || edgeZ;

                    set(2, lx, 0, lz, p.foundation);
                    for (int y = 1; y <= 5; y++) {
                        String b;
                        if (!wall) b = "minecraft:air";
                        else if (corner) b = p.towerLog + "[axis=y]";
                        else b = p.towerWall;
                        set(2, lx, y, lz, b);
                    }
                    set(2, lx, 6, lz, corner ? p.towerLog + "[axis=y]" : p.towerFloor);
                    if (corner) {
                        for (int y = 7; y <= 9; y++) set(2, lx, y, lz, p.towerLog + "[axis=y]");
                    } else if (wall) {
                        boolean open = (openSideX != 0 && Integer.signum(dx) == openSideX
                                && Math.abs(dx) == h)
                                || (openSideZ != 0 && Integer.signum(dz) == openSideZ
                                && Math.abs(dz) == h);
                        set(3, lx, 7, lz, open ? "minecraft:air" : p.railing);
                    }
                    for (int y = 7; y <= 9; y++) {
                        if (corner || (wall && y == 7)) continue;
                        set(2, lx, y, lz, "minecraft:air");
                    }
                }
            }

            // Door on the given side, a path block leading out.
            int doorCellX = tcx + doorX * h;
            int doorCellZ = tcz + doorZ * h;
            set(2, doorCellX, 1, doorCellZ, "minecraft:air");
            set(2, doorCellX, 2, doorCellZ, "minecraft:air");
            set(1, doorCellX + doorX, 0, doorCellZ + doorZ, p.path);

            // Ladder inside, opposite the door, up to the floor.
            int ladderX = tcx - doorX;
            int ladderZ = tcz - doorZ;
            // The interior is ±1 around the centre, so the ladder stands in the interior cell
            // opposite the door.
            for (int y = 1; y <= 6; y++) {
                set(3, ladderX, y, ladderZ, "minecraft:ladder[facing=" + dirName(doorX, doorZ) + "]");
            }

            // Torch inside, to the side of the centre.
            int sideX = -doorZ;
            int sideZ = doorX;
            set(3, tcx + sideX, 3, tcz + sideZ,
                    p.torch + "[facing=" + dirName(-sideX, -sideZ) + "]");

            // Pyramid roof, 3 layers tapering in.
            for (int ring = 3; ring >= 1; ring--) {
                // Rings 3, 2, 1 at y 10, 11, 12. The lantern at the centre of y 11 hangs under the
                // fill block at y 12.
                int y = 10 + (3 - ring);
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                        int[] in = cardinalToward(-dx, -dz); // stairs face the peak
                        set(2, tcx + dx, y, tcz + dz, stairs(p.towerRoof, in[0], in[1]));
                    }
                }
            }
            set(2, tcx, 12, tcz, p.towerRoofFill);
            set(2, tcx, 13, tcz, p.towerRoofTop + "[type=bottom]");
            set(3, tcx, 11, tcz, p.lantern + "[hanging=true]");

            // Lookout post on the tower floor, toward the door side.
            plan.towerPosts.add(at(tcx + doorX, 7, tcz + doorZ));
        }

        // ----- walkway and plaza ----------------

        void walkway() {
            List<int[]> cells = ring(r - 1);
            List<int[]> used = new ArrayList<>();
            for (int[] cell : cells) {
                int lx = cell[0];
                int lz = cell[1];
                if (inTower(lx, lz, 1)) continue;
                // Skips the band of 15 columns (across -7..7) on the gate side, where the towers
                // and the raised gate walkway stand.
                if (Math.abs(across(lx, lz)) <= 7 && along(lx, lz) > 0) continue;

                // Slab at y 3. Cells that already hold a block at y 1 or y 3 are left out, so the
                // walkway does not cut into towers or other placed blocks.
                int y = 3;
                if (built(lx, y - 2, lz) || built(lx, y, lz)) continue;

                used.add(cell);
                set(2, lx, y, lz, p.walkway + "[type=bottom]");
                plan.walkway.add(at(lx, y + 1, lz));
            }
            // Support posts every third cell, lanterns between.
            for (int i = 0; i < used.size(); i++) {
                int lx = used.get(i)[0];
                int lz = used.get(i)[1];
                // Posts use every third used cell. Lanterns hang at i % 7 == 4 unless that cell is
                // a post, e.g. at 4, 11 and 25 but not 18.
                if (i % 3 == 0) {
                    set(2, lx, 1, lz, p.support);
                    set(2, lx, 2, lz, p.support);
                } else if (i % 7 == 4) {
                    set(3, lx, 2, lz, p.lantern + "[hanging=true]");
                }
            }

            // A ladder up to the walkway in each quadrant.
            int placed = 0;
            for (int k = 0; k < 4; k++) {
                // Aims at 45° + k·90° from the gate, i.e. midway between the cardinal towers. Only
                // cells within 0.5 rad of that angle qualify, so a quadrant can end up without a
                // ladder.
                double want = StrictMath.atan2(gz, gx) + Math.PI / 4 + k * Math.PI / 2;
                int[] best = null;
                double bestScore = Double.MAX_VALUE;
                int[] bestOut = null;
                for (int[] cell : used) {
                    double ang = StrictMath.atan2(cell[1], cell[0]);
                    double diff = Math.abs(angleDiff(ang, want));
                    if (diff > 0.5 || diff >= bestScore) continue;
                    // The cell needs palisade on one side and free space on the opposite side.
                    for (int[] d : DIRS) {
                        String out = plan.get(cx + cell[0] + d[0], groundY + 1, cz + cell[1] + d[1]);
                        boolean wallOut = out != null && out.startsWith(p.palisade);
                        boolean freeIn = !built(cell[0] - d[0], 3, cell[1] - d[1])
                                && !built(cell[0] - d[0], 1, cell[1] - d[1]);
                        if (wallOut && freeIn) {
                            best = cell;
                            bestScore = diff;
                            bestOut = d;
                            break;
                        }
                    }
                }
                if (best == null) continue;
                // The support post blocks at y 1 and 2 are replaced with air after the ladder is
                // set, so a ladder cell chosen on a post stays climbable.
                for (int y = 1; y <= 3; y++) {
                    set(3, best[0], y, best[1],
                            "minecraft:ladder[facing=" + dirName(-bestOut[0], -bestOut[1]) + "]");
                }
                set(2, best[0], 1, best[1], "minecraft:air"); // keep the ladder cell open
                set(2, best[0], 2, best[1], "minecraft:air");
                placed++;
            }
        }

        double angleDiff(double a, double b) {
            double d = a - b;
            while (d > Math.PI) d -= 2 * Math.PI;
            while (d < -Math.PI) d += 2 * Math.PI;
            // Wraps the difference into [-π, π], so angles on either side of the ±π seam compare
            // as close.
            return d;
        }

        /** Paved plaza with a well, a bell, a banner and market stalls. */
        void plaza() {
            // Paving inside the plaza radius.
            for (int lx = -plazaR; lx <= plazaR; lx++) {
                for (int lz = -plazaR; lz <= plazaR; lz++) {
                    // The +0.3 rounds out the disc edge; with plazaR 4 the cell (4, 1) at 4.12 is
                    // paved.
                    if (dist(lx, lz) <= plazaR + 0.3) set(1, lx, 0, lz, pick(p.plaza));
                }
            }

            // Well: 3x3 rim with a water centre, corner fence posts and a slab cap.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Water at y -1 and 0 keeps the well surface level with the paving. The rim
                    // rises to y 1 and the slab cap at y 3 covers all nine cells.
                    boolean centre = dx == 0 && dz == 0;
                    set(2, dx, -2, dz, p.well);
                    set(2, dx, -1, dz, centre ? "minecraft:water" : p.well);
                    set(2, dx, 0, dz, centre ? "minecraft:water" : p.well);
                    set(2, dx, 1, dz, centre ? "minecraft:air" : p.well);
                    if (Math.abs(dx) == 1 && Math.abs(dz) == 1) set(2, dx, 2, dz, p.fence);
                    set(2, dx, 3, dz, p.wellSlab + "[type=bottom]");
                }
            }

            // Bell on the side of the well away from the gate, with a standing banner beside it.
            int bx = -gx * 3;
            // Three cells opposite the gate, facing across the lane.
            int bz = -gz * 3;
            set(2, bx, 0, bz, p.well);
            set(3, bx, 1, bz, "minecraft:bell[attachment=floor,facing=" + dirName(tx, tz) + "]");
            plan.bell = at(bx, 1, bz);

            // Leader spot behind the bell, off to one side.
            plan.leader = at(-gx * 4 + tx * 2, 1, -gz * 4 + tz * 2);
            set(3, bx - tx, 1, bz - tz,
                    p.standingBanner + "[rotation=" + CastleGenerator.bannerRotation(gx, gz) + "]");

            // Market stalls flanking the well.
            plan.stalls.add(at(tx * 3, 1, tz * 3));
            plan.stalls.add(at(-tx * 3, 1, -tz * 3));
        }

        // ----- houses ----------------

        /**
         * Houses spread around the ring, leaving out the arc around the gate. Siting is
         * rejection-sampled so houses never overlap the wall zone, each other, towers,
         * gate lane or plaza. Houses that miss siting are skipped.
         */
        void houses() {
            // r / 4 clamped to 4..8; r 12 gives 4, r 20 gives 5, r 40 gives 8.
            int count = Math.max(4, Math.min(8, r / 4));
            double want = StrictMath.atan2(gz, gx);
            double span = 2 * Math.PI - Math.toRadians(70);
            int built = 0;
            for (int i = 0; i < count; i++) {
                // Spreads houses evenly over 290°, leaving 35° free on each side of the gate
                // direction.
                double wantAng = want + Math.toRadians(35) + span * (i + 0.5) / count;
                int variant = rnd.nextInt(3);
                if (r < 24 && variant == 2) variant = 1; // the largest house only in big settlements
                int w = variant == 0 ? 5 : 7;
                int d = variant == 2 ? 7 : 5;
                // Half the diagonal of the footprint plus its siting margin (w+4 by d+5). For 7x5
                // that is sqrt(121+100)/2 ≈ 7.43.
                double spreadCos = Math.sqrt((w + 4) * (w + 4) + (d + 5) * (d + 5)) / 2;
                double minCentre = plazaR + 2 + (d + 5) / 2.0;
                double maxCentre = r - TOWER_HALF - 1 - spreadCos;
                // With r 20, plazaR 4 and a 7x5 house, minCentre is 11 and maxCentre 9.57. The
                // range then collapses to 11 and the margin check decides.
                if (maxCentre < minCentre) maxCentre = minCentre;
                for (int attempt = 0; attempt < 40; attempt++) {
                    double ang = wantAng + (rnd.nextDouble() - 0.5)
                            * Math.toRadians(attempt < 20 ? 14 : 30);
                    double centre = minCentre + rnd.nextDouble() * (maxCentre - minCentre);
                    // From attempt 30 on the house is shrunk to 5x5 for all remaining attempts. w
                    // and d are changed here, not copied.
                    if (attempt >= 30 && w > 5) {
                        w = 5;
                        d = 5;
                    }
                    double px = StrictMath.cos(ang) * centre;
                    double pz = StrictMath.sin(ang) * centre;
                    // Door faces the plaza.
                    int[] front = cardinalToward(-px, -pz);
                    // Odd attempts try the footprint turned a quarter. This only has an effect
                    // when the sides differ.
                    boolean swap = attempt % 2 == 1 && w != d;
                    int hw = swap ? d : w;
                    int hd = swap ? w : d;
                    // Two beds only for the large variant still at depth 7. A house shrunk to 5x5
                    // gets one.
                    if (tryHouse(px, pz, front[0], front[1], hw, hd, variant == 2 && d == 7 ? 2 : 1)) {
                        built++;
                        break;
                    }
                }
            }
        }

        boolean tryHouse(double px, double pz, int fx, int fz, int w, int d, int beds) {
            // House x runs across the front, house z runs from the front wall to the back. A door
            // facing north (0, -1) gives x (1, 0) and z (0, 1).
            int xX = -fz;
            int xZ = fx; // house-x axis in world, perpendicular to front
            int zX = -fx;
            int zZ = -fz;
            // Chooses the corner origin so the centre of the w by d footprint lands on (px, pz).
            int ox = (int) Math.round(px - ((w - 1) / 2.0) * xX - ((d - 1) / 2.0) * zX);
            int oz = (int) Math.round(pz - ((w - 1) / 2.0) * xZ - ((d - 1) / 2.0) * zZ);

            // Reject unless everything within the margin around the house is a free column
            // inside the wall zone.
            for (int lx = -2; lx <= w + 1; lx++) {
                // The margin is two cells on the sides and back and three in front, covering the
                // path step. Every column must be FREE, on the grid and inside the wall zone.
                for (int lz = -3; lz <= d + 1; lz++) {
                    int wx = ox + lx * xX + lz * zX;
                    int wz = oz + lx * xZ + lz * zZ;
                    if (!inGrid(wx, wz) || occ(wx, wz) != FREE) return false;
                    if (dist(wx, wz) > r - TOWER_HALF - 1) return false;
                }
            }
            // Reserves one cell around the walls and two in front, leaving the outer margin ring
            // free for neighbours' margins to overlap.
            for (int lx = -1; lx <= w; lx++) {
                for (int lz = -2; lz <= d; lz++) {
                    mark(ox + lx * xX + lz * zX, oz + lx * xZ + lz * zZ, HOUSE);
                }
            }

            new House(this, ox, oz, fx, fz, w, d, beds).build();
            return true;
        }

        // ----- farms ----------------

        /** Irrigated crop plots near the palisade, 9x7 at first and 7x5 later. */
        void farms() {
            int count = r >= 24 ? 3 : 2;
            int placed = 0;
            for (int attempt = 0; attempt < 600 && placed < count; attempt++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                boolean big = attempt < 300;
                int longSide = big ? 9 : 7;
                int shortSide = big ? 7 : 5;
                // Plots near the x axis get w = short and d = long (and the other way near the z
                // axis), so the long side runs along the ring.
                boolean alongX = Math.abs(StrictMath.cos(ang)) >= Math.abs(StrictMath.sin(ang));
                int w = alongX ? shortSide : longSide;
                int d = alongX ? longSide : shortSide;
                // The centre lies inside the wall by 4 plus half the short side, pulled inward by
                // a random amount up to max(1, 0.3r).
                double centre = r - 4 - shortSide / 2.0
                        - rnd.nextDouble() * Math.max(1, r * 0.3);
                int x0 = (int) Math.round(StrictMath.cos(ang) * centre) - w / 2;
                int z0 = (int) Math.round(StrictMath.sin(ang) * centre) - d / 2;
                if (!rectFree(x0 - 1, z0 - 1, x0 + w, z0 + d)) continue;
                for (int lx = x0 - 1; lx <= x0 + w; lx++) {
                    for (int lz = z0 - 1; lz <= z0 + d; lz++) mark(lx, lz, FARM);
                }
                farm(x0, z0, w, d, !alongX);
                placed++;
            }
        }

        boolean rectFree(int x1, int z1, int x2, int z2) {
            for (int lx = x1; lx <= x2; lx++) {
                for (int lz = z1; lz <= z2; lz++) {
                    if (!inGrid(lx, lz) || occ(lx, lz) != FREE) return false;
                    if (dist(lx, lz) > r - TOWER_HALF - 1) return false;
                }
            }
            return true;
        }

        void farm(int x0, int z0, int w, int d, boolean alongX) {
            String crop = pick(p.crops);
            int maxAge = crop.endsWith("beetroots") ? 3 : 7;
            for (int lx = x0; lx < x0 + w; lx++) {
                for (int lz = z0; lz < z0 + d; lz++) {
                    boolean rim = lx == x0 || lz == z0 || lx == x0 + w - 1 || lz == z0 + d - 1;
                    if (rim) {
                        // Log border, logs lying along each edge.
                        boolean axisFront = (lz == z0 || lz == z0 + d - 1);
                        set(1, lx, 0, lz, p.log + "[axis=" + (axisFront ? "x" : "z") + "]");
                        continue;
                    }
                    // Here alongX is the inverse of the caller's value. The one water line always
                    // runs down the middle of the long side.
                    boolean water = alongX ? lz == z0 + d / 2 : lx == x0 + w / 2;
                    if (water) {
                        set(1, lx, 0, lz, "minecraft:water");
                        set(1, lx, -1, lz, p.fill);
                    } else {
                        set(1, lx, 0, lz, "minecraft:farmland[moisture=7]");
                        // 2 + nextInt(maxAge) capped at maxAge. Wheat-like crops get 2..7,
                        // beetroots 2..3.
                        int age = Math.min(maxAge, 2 + rnd.nextInt(maxAge));
                        set(3, lx, 1, lz, crop + "[age=" + age + "]");
                    }
                }
            }
            // Composter and hay bale beside the plot.
            int kx = alongX ? x0 + w / 2 : x0 - 1;
            // The composter and hay stand in the one-cell border that farms() marked FARM, just
            // outside the log rim.
            int kz = alongX ? z0 - 1 : z0 + d / 2;
            set(2, kx, 1, kz, "minecraft:composter");
            plan.workstations.add(at(kx, 1, kz));
            int hx = alongX ? x0 + 1 : x0 - 1;
            int hz = alongX ? z0 - 1 : z0 + 1;
            set(2, hx, 1, hz, "minecraft:hay_block[axis=y]");
        }

        // ----- paths and detail ----------------

        /** Paths: the gate lane, then one from each house door toward the plaza. */
        void paths() {
            // Gate lane from the plaza out past the gate, following the ground height.
            for (int a = plazaR; a <= r + BLEND; a++) {
                // Follows each column's leveled height, so the lane runs down through the blend
                // ring. Tower cells are skipped.
                for (int t = -1; t <= 1; t++) {
                    int lx = gx * a + tx * t;
                    int lz = gz * a + tz * t;
                    byte zone = occ(lx, lz);
                    if (zone == TOWER) continue;
                    setOnGround(1, lx, 0, lz, rnd.nextInt(6) == 0 ? "minecraft:coarse_dirt" : p.path);
                    // Only FREE cells become PATH; lane cells keep their GATE mark.
                    if (zone == FREE) mark(lx, lz, PATH);
                }
            }

            for (long[] door : plan.doors) {
                int lx = (int) door[0] - cx;
                int lz = (int) door[2] - cz;
                line(lx, lz, 0, 0);
            }
        }

        /**
         * Lays a straight path from one point toward another, stopping at the plaza
         * edge and skipping cells that are occupied or already built on.
         */
        void line(int x0, int z0, int x1, int z1) {
            int dx = Math.abs(x1 - x0);
            int dz = Math.abs(z1 - z0);
            int sx = x0 < x1 ? 1 : -1;
            int sz = z0 < z1 ? 1 : -1;
            int err = dx - dz;
            int x = x0;
            int z = z0;
            // The guard caps a line at 200 steps; door paths end earlier at the plaza edge.
            for (int guard = 0; guard < 200; guard++) {
                if (dist(x, z) <= plazaR) return;
                byte zone = occ(x, z);
                // Paths cross free, path, house and gate cells, never farms or towers.
                if (zone == FREE || zone == PATH || zone == HOUSE || zone == GATE) {
                    if (!built(x, 1, z) && !built(x, 0, z)) {
                        set(1, x, 0, z, p.path);
                        if (zone == FREE) mark(x, z, PATH);
                    }
                }
                if (x == x1 && z == z1) break;
                int e2 = 2 * err;
                if (e2 > -dz) {
                    err -= dz;
                    x += sx;
                } else if (e2 < dx) {
                    err += dx;
                    z += sz;
                }
            }
        }

        /** Lantern posts along the gate lane and at the plaza corners. */
        void lights() {
            // Posts at across ±2, just outside the 3-wide lane path. With plazaR 4 and r 20 they
            // stand at a 7 and 12.
            for (int a = plazaR + 3; a <= r - 4; a += 5) {
                for (int t = -2; t <= 2; t += 4) {
                    int lx = gx * a + tx * t;
                    int lz = gz * a + tz * t;
                    lampPost(lx, lz);
                }
            }
            int c = plazaR - 1;
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    lampPost(sx * c, sz * c);
                }
            }
        }

        void lampPost(int lx, int lz) {
            if (built(lx, 1, lz)) return;
            set(2, lx, 1, lz, p.fence);
            set(3, lx, 2, lz, p.lantern + "[hanging=false]");
            mark(lx, lz, DECOR);
        }

        /** A few flowers scattered on free cells. */
        void flowers() {
            for (int lx = -r + 4; lx <= r - 4; lx++) {
                for (int lz = -r + 4; lz <= r - 4; lz++) {
                    // Stays at least 4 cells inside the ring; about one free cell in 30 gets a
                    // flower.
                    if (occ(lx, lz) != FREE || dist(lx, lz) > r - 4) continue;
                    if (rnd.nextInt(30) == 0 && !built(lx, 1, lz) && !built(lx, 0, lz)) {
                        set(3, lx, 1, lz, pick(p.flowers));
                    }
                }
            }
        }
    }

    /**
     * One house: log-framed walls, windows, a door with a path step, a gable roof,
     * beds, a workstation and sometimes a barrel by the door.
     */
    private static final class House {
        final Builder b;
        final int ox, oz, fx, fz, w, d, beds;
        final int xX, xZ, zX, zZ; // local x/z steps in world terms

        House(Builder b, int ox, int oz, int fx, int fz, int w, int d, int beds) {
            this.b = b;
            this.ox = ox;
            this.oz = oz;
            this.fx = fx;
            this.fz = fz;
            this.w = w;
            this.d = d;
            this.beds = beds;
            this.xX = -fz;
            this.xZ = fx;
            this.zX = -fx;
            this.zZ = -fz;
        }

        int wx(int lx, int lz) { return ox + lx * xX + lz * zX; }
        int wz(int lx, int lz) { return oz + lx * xZ + lz * zZ; }

        void put(int layer, int lx, int y, int lz, String block) {
            b.set(layer, wx(lx, lz), y, wz(lx, lz), block);
        }

        String front() { return Builder.dirName(fx, fz); }
        String back() { return Builder.dirName(-fx, -fz); }
        String right() { return Builder.dirName(xX, xZ); }
        String left() { return Builder.dirName(-xX, -xZ); }
        String axisX() { return xX != 0 ? "x" : "z"; }

        void build() {
            SettlementPalette p = b.p;
            for (int lx = 0; lx < w; lx++) {
                for (int lz = 0; lz < d; lz++) {
                    boolean edgeX = lx == 0 || lx == w - 1;
                    boolean edgeZ = lz == 0 || lz == d - 1;
                    put(2, lx, -1, lz, p.foundation);
                    put(2, lx, 0, lz, edgeX || edgeZ ? p.foundation : p.floor);
                    for (int y = 1; y <= 4; y++) {
                        String blockType;
                        if (edgeX && edgeZ) {
                            blockType = p.log + "[axis=y]"; // corner posts
                        } else if (edgeZ && y == 4) {
                            blockType = p.log + "[axis=" + axisX() + "]"; // gable tie beams
                        } else if (edgeX || edgeZ) {
                            blockType = p.wall;
                        } else {
                            blockType = "minecraft:air";
                        }
                        put(2, lx, y, lz, blockType);
                    }
                }
            }

            // Windows in the front and back walls, and one in each side wall.
            for (int lx = 1; lx < w - 1; lx++) {
                if (lx % 2 == 1 && lx != w / 2) put(3, lx, 2, 0, p.window);
                if (lx % 2 == 1) put(3, lx, 2, d - 1, p.window);
            }
            for (int lz = 1; lz < d - 1; lz++) {
                // Side windows only at the middle row when it is even or the depth is 5. Depth 5
                // puts them at lz 2. Depth 7 has its middle at 3, so it gets none.
                if ((lz % 2 == 0 || d <= 5) && lz == d / 2) {
                    put(3, 0, 2, lz, p.window);
                    put(3, w - 1, 2, lz, p.window);
                }
            }

            roof();

            // Door in the middle of the front wall, opening onto a path step.
            int door = w / 2;
            // w / 2 is the middle of the front wall. For width 7 that is column 3, which the
            // front-window loop skips.
            put(3, door, 1, 0, p.door + "[facing=" + back() + ",half=lower,hinge=left,open=false]");
            put(3, door, 2, 0, p.door + "[facing=" + back() + ",half=upper,hinge=left,open=false]");
            put(1, door, 0, -1, p.path);
            b.plan.doors.add(SettlementPlan.pos(b.cx + wx(door, -1), b.groundY + 1,
                    b.cz + wz(door, -1)));
            put(3, door - 1, 3, -1, p.torch + "[facing=" + front() + "]");
            put(3, door, 3, d - 2, p.torch + "[facing=" + front() + "]");

            // Beds at the back, recorded in the plan.
            String bed = b.pick(p.beds);
            for (int i = 0; i < beds; i++) {
                // Beds go two columns apart with the foot at d-3 and the head against the back
                // wall. Once a bed would reach the side wall, no more are placed.
                int lx = 1 + i * 2;
                if (lx >= w - 1) break;
                put(3, lx, 1, d - 3, bed + "[facing=" + back() + ",part=foot]");
                put(3, lx, 1, d - 2, bed + "[facing=" + back() + ",part=head]");
                b.plan.beds.add(SettlementPlan.pos(b.cx + wx(lx, d - 2), b.groundY + 1,
                        b.cz + wz(lx, d - 2)));
            }

            String station = b.pick(p.workstations);
            put(3, w - 2, 1, d - 2, station);
            b.plan.workstations.add(SettlementPlan.pos(b.cx + wx(w - 2, d - 2), b.groundY + 1,
                    b.cz + wz(w - 2, d - 2)));

            // About half the houses get a barrel beside the door.
            if (b.rnd.nextBoolean()) {
                // Sits in the outer margin beside the path step.
                put(2, door + 1, 1, -1, "minecraft:barrel[facing=up]");
                b.plan.container(b.cx + wx(door + 1, -1), b.groundY + 1, b.cz + wz(door + 1, -1), 0);
            }
        }

        /**
         * Gable roof of stair rows stepping in from front and back, with gable fill at
         * the side walls and a slab ridge when the rows meet on one line.
         */
        void roof() {
            SettlementPalette p = b.p;
            int overL = -1;
            int overR = w;
            int front = -1;
            int back = d;
            int y = 4;
            int level = 0;
            // Each level moves both rows in by one and up by one. The rows start one cell outside
            // front and back as an overhang.
            while (front < back) {
                y = 4 + level;
                for (int lx = -1; lx <= w; lx++) {
                    put(2, lx, y, front, p.roof + "[facing=" + back() + ",half=bottom]");
                    put(2, lx, y, back, p.roof + "[facing=" + front() + ",half=bottom]");
                }
                // Level 0 sits at y 4 on the tie beams, so gable fill begins at level 1.
                if (level >= 1) {
                    // Gable wedge keeps the end opening from being all holes.
                    for (int lz = front + 1; lz <= back - 1; lz++) {
                        put(2, 0, y, lz, p.gable);
                        put(2, w - 1, y, lz, p.gable);
                    }
                }
                front++;
                back--;
                level++;
            }
            // Depths here are 5 or 7, so d+2 rows is odd and the rows meet on one line. Depth 5
            // gets its ridge at y 7, depth 7 at y 8.
            if (front == back) {
                // Ridge.
                for (int lx = overL; lx <= overR; lx++) {
                    put(2, lx, 4 + level, front, p.roofSlab + "[type=bottom]");
                }
                put(2, 0, y, front, p.gable);
                put(2, w - 1, y, front, p.gable);
            }
        }
    }
}
