/*
 * Plans a walled castle settlement on sampled terrain and records it as layered block placements
 * in a SettlementPlan, together with gates, doors, beds, workstations, containers and other marked
 * positions. checkTerrain is a separate suitability test, and generate hands everything to a
 * Builder whose build() runs its steps in a fixed order: choose the gate side, set target heights,
 * ring heights and occupancy zones, lay streets, market, houses and plots, then build the wall,
 * towers, gatehouse, keep ward and lamps, and finally reshape the terrain. The steps share the
 * Builder's per-column grids (natural and smoothed ground, target height, zone, touched flag) and
 * one Random seeded once, so reordering steps changes both results and which random draws each
 * step receives. House maps a local front/depth frame onto grid cells and builds one dwelling, or
 * the hall inside the ward.
 */
package dev.lorvilor.settlement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Plans a walled castle town: a curtain wall with round towers and a gatehouse,
 * a keep ward with a bergfried and a palas, streets, a market with a well and
 * stalls, houses, gardens, fields beyond the moat and a road into the country.
 */
public final class CastleGenerator {
  private CastleGenerator() {}

  public static final int VERSION = 1;
  public static final int MIN_RADIUS = 36;
  public static final int MAX_RADIUS = 64;

  /** Height of the curtain wall above its ground level. */
  static final int WALL_HEIGHT = 8;
  /** Ring band of the moat, as offsets from the wall radius. */
  static final int MOAT_FROM = 7;
  static final int MOAT_TO = 11;
  /** Ring band of the fields beyond the moat. */
  static final int FIELDS_FROM = MOAT_TO + 1;
  /**
   * Fields occupy the band 12 to 23 blocks beyond the wall radius; outerRadius adds one more block
   * past its outer edge.
   */
  static final int FIELDS_TO = FIELDS_FROM + 11;

  /**
   * Unit steps on the x/z grid, paired by index with DIR_NAMES: 0 is +z (south), 1 is -x (west), 2
   * is -z (north) and 3 is +x (east); dirName and the gate choice rely on that pairing.
   */
  static final int[][] DIRS = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
  static final String[] DIR_NAMES = {"south", "west", "north", "east"};

  // occupancy zones of the planning grid
  static final byte FREE = 0;
  static final byte WALL = 1;
  static final byte TOWER = 2;
  static final byte HOUSE = 3;
  static final byte FARM = 4;
  static final byte MARKET = 5;
  static final byte STREET = 6;
  static final byte DECOR = 7;
  static final byte GATE = 8;
  static final byte WARD = 9;
  static final byte LANE = 10;
  /**
   * occ() also returns OUTSIDE for any cell beyond the grid, so such cells fail the FREE tests
   * used for houses and gardens.
   */
  static final byte OUTSIDE = 11;
  /**
   * zones() assigns this to the ring MOAT_FROM..MOAT_TO beyond the wall radius; road() later marks
   * the cells it crosses there as ROAD.
   */
  static final byte MOAT = 12;
  static final byte ROAD = 13;
  static final byte PATH = 14;

  // plan layers
  static final int LAYER_TERRAIN = 0;
  /**
   * Terrain reshaping writes layer 0, ground surfaces layer 1, walls and buildings layer 2, and
   * placed items such as lanterns, crops, doors and furniture layer 3.
   */
  static final int LAYER_GROUND = 1;
  static final int LAYER_BUILD = 2;
  static final int LAYER_CONTENT = 3;

  /** Radius of the whole settlement: wall radius plus moat and fields. */
  public static int outerRadius(int radius) {
    // Example: radius 36 gives 36 + 23 + 1 = 60, one block past the field band.
    return radius + FIELDS_TO + 1;
  }

  /** Half-width of the sampled grid: the outer radius plus a margin. */
  public static int extent(int radius) {
    // The grid spans -extent..extent on both axes, so radius 36 gives extent 64 and a 129 by 129
    // grid; the 4-block margin lets road() run to outerRadius + 3 without leaving it.
    return outerRadius(radius) + 4;
  }

  /** Castles want land: few water columns, gentle relief. */
  public static String checkTerrain(TerrainSample terrain, int centerX, int centerZ, int radius, int maxHeightDifference) {
    // Returns null when the site passes, otherwise a readable reason. Only columns inside the wall
    // radius count; water is tested on the raw terrain, but relief is measured on the smoothed
    // surface, so single spikes or pits weigh little.
    int e = extent(radius);
    double[] smooth = smooth(terrain, centerX, centerZ, e);
    int size = e * 2 + 1;
    int columns = 0;
    int water = 0;
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        if (dx * dx + dz * dz > radius * radius) continue;
        columns++;
        if (terrain.water(centerX + dx, centerZ + dz)) water++;
        // The smoothed array covers the whole extent grid, so the disc offset is shifted by e to
        // index it.
        double h = smooth[(dz + e) * size + dx + e];
        min = Math.min(min, h);
        max = Math.max(max, h);
      }
    }
    if (columns == 0) return "no terrain";
    // More than one water column in twenty fails: 4000 columns with 201 water gives 4020 > 4000,
    // and the message shows 201 * 100 / 4000 = 5 by integer division.
    if (water * 20 > columns) return String.format("too much water (%d%%)", water * 100 / columns);
    // The spread between the highest and lowest smoothed height is rounded before comparison, so
    // 5.4 counts as 5.
    int range = (int) Math.round(max - min);
    if (range > maxHeightDifference)
      return "too steep (" + range + " blocks height difference, at most " + maxHeightDifference + ")";
    return null;
  }

  public static SettlementPlan generate(
      TerrainSample terrain, int centerX, int centerZ, int radius, long seed, SettlementPalette palette) {
    // Builds the full plan without calling checkTerrain, so a site test has to be run separately
    // beforehand.
    return new Builder(terrain, centerX, centerZ, radius, seed, palette).build();
  }

  /** Smoothed surface used as the terrace target. */
  static double[] smooth(TerrainSample terrain, int centerX, int centerZ, int e) {
    // Copies raw ground heights for the square of side 2e + 1 into a, row-major by z, then applies
    // a 9-wide box filter (r = 4) horizontally into b and vertically back into a, twice. Two box
    // passes give a smoother, tent-like weighting; indexes past the border are clamped, so edge
    // values are repeated rather than dropped.
    int size = e * 2 + 1;
    double[] a = new double[size * size];
    for (int z = 0; z < size; z++) {
      for (int x = 0; x < size; x++) {
        a[z * size + x] = terrain.ground(centerX - e + x, centerZ - e + z);
      }
    }
    double[] b = new double[a.length];
    int r = 4;
    for (int pass = 0; pass < 2; pass++) {
      for (int z = 0; z < size; z++) {
        for (int x = 0; x < size; x++) {
          double sum = 0;
          for (int k = -r; k <= r; k++) {
            int xx = Math.max(0, Math.min(size - 1, x + k));
            sum += a[z * size + xx];
          }
          // Each output is the mean of 9 samples: heights 60, 60, 60, 60, 69, 60, 60, 60, 60
          // around x give 549 / 9 = 61.
          b[z * size + x] = sum / (2 * r + 1);
        }
      }
      for (int z = 0; z < size; z++) {
        for (int x = 0; x < size; x++) {
          double sum = 0;
          for (int k = -r; k <= r; k++) {
            int zz = Math.max(0, Math.min(size - 1, z + k));
            sum += b[zz * size + x];
          }
          a[z * size + x] = sum / (2 * r + 1);
        }
      }
    }
    return a;
  }

  /**
   * Matches the vector against DIRS and returns the paired name; any vector that is not a unit
   * axis step, including (0, 0), falls back to north.
   */
  static String dirName(int dx, int dz) {
    for (int i = 0; i < 4; i++) {
      if (DIRS[i][0] == dx && DIRS[i][1] == dz) return DIR_NAMES[i];
    }
    return "north";
  }

  /**
   * Maps an axis direction onto the 16-step banner rotation in quarter turns: +z gives 0, -x gives
   * 4, -z gives 8, and +x or any remaining vector 12, the same south, west, north, east order as
   * DIRS.
   */
  static int bannerRotation(int dx, int dz) {
    if (dz > 0) return 0;
    if (dx < 0) return 4;
    return dz < 0 ? 8 : 12;
  }

  /** Nearest of the four axis directions to the given vector. */
  static int[] cardinal(double dx, double dz) {
    // Ties go to the x axis and zero counts as positive, so (3, -3) gives (1, 0) and (0, 0) gives
    // (1, 0).
    if (Math.abs(dx) >= Math.abs(dz)) return new int[] {dx >= 0 ? 1 : -1, 0};
    return new int[] {0, dz >= 0 ? 1 : -1};
  }

  /** A round tower: centre, radius, gate flag and its levels. */
  static final class Tower {
    /**
     * bin is the wall-profile bin under the centre, base the floor level and top the roof level;
     * ringHeights fills all three for wall towers, while the keep and the inner-gate towers get
     * base and top from their callers.
     */
    final int x, z;
    final double radius;
    final boolean gate;
    int bin;
    int base;
    int top;

    Tower(int x, int z, double radius, boolean gate) {
      this.x = x;
      this.z = z;
      this.radius = radius;
      this.gate = gate;
    }

    /**
     * Straight-line distance of a grid cell from the tower centre; shells, crowns, zones and
     * height pads are all cut by comparing it with radius.
     */
    double dist(int lx, int lz) {
      double dx = lx - x;
      double dz = lz - z;
      return Math.sqrt(dx * dx + dz * dz);
    }
  }

  /**
   * Holds all planning state for one castle and is used once: build() runs the steps, each reading
   * fields set by earlier ones (gate axis, ward geometry, ring heights, market position, tower
   * list).
   */
  static final class Builder {
    final TerrainSample terrain;
    final int cx, cz, r, e, size;
    final Random rnd;
    final SettlementPalette p;
    final SettlementPlan plan;

    /**
     * nat holds natural ground, sm smoothed ground, tgt the height each column should end at, occ
     * its zone and touched whether terrainPass reshapes it; all are row-major grids of size * size
     * indexed through idx.
     */
    final int[] nat;
    final double[] sm;
    final int[] tgt;
    final byte[] occ;
    final boolean[] touched;

    // gate axis (outward), lateral; gate opening in angle space
    int gx, gz, tx, tz;
    double gateAngle;

    // wall ring profile: ground level per angular bin
    int bins;
    /**
     * hb holds the wall base height per angular bin; the wall top is hb + WALL_HEIGHT. gateFloor
     * is the level held by the gate bins and used as the gatehouse floor.
     */
    int[] hb;
    int gateFloor;
    final List<Tower> towers = new ArrayList<>();

    // keep and its ward
    int ka, kx, kz, rk, wardY, innerFront, gateInner;

    // market
    int marketA, marketR, marketY;
    /**
     * Each street is stored as {ox, oz, ux, uz, vx, vz, hw, from, end} by addStreet; housesAlong
     * and lights read the same layout.
     */
    final List<int[]> streets = new ArrayList<>();
    int houses;
    int stalls;

    /**
     * Set only by House.chooseStyle once a smithy or tavern has been assigned, so each of those
     * roles goes to at most one house.
     */
    boolean smithy, tavern;

    Builder(TerrainSample terrain, int cx, int cz, int radius, long seed, SettlementPalette p) {
      this.terrain = terrain;
      this.cx = cx;
      this.cz = cz;
      this.r = radius;
      this.e = CastleGenerator.extent(radius);
      this.size = e * 2 + 1;
      this.rnd = new Random(seed);
      this.p = p;
      this.nat = new int[size * size];
      this.tgt = new int[size * size];
      this.occ = new byte[size * size];
      this.touched = new boolean[size * size];
      // The smoothed surface is computed once here and shared by every later step that reads
      // smooth().
      this.sm = CastleGenerator.smooth(terrain, cx, cz, e);
      for (int lz = -e; lz <= e; lz++) {
        for (int lx = -e; lx <= e; lx++) {
          nat[idx(lx, lz)] = terrain.ground(cx + lx, cz + lz);
        }
      }
      // The plan's ground level is the rounded smoothed height at the centre; the ward-level
      // fallback and the main gate's inside point use it.
      this.plan = new SettlementPlan(cx, (int) Math.round(sm[idx(0, 0)]), cz, radius);
    }

    /**
     * The order matters: zones need the gate axis, ward and towers; streets and the market come
     * before houses so houses can face them; houses come before gardens and fields so plots take
     * what is left; structures follow all zoning; lights follow the buildings so built() sees
     * them; terrainPass runs last, once every target height is final.
     */
    SettlementPlan build() {
      plan.outerRadius = CastleGenerator.outerRadius(r);
      chooseGate();
      baseHeights();
      placeTowers();
      ringHeights();
      zones();
      flattenFeatures();
      streets();
      marketPlace();
      houses();
      gardens();
      fields();
      road();
      wall();
      for (Tower t : towers) roundTower(t);
      gatehouse();
      ward();
      lights();
      terrainPass();
      return plan;
    }

    // --- grid ---

    int idx(int lx, int lz) {
      // Row-major with z as the row and both axes offset by e, so (-e, -e) maps to 0 and (e, e) to
      // size * size - 1.
      return (lz + e) * size + lx + e;
    }

    boolean inGrid(int lx, int lz) {
      return lx >= -e && lx <= e && lz >= -e && lz <= e;
    }

    byte occ(int lx, int lz) {
      // Cells beyond the grid read as OUTSIDE, and mark() ignores them, so they can never be
      // claimed.
      return inGrid(lx, lz) ? occ[idx(lx, lz)] : OUTSIDE;
    }

    void mark(int lx, int lz, byte zone) {
      if (inGrid(lx, lz)) occ[idx(lx, lz)] = zone;
    }

    int h(int lx, int lz) {
      // Target height, falling back to the live terrain beyond the grid; natural() and smooth()
      // below fall back the same way, so all three agree past the border.
      return inGrid(lx, lz) ? tgt[idx(lx, lz)] : terrain.ground(cx + lx, cz + lz);
    }

    void setH(int lx, int lz, int y) {
      if (inGrid(lx, lz)) {
        tgt[idx(lx, lz)] = y;
        // touched decides which columns terrainPass reshapes; setH and surface both set it.
        touched[idx(lx, lz)] = true;
      }
    }

    int natural(int lx, int lz) {
      return inGrid(lx, lz) ? nat[idx(lx, lz)] : terrain.ground(cx + lx, cz + lz);
    }

    double smooth(int lx, int lz) {
      return inGrid(lx, lz) ? sm[idx(lx, lz)] : terrain.ground(cx + lx, cz + lz);
    }

    static double dist(double lx, double lz) {
      return Math.sqrt(lx * lx + lz * lz);
    }

    /** Gate-frame coordinates: along-axis depth and signed cross-axis offset. */
    int along(int lx, int lz) {
      // Dot products with the gate and lateral axes; lx and lz below invert them. With the gate to
      // the south (0, 1) the lateral axis is (-1, 0), so cell (-3, 20) has along 20 and across 3,
      // and lx(20, 3) = -3, lz(20, 3) = 20.
      return lx * gx + lz * gz;
    }

    int across(int lx, int lz) {
      return lx * tx + lz * tz;
    }

    int lx(int ax, int c) {
      return gx * ax + tx * c;
    }

    int lz(int ax, int c) {
      return gz * ax + tz * c;
    }

    /** Distance from the centre of the keep ward. */
    double distWard(int lx, int lz) {
      return dist(lx - kx, lz - kz);
    }

    void set(int layer, int lx, int y, int lz, String block) {
      // Adds the centre to turn grid-local coordinates into world coordinates; every block written
      // by the builder and by House passes through here.
      plan.set(layer, cx + lx, y, cz + lz, block);
    }

    String get(int lx, int y, int lz) {
      return plan.get(cx + lx, y, cz + lz);
    }

    boolean built(int lx, int y, int lz) {
      // A position counts as built when getBuilt returns something other than null or air.
      String b = plan.getBuilt(cx + lx, y, cz + lz);
      return b != null && !b.equals("minecraft:air");
    }

    long[] at(int lx, int y, int lz) {
      return SettlementPlan.pos(cx + lx, y, cz + lz);
    }

    String pick(String[] options) {
      // Draws from the shared Random, so every pick shifts the draws seen by later steps.
      return options[rnd.nextInt(options.length)];
    }

    String stairs(String stair, int dx, int dz) {
      // Bottom-half stair block state facing the given axis step; a non-axis vector faces north
      // through dirName.
      return stair + "[facing=" + dirName(dx, dz) + ",half=bottom]";
    }

    /** Flat ground surface block with air above. */
    void surface(int lx, int lz, String ground) {
      // Places the ground block at the current target height and clears two blocks above, so
      // callers that change the height must call setH first, as road() does.
      int y = h(lx, lz);
      set(LAYER_GROUND, lx, y, lz, ground);
      set(LAYER_TERRAIN, lx, y + 1, lz, "minecraft:air");
      set(LAYER_TERRAIN, lx, y + 2, lz, "minecraft:air");
      touched[idx(lx, lz)] = true;
    }

    // --- ring geometry ---

    /** Wall bin index for a ring cell (cell index = angle bin). */
    int ringBin(int lx, int lz) {
      // Scales the angle's fraction of a full turn by bins and rounds; floorMod wraps negative
      // angles. With 226 bins, -π/2 gives round(-56.5) = -56, which wraps to 170.
      double a = StrictMath.atan2(lz, lx);
      return Math.floorMod((int) Math.round(a / (2 * Math.PI) * bins), bins);
    }

    int wallTop(int lx, int lz) {
      // Wall top over the bin under this cell: base height plus 8.
      return hb[ringBin(lx, lz)] + WALL_HEIGHT;
    }

    /** Mean surface over a disc around a line-coordinate centre (smoothed). */
    double average(double ax, double c, double radius) {
      // Mean smoothed height over a disc centred on the rounded (along, across) point; cells map
      // through the current gate frame, so chooseGate sets gx..tz before calling it. A negative
      // radius gives an empty disc and returns 0.
      double sum = 0;
      int n = 0;
      int ir = (int) Math.ceil(radius);
      for (int da = -ir; da <= ir; da++) {
        for (int dc = -ir; dc <= ir; dc++) {
          if (da * da + dc * dc > radius * radius) continue;
          int a = (int) Math.round(ax) + da;
          int cc = (int) Math.round(c) + dc;
          sum += smooth(lx(a, cc), lz(a, cc));
          n++;
        }
      }
      return n == 0 ? 0 : sum / n;
    }

    // --- setup ---

    void chooseGate() {
      // Scores each of the four axis directions: high ground for a disc of radius 0.3 r at 0.55 r
      // behind the centre, low ground near the gate at 0.8 r, and a smooth, dry approach. Example:
      // keep mean 70, gate mean 64 and road penalty 2 give 70 - 64 - 1.2 = 4.8.
      int best = 0;
      double bestScore = -Double.MAX_VALUE;
      // The random starting direction plus the 0.01 margin means near-ties go to whichever
      // direction came first in this random order.
      int start = rnd.nextInt(4);
      for (int k = 0; k < 4; k++) {
        int i = (start + k) % 4;
        gx = DIRS[i][0];
        gz = DIRS[i][1];
        tx = -gz;
        tz = gx;
        double keep = average(-r * 0.55, 0, r * 0.3);
        double gate = average(r * 0.8, 0, 6);
        double road = 0;
        // Reference level is the smoothed ground where the axis meets the wall radius.
        int gd = (int) Math.round(smooth(gx * r, gz * r));
        for (int s = 3; s <= 23; s++) {
          // Road penalty: mean absolute height difference from that level over the 21 cells 3 to
          // 23 blocks beyond the wall, plus 4 for each water column.
          road += Math.abs(natural(gx * (r + s), gz * (r + s)) - gd);
          if (terrain.water(cx + gx * (r + s), cz + gz * (r + s))) road += 4;
        }
        road /= 21;
        double score = keep - gate - road * 0.6;
        if (score > bestScore + 0.01) {
          bestScore = score;
          best = i;
        }
      }
      // The loop left gx..tz on the last direction tried, so the winner is set again before
      // anything else reads them.
      gx = DIRS[best][0];
      gz = DIRS[best][1];
      tx = -gz;
      tz = gx;
      // atan2 of an axis step is 0, ±π/2 or π; ring bins, tower angles and field exclusions are
      // measured from it.
      gateAngle = StrictMath.atan2(gz, gx);
      plan.gateDirX = gx;
      plan.gateDirZ = gz;
    }

    void baseHeights() {
      // Inside radius r + 1.5 the target becomes the rounded smoothed ground and the column is
      // marked for reshaping; beyond it the target stays natural and untouched until a later step
      // sets it.
      for (int lz = -e; lz <= e; lz++) {
        for (int lx = -e; lx <= e; lx++) {
          double d = dist(lx, lz);
          tgt[idx(lx, lz)] = d < r + 1.5 ? (int) Math.round(sm[idx(lx, lz)]) : nat[idx(lx, lz)];
          if (d < r + 1.5) touched[idx(lx, lz)] = true;
        }
      }
      // rk is 0.42 r clamped to 15..26: radius 36 gives round(15.12) = 15, radius 64 gives
      // round(26.88) = 27, clamped to 26.
      rk = Math.max(15, Math.min(26, (int) Math.round(r * 0.42)));
      // the keep ward sits at the back, opposite the gate, against the wall
      ka = -(r - rk + 1);
      // With ka = -(r - rk + 1) the ward circle reaches along -(r + 1), the outer line of the wall
      // ring; radius 36 and rk 15 put the ward centre at along -22.
      kx = lx(ka, 0);
      kz = lz(ka, 0);
      // ward plateau: 60th percentile of the smoothed ground inside the ward
      List<Double> heights = new ArrayList<>();
      for (int lz = kz - rk; lz <= kz + rk; lz++) {
        for (int lx = kx - rk; lx <= kx + rk; lx++) {
          if (distWard(lx, lz) >= rk - 1.5 || dist(lx, lz) >= r - 1.5) continue;
          heights.add(smooth(lx, lz));
        }
      }
      // Percentile pick: 200 heights give index 120 after sorting; cells within 1.5 of the ward
      // edge or of the wall band are left out, and with none left the plan's ground level is used.
      heights.sort(Double::compare);
      wardY = heights.isEmpty()
          ? plan.groundY
          : (int) Math.round(heights.get((int) (heights.size() * 0.6)));
      // innerFront is the first along step past the ward circle (-6 for radius 36 and rk 15);
      // gateInner = r - 3 is the last main-street step before the gate.
      innerFront = ka + rk + 1;
      // the main street runs from the ward front to just inside the gate
      gateInner = r - 3;
    }

    void placeTowers() {
      // two gate towers flank the opening
      towers.add(new Tower(lx(r + 1, 7), lz(r + 1, 7), 5.4, true));
      towers.add(new Tower(lx(r + 1, -7), lz(r + 1, -7), 5.4, true));
      // evenly spaced round towers around the rest of the wall
      double spacing = 33.0;
      // Wall towers are spaced by arc length, leaving 36.7 blocks clear either side of the gate.
      // Radius 36: circumference 226.2, span 152.8, round(4.63) + 1 = 6 towers, 30.6 blocks apart;
      // t / r turns an arc length into an angle from the gate.
      double start = spacing * 0.9 + 7;
      double end = 2 * Math.PI * r - start;
      // At least two, so count - 1 in the spacing formula is never zero.
      int count = Math.max(2, (int) Math.round((end - start) / spacing) + 1);
      for (int k = 0; k < count; k++) {
        double t = start + (end - start) * k / (count - 1);
        double angle = gateAngle + t / r;
        int x = (int) Math.round((r + 1) * StrictMath.cos(angle));
        int z = (int) Math.round((r + 1) * StrictMath.sin(angle));
        towers.add(new Tower(x, z, 4.4, false));
      }
    }

    void ringHeights() {
      // One bin per block of circumference but at least 64, so radius 36 gives 226 bins. Each bin
      // samples the smoothed ground on the wall circle and is then averaged with five neighbours
      // on each side, wrapping around.
      bins = Math.max(64, (int) Math.round(2 * Math.PI * r));
      double[] raw = new double[bins];
      for (int j = 0; j < bins; j++) {
        double a = 2 * Math.PI * j / bins;
        raw[j] = smooth((int) Math.round(r * StrictMath.cos(a)), (int) Math.round(r * StrictMath.sin(a)));
      }
      hb = new int[bins];
      for (int j = 0; j < bins; j++) {
        double sum = 0;
        for (int k = -5; k <= 5; k++) sum += raw[Math.floorMod(j + k, bins)];
        hb[j] = (int) Math.round(sum / 11);
      }
      boolean[] fixed = new boolean[bins];
      // gate level (the bins around the gate are fixed)
      int gbin = ringBin(gx * r, gz * r);
      gateFloor = hb[gbin];
      flattenBins(gbin, 13.4 / r, gateFloor, fixed);
      // towers stand on their own level
      for (Tower t : towers) {
        // Wall towers flatten (radius + 1) / r radians at their own base, 6 bins each side for
        // radius 4.4 at r 36. Gate towers take the gate floor; at r 36 they sit about 7 bins from
        // the gate bin, within the 14 already fixed.
        t.bin = ringBin(t.x, t.z);
        if (!t.gate) {
          t.base = hb[t.bin];
          flattenBins(t.bin, (t.radius + 1) / r, t.base, fixed);
        } else {
          t.base = gateFloor;
        }
      }
      // limit the wall slope to one block per bin, forward and backward
      // (flattened bins keep their level; neighbours are clamped to them)
      for (int pass = 0; pass < 6; pass++) {
        // Each pass clamps every free bin to within 1 of its predecessor going forward, then of
        // its successor going backward; fixed bins stay put, so their neighbours bend toward them.
        // Example: a free bin of 74 after a bin of 70 becomes 71 on the forward sweep.
        for (int j = 0; j < bins; j++) {
          int prev = hb[Math.floorMod(j - 1, bins)];
          if (!fixed[j]) hb[j] = Math.max(prev - 1, Math.min(prev + 1, hb[j]));
        }
        for (int j = bins - 1; j >= 0; j--) {
          int next = hb[(j + 1) % bins];
          if (!fixed[j]) hb[j] = Math.max(next - 1, Math.min(next + 1, hb[j]));
        }
      }
      // Gate towers rise 6 above the wall top, wall towers 5.
      for (Tower t : towers) t.top = t.base + WALL_HEIGHT + (t.gate ? 6 : 5);
      // The plan's gate point lies on the wall circle on the axis, one block above the gate floor.
      plan.gate = at(gx * r, gateFloor + 1, gz * r);
    }

    void flattenBins(int center, double halfAngle, int value, boolean[] fixed) {
      // Converts the half-angle into a bin count rounded up and pins 2 · half + 1 bins around
      // center to value, wrapping through floorMod.
      int half = (int) Math.ceil(halfAngle / (2 * Math.PI) * bins);
      for (int k = -half; k <= half; k++) {
        int j = Math.floorMod(center + k, bins);
        hb[j] = value;
        fixed[j] = true;
      }
    }

    /**
     * Classifies every grid cell for the later placement tests. Within the if-chain the order is
     * moat or outside, wall band, ward, lane, free; the gate strip then overrides any of them, and
     * the tower pass after the loop overrides everything except ward cells.
     */
    void zones() {
      for (int lz = -e; lz <= e; lz++) {
        for (int lx = -e; lx <= e; lx++) {
          double d = dist(lx, lz);
          byte zone;
          if (d >= r + 1.5) {
            // out is the distance beyond the wall radius: a cell 9 blocks out is moat, one 12 out
            // is outside, in the field band.
            double out = d - r;
            zone = out >= MOAT_FROM && out <= MOAT_TO ? MOAT : OUTSIDE;
          } else if (d >= r - 1.5) {
            zone = WALL;
          } else if (distWard(lx, lz) < rk + 0.5) {
            zone = WARD;
          } else if (d >= r - 5 || distWard(lx, lz) < rk + 2.5) {
            zone = LANE;
          } else {
            zone = FREE;
          }
          // Gate strip: 7 cells wide, from 6 inside to 6 outside the wall radius, one short of the
          // moat band.
          if (Math.abs(across(lx, lz)) <= 3 && along(lx, lz) >= r - 6 && along(lx, lz) <= r + 6) {
            zone = GATE;
          }
          occ[idx(lx, lz)] = zone;
        }
      }
      for (Tower t : towers) {
        int ir = (int) Math.ceil(t.radius + 1);
        for (int dz = -ir; dz <= ir; dz++) {
          for (int dx = -ir; dx <= ir; dx++) {
            int lx = t.x + dx;
            int lz = t.z + dz;
            // Tower discs get a one-block margin (radius + 1), which keeps houses and streets off
            // their walls.
            if (t.dist(lx, lz) <= t.radius + 1 && occ(lx, lz) != WARD) mark(lx, lz, TOWER);
          }
        }
      }
    }

    void flattenFeatures() {
      // keep ward plateau
      for (int lz = kz - rk; lz <= kz + rk; lz++) {
        for (int lx = kx - rk; lx <= kx + rk; lx++) {
          // Levels the ward disc (radius rk + 0.5, inside the wall band) to wardY; the gate
          // passage, tower pads and market follow, each overwriting earlier targets where they
          // overlap.
          if (distWard(lx, lz) < rk + 0.5 && dist(lx, lz) < r - 1.5) setH(lx, lz, wardY);
        }
      }
      // gate passage levelled to the gate floor
      for (int a = r - 7; a <= r + 7; a++) for (int c = -3; c <= 3; c++) setH(lx(a, c), lz(a, c), gateFloor);
      // towers stand on their own level
      for (Tower t : towers) {
        int ir = (int) Math.ceil(t.radius + 1);
        for (int dz = -ir; dz <= ir; dz++) {
          for (int dx = -ir; dx <= ir; dx++) {
            int lx = t.x + dx;
            int lz = t.z + dz;
            // Tower pads cover the same discs zones() marked, so each tower's foundation sits on a
            // single level.
            if (t.dist(lx, lz) <= t.radius + 1 && occ(lx, lz) != WARD) setH(lx, lz, t.base);
          }
        }
      }
      // market platform, blended into the ground over three blocks
      marketR = r >= 44 ? 7 : 6;
      // The market centre lies 42% of the way from the ward front to the gate end of the main
      // street: radius 36 gives -6 + 0.42 · 39 = 10.38, so along 10. Its level is the smoothed
      // mean over a disc of radius marketR (6 below radius 44, 7 from there).
      marketA = (int) Math.round(innerFront + 0.42 * (gateInner - innerFront));
      marketY = (int) Math.round(average(marketA, 0, marketR));
      for (int a = marketA - marketR - 3; a <= marketA + marketR + 3; a++) {
        for (int c = -marketR - 3; c <= marketR + 3; c++) {
          int lx = lx(a, c);
          int lz = lz(a, c);
          // Only free cells take part, so the market never cuts into lanes, the ward or the gate
          // strip.
          if (occ(lx, lz) != FREE) continue;
          // A negative edge lies inside the octagonal market; 0 < edge ≤ 3 blends linearly, so
          // edge 1.5 gives half market level, half smoothed ground.
          double edge = marketEdge(a, c);
          if (edge <= 0) {
            setH(lx, lz, marketY);
            mark(lx, lz, MARKET);
          } else if (edge <= 3) {
            double t = edge / 3;
            setH(lx, lz, (int) Math.round(marketY * (1 - t) + smooth(lx, lz) * t));
          }
        }
      }
      // Both ends of the main street are then eased toward the natural slope: one ramp runs inward
      // from the gate passage at gateFloor, the other outward from the ward front at wardY.
      ramp(r - 7, -1, gateFloor);
      ramp(innerFront, 1, wardY);
    }

    double marketEdge(int a, int c) {
      // Signed distance to an octagon: the larger of the square distance and a diagonal cut at
      // 1.45 · marketR. With marketR 6 the cell (6, 2) has square 0 and octagon -0.7, so it is
      // inside; the corner (6, 6) has octagon 3.3 and lies beyond the blend band.
      double da = Math.abs(a - marketA);
      double dc = Math.abs(c);
      double square = Math.max(da, dc) - marketR;
      double octagon = da + dc - marketR * 1.45;
      return Math.max(square, octagon);
    }

    void ramp(int start, int dir, int level) {
      // Steps along the main axis from start, moving y one block per step toward smoothed ground
      // and writing it over nine columns (c -4..4) of free, lane or street cells; step 0 keeps
      // level. It stops after 30 steps, outside innerFront..gateInner, at the market, or once y
      // meets the ground. From the gate at 64 over ground 64, 66, 67, 67 it writes 64, 65, 66, 67,
      // then stops.
      int y = level;
      for (int step = 0; step < 30; step++) {
        int a = start + dir * step;
        if (a < innerFront || a > gateInner) break;
        int ground = (int) Math.round(smooth(lx(a, 0), lz(a, 0)));
        if (occ(lx(a, 0), lz(a, 0)) == MARKET || (ground == y && step > 0)) break;
        y += Integer.signum(ground - y);
        for (int c = -4; c <= 4; c++) {
          if (occ(lx(a, c), lz(a, c)) == FREE || occ(lx(a, c), lz(a, c)) == LANE
              || occ(lx(a, c), lz(a, c)) == STREET) {
            setH(lx(a, c), lz(a, c), step == 0 ? level : y);
          }
        }
      }
    }

    // --- streets & lots ---

    void streets() {
      // main street from the ward front to the gate
      addStreet(0, 0, gx, gz, tx, tz, 2, innerFront, gateInner);
      // cross streets at the market and, where there is room, halfway to either end
      int[] lateral = {
        marketA,
        gateInner - marketA >= 22 ? (marketA + gateInner) / 2 : Integer.MIN_VALUE,
        marketA - innerFront >= 22 ? (marketA + innerFront) / 2 : Integer.MIN_VALUE,
      };
      // Lateral streets run at the market and at the midpoint toward the gate or the ward when
      // that side has at least 22 steps. Radius 36: market 10, gate side 23 gives a street at 21,
      // ward side 16 gives none. Each runs both ways from 3 steps off the axis, 3 wide, up to the
      // first blocked centre cell.
      for (int a : lateral) {
        if (a == Integer.MIN_VALUE) continue;
        for (int side = -1; side <= 1; side += 2) {
          addStreet(lx(a, 0), lz(a, 0), tx * side, tz * side, gx, gz, 1, 3, r);
        }
      }
      // worn tracks along the wall lane and around the ward
      for (int lz = -e; lz <= e; lz++) {
        for (int lx = -e; lx <= e; lx++) {
          if (occ(lx, lz) != LANE) continue;
          double d = dist(lx, lz);
          double dw = distWard(lx, lz);
          boolean walk = d >= r - 4 && d < r - 2.5;
          boolean track = dw >= rk + 1 && dw < rk + 2;
          if ((walk || track) && rnd.nextInt(5) != 0) {
            surface(lx, lz, rnd.nextInt(5) == 0 ? "minecraft:coarse_dirt" : p.path);
          }
        }
      }
    }

    /** Paved run from (ox, oz) stepping along (ux, uz) with half-width hw on (vx, vz). */
    void addStreet(int ox, int oz, int ux, int uz, int vx, int vz, int hw, int from, int to) {
      // Walks centre cells from step from to to and stops at the first wall, ward, tower, outside
      // or moat cell; end keeps the last centre reached (from if the first step is blocked). Side
      // cells are surfaced only on free, street, lane or gate ground, and only free or lane become
      // STREET, so gate cells stay GATE.
      int end = from;
      for (int s = from; s <= to; s++) {
        int mx = ox + ux * s;
        int mz = oz + uz * s;
        byte o = occ(mx, mz);
        if (o == WALL || o == WARD || o == TOWER
            || o == OUTSIDE || o == MOAT) break;
        end = s;
        for (int c = -hw; c <= hw; c++) {
          int lx = mx + vx * c;
          int lz = mz + vz * c;
          byte z = occ(lx, lz);
          if (z != FREE && z != STREET && z != LANE && z != GATE) continue;
          // Verge: on streets of half-width 2 or more the outermost column gets path in one cell
          // of three.
          boolean verge = Math.abs(c) == hw && hw >= 2;
          surface(lx, lz, verge && rnd.nextInt(3) == 0 ? p.path : pick(p.street));
          if (z == FREE || z == LANE) mark(lx, lz, STREET);
        }
      }
      streets.add(new int[] {ox, oz, ux, uz, vx, vz, hw, from, end});
    }

    void marketPlace() {
      for (int a = marketA - marketR; a <= marketA + marketR; a++) {
        for (int c = -marketR; c <= marketR; c++) {
          int lx = lx(a, c);
          int lz = lz(a, c);
          // Paves only cells zoned MARKET, so the octagon outline carries over.
          if (occ(lx, lz) == MARKET) surface(lx, lz, pick(p.street));
        }
      }
      int y = marketY;
      // well in the middle: stone kerb, water basin and a slate canopy on corner posts
      for (int da = -2; da <= 2; da++) {
        // 5 by 5 well at the market centre: the outer ring is a stone kerb from y - 2 up to a slab
        // or block at y + 1, the inner 3 by 3 holds water from y - 2 to y over a floor at y - 3,
        // and corner fence posts carry a slate canopy.
        for (int dc = -2; dc <= 2; dc++) {
          int lx = lx(marketA + da, dc);
          int lz = lz(marketA + da, dc);
          boolean rim = Math.abs(da) == 2 || Math.abs(dc) == 2;
          boolean corner = Math.abs(da) == 2 && Math.abs(dc) == 2;
          mark(lx, lz, DECOR);
          set(LAYER_BUILD, lx, y - 3, lz, p.stoneClean);
          if (rim) {
            set(LAYER_BUILD, lx, y - 2, lz, p.stoneClean);
            set(LAYER_BUILD, lx, y - 1, lz, p.stoneClean);
            set(LAYER_BUILD, lx, y, lz, pick(p.stoneLow));
            set(LAYER_BUILD, lx, y + 1, lz, corner ? p.stoneClean : p.stoneSlab + "[type=bottom]");
            if (corner) {
              // posts at the corners carry the canopy
              set(LAYER_BUILD, lx, y + 2, lz, "minecraft:spruce_fence");
              set(LAYER_BUILD, lx, y + 3, lz, "minecraft:spruce_fence");
            }
          } else {
            // water basin
            set(LAYER_BUILD, lx, y - 2, lz, "minecraft:water");
            set(LAYER_BUILD, lx, y - 1, lz, "minecraft:water");
            set(LAYER_BUILD, lx, y, lz, "minecraft:water");
            set(LAYER_BUILD, lx, y + 1, lz, "minecraft:air");
          }
          if (rim) {
            // Canopy: kerb cells get stairs at y + 4 and the inner ring at y + 5, each facing the
            // axis step toward the well centre; gx · da + tx · dc is the cell's world x offset.
            // The centre takes a slab at y + 6 with a lantern hanging below it.
            int[] inward = cardinal(-(gx * da + tx * dc), -(gz * da + tz * dc));
            set(LAYER_BUILD, lx, y + 4, lz, stairs(p.slateStairs, inward[0], inward[1]));
          } else if (da == 0 && dc == 0) {
            // canopy peak with a hanging lantern below
            set(LAYER_BUILD, lx, y + 6, lz, p.slateSlab + "[type=bottom]");
            set(LAYER_CONTENT, lx, y + 5, lz, p.lantern + "[hanging=true]");
          } else {
            int[] inward = cardinal(-(gx * da + tx * dc), -(gz * da + tz * dc));
            set(LAYER_BUILD, lx, y + 5, lz, stairs(p.slateStairs, inward[0], inward[1]));
          }
        }
      }
      // community bell on a stone block
      int bx = lx(marketA - 4, 0);
      int bz = lz(marketA - 4, 0);
      set(LAYER_BUILD, bx, y + 1, bz, p.stoneClean);
      set(LAYER_CONTENT, bx, y + 2, bz, "minecraft:bell[attachment=floor,facing=" + dirName(tx, tz) + "]");
      mark(bx, bz, DECOR);
      plan.bell = at(bx, y + 2, bz);
      // banners either side of the bell
      for (int side = -1; side <= 1; side += 2) {
        int bxx = lx(marketA - 4, side);
        int bzz = lz(marketA - 4, side);
        // A banner goes either side of the bell only where that cell is still market ground.
        if (occ(bxx, bzz) != MARKET) continue;
        set(LAYER_CONTENT, bxx, y + 1, bzz, p.standingBanner + "[rotation=" + bannerRotation(gx, gz) + "]");
        mark(bxx, bzz, DECOR);
      }
      // stalls on both sides of the market
      for (int side = -1; side <= 1; side += 2) {
        // Four stalls: 3 steps before and after the centre, 2 inside the market radius on each
        // side.
        for (int da = -3; da <= 3; da += 6) {
          stall(marketA + da, side * (marketR - 2), side);
        }
      }
    }

    /**
     * Checks the 3 by 2 footprint (along a0 - 1..a0 + 1, across c0 and one step outward) and
     * returns without building if any cell is not MARKET; the awning colour is drawn first, so
     * that draw happens either way. With marketR 7 and side 1, c0 = 5, and the corner cell (da 4,
     * c 6) has square -1 and octagon -0.15, so it is market.
     */
    void stall(int a0, int c0, int side) {
      String awning = pick(p.awnings);
      // corner posts, a ware on the front row and a striped canopy
      String ware = "minecraft:white_wool";
      String[] wares = {
        "minecraft:barrel[facing=up]", "minecraft:hay_block[axis=y]",
        "minecraft:pumpkin", "minecraft:melon", "minecraft:composter",
        "minecraft:crafting_table",
      };
      for (int da = -1; da <= 1; da++) {
        for (int dc = 0; dc <= 1; dc++) {
          int a = a0 + da;
          int c = c0 + side * dc;
          int lx = lx(a, c);
          int lz = lz(a, c);
          if (occ(lx, lz) != MARKET) return;
        }
      }
      for (int da = -1; da <= 1; da++) {
        for (int dc = 0; dc <= 1; dc++) {
          int a = a0 + da;
          int c = c0 + side * dc;
          int lx = lx(a, c);
          int lz = lz(a, c);
          mark(lx, lz, DECOR);
          boolean post = Math.abs(da) == 1;
          // Posts on the two end columns, a random ware on the middle front cell, and the middle
          // back cell left open.
          if (post) {
            set(LAYER_BUILD, lx, marketY + 1, lz, "minecraft:spruce_fence");
            set(LAYER_BUILD, lx, marketY + 2, lz, "minecraft:spruce_fence");
          } else if (dc == 0) {
            String w = pick(wares);
            set(LAYER_BUILD, lx, marketY + 1, lz, w);
            // Barrel wares are registered with the plan as containers.
            if (w.startsWith("minecraft:barrel")) plan.container(cx + lx, marketY + 1, cz + lz, 1);
          }
          // striped canopy
          set(LAYER_BUILD, lx, marketY + 3, lz, (da + 1) % 2 == 0 ? awning : ware);
        }
      }
      stalls++;
      // The stall's plan position is the open middle cell on the outer row, at standing height.
      plan.stalls.add(SettlementPlan.pos(cx + lx(a0, c0 + side), marketY + 1, cz + lz(a0, c0 + side)));
    }

    // --- houses ---

    void houses() {
      // a row on each side of every street
      for (int[] s : streets) {
        // Every street gets a row on each side, in the order the streets were added.
        for (int side = -1; side <= 1; side += 2) housesAlong(s, side);
      }
      // market edges
      int[][] edges = {
        {gx, gz, tx, tz},
        {-gx, -gz, tx, tz},
        {tx, tz, gx, gz},
        {-tx, -tz, gx, gz},
      };
      // Each entry is an outward direction and a run direction; a run with half-width 0 starts
      // marketR - 1 from the centre, so housesAlong puts the fronts 2 further out, at marketR + 1,
      // along -marketR..marketR.
      for (int[] ed : edges) {
        int ox = lx(marketA, 0) + ed[0] * (marketR - 1);
        int oz = lz(marketA, 0) + ed[1] * (marketR - 1);
        housesAlong(new int[] {ox, oz, ed[2], ed[3], ed[0], ed[1], 0, -marketR, marketR}, 1);
      }
      // houses scattered in a ring inside the wall
      for (int k = 0; k < 400; k++) {
        double angle = rnd.nextDouble() * Math.PI * 2;
        int w = 5 + 2 * rnd.nextInt(2);
        int d = 5 + rnd.nextInt(3);
        double margin = 6 + d / 2.0 + rnd.nextInt(2);
        double dist = r - margin;
        double px = StrictMath.cos(angle) * dist;
        double pz = StrictMath.sin(angle) * dist;
        int[] front = cardinal(px, pz);
        tryCentered(px, pz, front[0], front[1], w, d);
      }
      infillHouses();
    }

    /**
     * Fills remaining free ground with houses that face a nearby street, lane,
     * market or path, and lays a path from the door to it.
     */
    void infillHouses() {
      // Samples 1500 random cells in the square -r..r - 1; each must be free and at least 7 blocks
      // inside the wall radius. Directions are tried from a random start, and each scan looks up
      // to 12 cells for street, lane, market or path, giving up at the first other non-free cell.
      for (int attempt = 0; attempt < 1500; attempt++) {
        int x = rnd.nextInt(2 * r) - r;
        int z = rnd.nextInt(2 * r) - r;
        if (occ(x, z) != FREE || dist(x, z) > r - 7) continue;
        int w = rnd.nextBoolean() ? 7 : 5;
        int d = 5 + rnd.nextInt(3);
        int start = rnd.nextInt(4);
        for (int k = 0; k < 4; k++) {
          int[] f = DIRS[(start + k) % 4];
          int length = -1;
          for (int s = 1; s <= 12; s++) {
            byte o = occ(x + f[0] * s, z + f[1] * s);
            if (o == STREET || o == LANE || o == MARKET || o == PATH) {
              length = s;
              break;
            }
            if (o != FREE) break;
          }
          if (length < 0) continue;
          int xX = -f[1];
          int xZ = f[0];
          int zX = -f[0];
          int zZ = -f[1];
          // The origin is one step behind the sampled cell and w/2 columns to its side, which puts
          // the door cell (lx w/2, lz -1) exactly on the sampled cell; the path then runs from
          // there up to the cell before the target.
          int ox = x + zX - (w / 2) * xX;
          int oz = z + zZ - (w / 2) * xZ;
          if (tryHouse(ox, oz, f[0], f[1], w, d)) {
            for (int s = 0; s < length; s++) {
              int px = x + f[0] * s;
              int pz = z + f[1] * s;
              if (occ(px, pz) == FREE || occ(px, pz) == PATH) {
                surface(px, pz, p.path);
                mark(px, pz, PATH);
              }
            }
            break;
          }
        }
      }
    }

    /**
     * Fills one side of a street: fronts face the street (against the side vector) at hw + 2 from
     * the centre line, so the door cell at lz -1 sits just past the paving.
     */
    void housesAlong(int[] s, int side) {
      int ox = s[0];
      int oz = s[1];
      int ux = s[2];
      int uz = s[3];
      int vx = s[4] * side;
      int vz = s[5] * side;
      int hw = s[6];
      int from = s[7];
      int to = s[8];
      for (int a = from; a <= to; ) {
        // Width 9 with chance 1/4, else 7 or 5; depth 5..8. A miss retries narrower (w - 2, at
        // least 5) and then at 5 by 5.
        int w = rnd.nextInt(4) == 0 ? 9 : rnd.nextBoolean() ? 7 : 5;
        int d = 5 + rnd.nextInt(4);
        int placed = 0;
        for (int tries = 0; tries < 3 && placed == 0; tries++) {
          int ww = tries == 0 ? w : tries == 1 ? Math.max(5, w - 2) : 5;
          int dd = tries == 2 ? 5 : d;
          // houses stand one block off the run; front faces the street
          int fx = -vx;
          int fz = -vz;
          int xx = -fz;
          int xz = fx;
          int frontRow = hw + 2;
          int baseX = ox + ux * a + vx * frontRow;
          int baseZ = oz + uz * a + vz * frontRow;
          // pick the origin corner so the house extends forward along the street
          int originX;
          int originZ;
          // The house x axis is (-fz, fx); when it matches the street direction the origin is the
          // base cell, otherwise it points backward and the origin moves ww - 1 ahead, so either
          // way the house covers steps a..a + ww - 1.
          if (xx == ux && xz == uz) {
            originX = baseX;
            originZ = baseZ;
          } else {
            originX = baseX + ux * (ww - 1);
            originZ = baseZ + uz * (ww - 1);
          }
          if (tryHouse(originX, originZ, fx, fz, ww, dd)) placed = ww;
        }
        // After a house the next lot starts one or two blocks past its far end; after a miss the
        // scan moves one step.
        a += placed > 0 ? placed + 1 + rnd.nextInt(2) : 1;
      }
    }

    /** Places a w x d house centred on the given map position. */
    boolean tryCentered(double px, double pz, int fx, int fz, int w, int d) {
      // Steps back half the width along the house x axis and half the depth toward the front, then
      // rounds: a 5 by 7 house facing north (0, -1) centred at (10.4, 3.0) gets origin (8, 0) and
      // spans z 0..6.
      int xx = -fz;
      int xz = fx;
      int zX = -fx;
      int zZ = -fz;
      int ox = (int) Math.round(px - ((w - 1) / 2.0) * xx - ((d - 1) / 2.0) * zX);
      int oz = (int) Math.round(pz - ((w - 1) / 2.0) * xz - ((d - 1) / 2.0) * zZ);
      return tryHouse(ox, oz, fx, fz, w, d);
    }

    /**
     * The footprint plus a one-block margin at both sides and the back (lx -1..w, lz 0..d) must be
     * free and within r - 5.5; the door cell in front must be free, street, lane, market or path.
     */
    boolean tryHouse(int ox, int oz, int fx, int fz, int w, int d) {
      House h = new House(this, ox, oz, fx, fz, w, d);
      for (int lx = -1; lx <= w; lx++) {
        for (int lz = 0; lz <= d; lz++) {
          int x = h.wx(lx, lz);
          int z = h.wz(lx, lz);
          if (occ(x, z) != FREE) return false;
          if (dist(x, z) > r - 5.5) return false;
        }
      }
      int doorx = h.wx((w / 2), -1);
      int doorz = h.wz((w / 2), -1);
      byte front = occ(doorx, doorz);
      if (front != FREE && front != STREET && front != LANE
          && front != MARKET && front != PATH) return false;
      // The floor level is the target height at the door cell, and smoothed ground under the house
      // may lie at most 2 above or 3 below it: with a door at 64 a footprint spanning 62..66
      // passes, one spanning 60..64 fails.
      int base = h(doorx, doorz);
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      for (int lx = 0; lx < w; lx++) {
        for (int lz = 0; lz < d; lz++) {
          int g = (int) Math.round(smooth(h.wx(lx, lz), h.wz(lx, lz)));
          min = Math.min(min, g);
          max = Math.max(max, g);
        }
      }
      if (max > base + 2 || min < base - 3) return false;
      // foundationFrom ends one below the lowest natural height over the claimed area, so the
      // cobblestone reaches under any dip; every claimed cell gets the floor level as its target.
      int foundationFrom = min;
      for (int lx = -1; lx <= w; lx++) {
        for (int lz = 0; lz <= d; lz++) {
          int x = h.wx(lx, lz);
          int z = h.wz(lx, lz);
          foundationFrom = Math.min(foundationFrom, natural(x, z));
          mark(x, z, HOUSE);
          setH(x, z, base);
        }
      }
      // A free door cell becomes PATH, which infill houses can aim at and lamp posts keep away
      // from.
      if (front == FREE) mark(doorx, doorz, PATH);
      if (front != STREET && front != MARKET) surface(doorx, doorz, p.path);
      h.base = base;
      h.foundationFrom = foundationFrom - 1;
      // chooseStyle runs before build because build reads the style and role fields.
      h.chooseStyle();
      h.build();
      houses++;
      return true;
    }

    // --- fields ---

    /** Small farm plots inside the wall. */
    void gardens() {
      // 2 + r / 20 plots (3 at radius 36, 5 at 64), 8 to r - 6 blocks from the centre, 7 by 5 or 5
      // by 7, claimed only on free ground within r - 5.5.
      int wanted = 2 + r / 20;
      int placed = 0;
      for (int attempt = 0; attempt < 500 && placed < wanted; attempt++) {
        double angle = rnd.nextDouble() * Math.PI * 2;
        double dist = 8 + rnd.nextDouble() * (r - 14);
        int ax = (int) Math.round(StrictMath.cos(angle) * dist);
        int az = (int) Math.round(StrictMath.sin(angle) * dist);
        boolean horizontal = rnd.nextBoolean();
        int w = horizontal ? 7 : 5;
        int d = horizontal ? 5 : 7;
        if (!plot(ax - w / 2, az - d / 2, w, d, FREE, r - 5.5)) continue;
        farm(ax - w / 2, az - d / 2, w, d, horizontal);
        placed++;
      }
    }

    void fields() {
      int count = 0;
      double gate = gateAngle;
      // Aims for 6 + r / 5 fields (13 at radius 36) within 1500 tries; angles within 16 degrees of
      // the gate direction are skipped to keep the approach clear.
      for (int attempt = 0; attempt < 1500 && count < 6 + r / 5; attempt++) {
        double angle = rnd.nextDouble() * Math.PI * 2;
        // keep the approach to the gate clear
        double diff = Math.abs(Math.IEEEremainder(angle - gate, 2 * Math.PI));
        if (diff < Math.toRadians(16)) continue;
        // Fields on the east and west sides run long in x and those on the north and south long in
        // z, so the long side points outward; the 9-block long side drops to 7 after 400 tries.
        boolean horizontal = Math.abs(StrictMath.cos(angle)) >= Math.abs(StrictMath.sin(angle));
        int longSide = attempt < 400 ? 9 : 7;
        int shortSide = 7;
        int w = horizontal ? longSide : shortSide;
        int d = horizontal ? shortSide : longSide;
        // The near edge lies just past the moat (about r + 12) plus up to 2 blocks; ax and az are
        // then the plot's corner.
        double dist = r + MOAT_TO + 1 + (horizontal ? w : d) / 2.0 + rnd.nextDouble() * 2;
        int ax = (int) Math.round(StrictMath.cos(angle) * dist) - w / 2;
        int az = (int) Math.round(StrictMath.sin(angle) * dist) - d / 2;
        if (!plot(ax, az, w, d, OUTSIDE, r + FIELDS_TO)) continue;
        farm(ax, az, w, d, horizontal);
        count++;
      }
    }

    /**
     * Claims and levels a plot with a one-block margin if all of it lies in the
     * given zone, on dry land, within maxDist and with at most three blocks of relief.
     */
    boolean plot(int x0, int z0, int w, int d, byte zone, double maxDist) {
      // Tests target heights, not natural ones. A 7 by 5 plot checks 9 by 7 = 63 cells with its
      // margin; heights 63..66 pass (spread 3), and the level becomes their rounded mean.
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      double sum = 0;
      for (int lx = x0 - 1; lx <= x0 + w; lx++) {
        for (int lz = z0 - 1; lz <= z0 + d; lz++) {
          if (occ(lx, lz) != zone) return false;
          if (dist(lx, lz) > maxDist) return false;
          if (terrain.water(cx + lx, cz + lz)) return false;
          int g = h(lx, lz);
          min = Math.min(min, g);
          max = Math.max(max, g);
          sum += g;
        }
      }
      if (max - min > 3) return false;
      int base = (int) Math.round(sum / ((w + 2) * (d + 2)));
      for (int lx = x0 - 1; lx <= x0 + w; lx++) {
        for (int lz = z0 - 1; lz <= z0 + d; lz++) {
          mark(lx, lz, FARM);
          setH(lx, lz, base);
        }
      }
      return true;
    }

    void farm(int x0, int z0, int w, int d, boolean alongX) {
      // plot() gave every cell the same target, so the corner's height is the plot level.
      int base = h(x0, z0);
      String crop = pick(p.crops);
      // Beetroots top out at age 3, the other crops at 7.
      int maxAge = crop.endsWith("beetroots") ? 3 : 7;
      for (int lx = x0; lx < x0 + w; lx++) {
        for (int lz = z0; lz < z0 + d; lz++) {
          // clear two blocks above the plot
          set(LAYER_TERRAIN, lx, base + 1, lz, "minecraft:air");
          set(LAYER_TERRAIN, lx, base + 2, lz, "minecraft:air");
          boolean border = lx == x0 || lz == z0 || lx == x0 + w - 1 || lz == z0 + d - 1;
          if (border) {
            // log border, laid along the edge it belongs to
            boolean xEdge = lz == z0 || lz == z0 + d - 1;
            set(LAYER_GROUND, lx, base, lz, p.log + "[axis=" + (xEdge ? "x" : "z") + "]");
          } else {
            // The water channel is the middle row along x when alongX, otherwise the middle column
            // along z; with the shapes chosen by gardens and fields it runs the long way.
            boolean channel = alongX ? lz == z0 + d / 2 : lx == x0 + w / 2;
            if (channel) {
              // water channel down the middle
              set(LAYER_GROUND, lx, base, lz, "minecraft:water");
              set(LAYER_GROUND, lx, base - 1, lz, p.fill);
            } else {
              set(LAYER_GROUND, lx, base, lz, "minecraft:farmland[moisture=7]");
              // Age is 2 + nextInt(maxAge), clamped: for maxAge 7 that gives 2..7 with 7 twice as
              // likely; for beetroots 2, 3 or 3.
              int age = Math.min(maxAge, 2 + rnd.nextInt(maxAge));
              set(LAYER_CONTENT, lx, base + 1, lz, crop + "[age=" + age + "]");
            }
          }
        }
      }
      // composter beside the field
      int cx0 = alongX ? x0 + w / 2 : x0 - 1;
      int cz0 = alongX ? z0 - 1 : z0 + d / 2;
      set(LAYER_BUILD, cx0, base + 1, cz0, "minecraft:composter");
      plan.workstations.add(at(cx0, base + 1, cz0));
      // hay bale beside it
      int hx = alongX ? x0 + 1 : x0 - 1;
      int hz = alongX ? z0 - 1 : z0 + 1;
      set(LAYER_BUILD, hx, base + 1, hz, "minecraft:hay_block[axis=y]");
    }

    // --- road & wall ---

    void road() {
      // road from the gate out into the country, following the ground
      int y = gateFloor;
      // From r + 7, where the moat band begins, to outerRadius + 3, the level starts at the gate
      // floor and moves one block per step toward natural ground, giving a 3-wide ramp across the
      // moat band that leaves field cells alone. Radius 36 covers steps 43..63.
      for (int a = r + 7; a <= outerRadius(r) + 3; a++) {
        int ground = natural(lx(a, 0), lz(a, 0));
        y += Integer.signum(ground - y);
        for (int c = -1; c <= 1; c++) {
          if (occ(lx(a, c), lz(a, c)) == FARM) continue;
          setH(lx(a, c), lz(a, c), y);
          surface(lx(a, c), lz(a, c), rnd.nextInt(6) == 0 ? "minecraft:coarse_dirt" : p.path);
          mark(lx(a, c), lz(a, c), ROAD);
        }
      }
      // paving through the gate
      for (int a = r - 7; a <= r + 6; a++) {
        // Paving through the gate covers along r - 7 to r + 6, 3 wide, on the levelled gate floor,
        // meeting the road where it starts.
        for (int c = -1; c <= 1; c++) {
          surface(lx(a, c), lz(a, c), pick(p.street));
        }
      }
    }

    boolean inTower(int lx, int lz) {
      // Uses the bare tower radius, without the margin that zones() adds.
      for (Tower t : towers) if (t.dist(lx, lz) <= t.radius) return true;
      return false;
    }

    boolean inGatehouse(int lx, int lz) {
      // The gatehouse box: 5 wide, along r - 2 to r + 4.
      int a = along(lx, lz);
      int c = across(lx, lz);
      return Math.abs(c) <= 2 && a >= r - 2 && a <= r + 4;
    }

    void wall() {
      // Builds every wall-band cell (r - 1.5 to r + 1.5) not covered by a tower or the gatehouse,
      // from two below the lower of natural and target ground up to the bin's wall top, then
      // clears three blocks above; cells inside r + 0.5 form the wall walk.
      List<int[]> walk = new ArrayList<>();
      for (int lz = -r - 2; lz <= r + 2; lz++) {
        for (int lx = -r - 2; lx <= r + 2; lx++) {
          double d = dist(lx, lz);
          if (d < r - 1.5 || d >= r + 1.5 || inTower(lx, lz) || inGatehouse(lx, lz)) {
            continue;
          }
          int top = wallTop(lx, lz);
          int bottom = Math.min(natural(lx, lz), h(lx, lz)) - 2;
          int surf = hb[ringBin(lx, lz)];
          // Courses up to one above the bin's base height use rough stone, the top course clean
          // stone, and the rest ordinary stone.
          for (int y = bottom; y <= top; y++) {
            // rough lower courses, clean coping
            String block = y <= surf + 1 ? pick(p.stoneLow)
                : y == top ? p.stoneClean
                : pick(p.stone);
            set(LAYER_BUILD, lx, y, lz, block);
          }
          for (int y = top + 1; y <= top + 3; y++) set(LAYER_BUILD, lx, y, lz, "minecraft:air");
          if (d < r + 0.5) walk.add(new int[] {lx, lz});
        }
      }
      // crenellation: every third outer cell left open; a lantern every 42 cells
      List<int[]> outer = ring(r + 1);
      // Merlons on the outer circle r + 1: indexes 0 and 1 of every three get one and index 2
      // stays open; every 42nd cell, always a merlon since 42 is a multiple of 3, also carries a
      // lantern.
      for (int i = 0; i < outer.size(); i++) {
        int lx = outer.get(i)[0];
        int lz = outer.get(i)[1];
        if (inTower(lx, lz) || inGatehouse(lx, lz) || dist(lx, lz) < r - 1.5) continue;
        int top = wallTop(lx, lz);
        if (i % 3 != 2) {
          set(LAYER_BUILD, lx, top + 1, lz, pick(p.stone));
          if (i % 42 == 0) set(LAYER_CONTENT, lx, top + 2, lz, p.lantern + "[hanging=false]");
        }
      }
      // a stair where the wall walk steps up one block to a neighbour
      for (int[] cell : walk) {
        // Where the walk climbs a block, a walk cell with nothing built just above its top gets a
        // stair facing the first walk-band neighbour whose top is exactly one higher.
        int top = wallTop(cell[0], cell[1]);
        if (built(cell[0], top + 1, cell[1])) continue;
        for (int[] dir : DIRS) {
          int nx = cell[0] + dir[0];
          int nz = cell[1] + dir[1];
          double nd = dist(nx, nz);
          if (nd < r - 1.5 || nd >= r + 0.5 || inTower(nx, nz) || inGatehouse(nx, nz)) continue;
          if (wallTop(nx, nz) != top + 1) continue;
          set(LAYER_BUILD, cell[0], top + 1, cell[1], stairs(p.stoneStairs, dir[0], dir[1]));
          break;
        }
      }
      // Every fifth walk cell, in the row order of the loop above, goes to the plan as a walkway
      // point one above the wall top.
      for (int i = 0; i < walk.size(); i += 5) {
        int[] c = walk.get(i);
        plan.walkway.add(at(c[0], wallTop(c[0], c[1]) + 1, c[1]));
      }
      wallStairs();
    }

    /**
     * Straight stairs from the wall lane up onto the wall walk, aimed at four spots
     * either side of the gate; each spot is nudged until a stair fits.
     */
    void wallStairs() {
      // Lane cells on the ring r - 2 in angular order; flights are aimed at 60 and 125 degrees
      // either side of the gate.
      List<int[]> lane = ring(r - 2);
      int n = lane.size();
      double[] want = {
        gateAngle + Math.toRadians(60),
        gateAngle - Math.toRadians(60),
        gateAngle + Math.toRadians(125),
        gateAngle - Math.toRadians(125),
      };
      for (double angle : want) {
        for (int shift = 0; shift < 40; shift++) {
          // The shift sequence 0, 0, +2, -2, +4, -4 ... up to ±38 degrees tries alternately on
          // each side of the wanted angle until a flight fits.
          double a = angle + Math.toRadians((shift % 2 == 0 ? 1 : -1) * (shift / 2) * 2.0);
          int start = nearestIndex(lane, a);
          // Ring indexes grow with the atan2 angle, so the sign of sin(a - gateAngle) makes the
          // flight climb away from the gate.
          int dir = Math.sin(a - gateAngle) > 0 ? 1 : -1; // climb away from the gate
          if (tryWallStairs(lane, start, dir, n)) break;
        }
      }
    }

    int nearestIndex(List<int[]> cells, double angle) {
      // Linear scan for the cell whose angle differs least, with IEEEremainder wrapping the
      // difference into -π..π.
      int best = 0;
      double bestDiff = Double.MAX_VALUE;
      for (int i = 0; i < cells.size(); i++) {
        double b = StrictMath.atan2(cells.get(i)[1], cells.get(i)[0]);
        double diff = Math.abs(Math.IEEEremainder(b - angle, 2 * Math.PI));
        if (diff < bestDiff) {
          bestDiff = diff;
          best = i;
        }
      }
      return best;
    }

    boolean tryWallStairs(List<int[]> lane, int start, int dir, int n) {
      // A flight needs one cell per block of rise, wall top minus ground at the first cell,
      // between 3 and 14; all its cells must be lane and the last must share the first one's wall
      // top. Top 72 over ground 64 gives 8 stairs at 65..72, the last level with the wall's top
      // course.
      int[] first = lane.get(start);
      int top = wallTop(first[0], first[1]);
      int steps = top - h(first[0], first[1]);
      if (steps < 3 || steps > 14) return false;
      List<int[]> cells = new ArrayList<>();
      for (int k = 0; k < steps; k++) {
        int[] c = lane.get(Math.floorMod(start + dir * k, n));
        byte o = occ(c[0], c[1]);
        if (o != LANE) return false;
        cells.add(c);
      }
      int[] last = cells.get(cells.size() - 1);
      if (wallTop(last[0], last[1]) != top) return false;
      for (int k = 0; k < steps; k++) {
        int[] c = cells.get(k);
        int[] nxt = k + 1 < steps ? cells.get(k + 1) : null;
        int y = top - steps + 1 + k;
        int ground = h(c[0], c[1]);
        for (int yy = ground + 1; yy < y; yy++) {
          set(LAYER_BUILD, c[0], yy, c[1], pick(p.stone));
        }
        // Each stair faces the next cell; the last faces the axis step outward from the centre,
        // toward the wall.
        int[] up = nxt != null ? new int[] {nxt[0] - c[0], nxt[1] - c[1]} : cardinal(c[0], c[1]);
        set(LAYER_BUILD, c[0], y, c[1], stairs(p.stoneStairs, up[0], up[1]));
        for (int yy = y + 1; yy <= y + 3; yy++) {
          set(LAYER_BUILD, c[0], yy, c[1], "minecraft:air");
        }
        // Claimed as DECOR, so a later flight overlapping these cells fails its lane test.
        mark(c[0], c[1], DECOR);
      }
      return true;
    }

    /** Cells on a circle of the given radius, deduplicated and in angular order. */
    List<int[]> ring(double radius) {
      return ringAround(0, 0, radius);
    }

    List<int[]> ringAround(int ox, int oz, double radius) {
      List<int[]> cells = new ArrayList<>();
      Set<Long> seen = new HashSet<>();
      // Samples 8 points per block of circumference, rounds each, and keeps first occurrences in
      // order of increasing angle from +x. When rounding jumps diagonally, the corner cell (x,
      // previous z) is added first so the ring stays edge-connected.
      int steps = (int) Math.ceil(2 * Math.PI * radius * 8);
      int px = Integer.MIN_VALUE;
      int pz = Integer.MIN_VALUE;
      for (int i = 0; i <= steps; i++) {
        double a = 2 * Math.PI * i / steps;
        int x = ox + (int) Math.round(radius * StrictMath.cos(a));
        int z = oz + (int) Math.round(radius * StrictMath.sin(a));
        // diagonal step: add the corner cell so the ring stays edge-connected
        if (px != Integer.MIN_VALUE && x != px && z != pz) add(cells, seen, x, pz);
        add(cells, seen, x, z);
        px = x;
        pz = z;
      }
      return cells;
    }

    void add(List<int[]> cells, Set<Long> seen, int x, int z) {
      // Packs x into the high 32 bits and z, masked to unsigned, into the low bits, so a negative
      // z cannot sign-extend over x.
      if (seen.add(((long) x << 32) | (z & 0xffffffffL))) cells.add(new int[] {x, z});
    }

    // --- towers ---

    void roundTower(Tower t) {
      // Hollow round tower: shell outside the inner radius (4 for gate towers, 3 otherwise), open
      // from a clean floor at base to a plank floor at hall = base + 8, level with the wall top on
      // the bins flattened around the tower, then open again up to top.
      double outer = t.radius;
      double inner = t.gate ? 4.0 : 3.0;
      int base = t.base;
      int hall = base + WALL_HEIGHT;
      int top = t.top;
      int ir = (int) Math.ceil(outer);
      int[] in = cardinal(-t.x, -t.z);
      for (int dz = -ir; dz <= ir; dz++) {
        for (int dx = -ir; dx <= ir; dx++) {
          double d = Math.sqrt(dx * dx + dz * dz);
          if (d > outer) continue;
          int lx = t.x + dx;
          int lz = t.z + dz;
          boolean shell = d > inner;
          int bottom = Math.min(natural(lx, lz), h(lx, lz)) - 2;
          // Foundation fills from two below the lower of natural and target ground up to base.
          for (int y = bottom; y < base; y++) set(LAYER_BUILD, lx, y, lz, pick(p.stoneLow));
          if (shell) {
            for (int y = base; y <= top; y++) {
              set(LAYER_BUILD, lx, y, lz, y <= base + 1 ? pick(p.stoneLow) : pick(p.stone));
            }
          } else {
            set(LAYER_BUILD, lx, base, lz, p.stoneClean);
            for (int y = base + 1; y < hall; y++) set(LAYER_BUILD, lx, y, lz, "minecraft:air");
            set(LAYER_BUILD, lx, hall, lz, p.towerPlanks);
            for (int y = hall + 1; y < top; y++) set(LAYER_BUILD, lx, y, lz, "minecraft:air");
            set(LAYER_BUILD, lx, top, lz, t.gate ? p.towerPlanks : p.stoneClean);
          }
        }
      }
      // door at the foot facing inward, ladder on the opposite wall
      int[] doorDir = t.gate ? new int[] {-gx, -gz} : in;
      // Gate towers open toward the inside along the gate axis, the others toward the axis step
      // pointing at the centre; the doorway is two blocks high through the shell.
      carveRay(t, doorDir[0], doorDir[1], base + 1, base + 2, inner);
      // The ladder stands floor(inner) blocks from the centre opposite the door, against the far
      // wall; it ends at the hall floor in gate towers and at top in the others.
      int ladderX = t.x - doorDir[0] * (int) Math.floor(inner);
      int ladderZ = t.z - doorDir[1] * (int) Math.floor(inner);
      int ladderTop = t.gate ? hall : top;
      for (int y = base + 1; y <= ladderTop; y++) {
        set(LAYER_CONTENT, ladderX, y, ladderZ, "minecraft:ladder[facing=" + dirName(doorDir[0], doorDir[1]) + "]");
      }
      // openings from the tower floor onto the wall walk
      int ir2 = ir + 1;
      // Shell cells inside the wall-walk band (r - 1.5 to r + 0.5) are opened two blocks above the
      // hall floor, so the walk passes into the tower.
      for (int dz = -ir2; dz <= ir2; dz++) {
        for (int dx = -ir2; dx <= ir2; dx++) {
          double d = Math.sqrt(dx * dx + dz * dz);
          int lx = t.x + dx;
          int lz = t.z + dz;
          double rd = dist(lx, lz);
          if (d <= inner || d > outer || rd < r - 1.5 || rd >= r + 0.5 || inGatehouse(lx, lz)) continue;
          set(LAYER_BUILD, lx, hall + 1, lz, "minecraft:air");
          set(LAYER_BUILD, lx, hall + 2, lz, "minecraft:air");
        }
      }
      // arrow slits in the upper storey, away from the ladder; one in the lower storey
      double outAngle = StrictMath.atan2(t.z, t.x);
      double ladderAngle = StrictMath.atan2(-doorDir[1], -doorDir[0]);
      // Upper slits at 45-degree steps from -90 to +90 around the outward direction, skipping any
      // within 35 degrees of the ladder side; the lower storey gets only one, at the first of the
      // two side directions clear of the ladder.
      for (int k = -2; k <= 2; k++) {
        double a = outAngle + k * Math.PI / 4;
        double diff = Math.abs(Math.IEEEremainder(a - ladderAngle, 2 * Math.PI));
        if (diff > Math.toRadians(35)) slit(t, a, hall + 2, hall + 3, inner);
      }
      for (double a : new double[] {outAngle + Math.PI / 2, outAngle - Math.PI / 2}) {
        double diff = Math.abs(Math.IEEEremainder(a - ladderAngle, 2 * Math.PI));
        if (diff > Math.toRadians(35)) {
          slit(t, a, base + 2, base + 3, inner);
          break;
        }
      }
      // a hanging lantern in each storey
      set(LAYER_CONTENT, t.x, top - 1, t.z, p.lantern + "[hanging=true]");
      set(LAYER_CONTENT, t.x, hall - 1, t.z, p.lantern + "[hanging=true]");

      // gate towers get a cone roof, the others crenellations
      if (t.gate) {
        // Gate towers get a cone of radius round(5.4) + 1 = 6 starting one above the top.
        cone(t.x, t.z, (int) Math.round(outer) + 1, top + 1);
        plan.towerPosts.add(at(t.x, hall + 1, t.z));
      } else {
        // Other towers get a merlon on every even-indexed cell of a radius-4 ring that falls in
        // the shell, plus a lantern if the first cell qualifies.
        List<int[]> crown = ringAround(t.x, t.z, Math.round(outer));
        for (int i = 0; i < crown.size(); i++) {
          int[] c = crown.get(i);
          if (t.dist(c[0], c[1]) <= outer && t.dist(c[0], c[1]) > inner && i % 2 == 0) {
            set(LAYER_BUILD, c[0], top + 1, c[1], pick(p.stone));
            if (i == 0) set(LAYER_CONTENT, c[0], top + 2, c[1], p.lantern + "[hanging=false]");
          }
        }
        plan.towerPosts.add(at(t.x, top + 1, t.z));
        plan.towerPosts.add(at(t.x, hall + 1, t.z));
      }
    }

    /** Punches a doorway-high horizontal ray from the tower centre outward. */
    void carveRay(Tower t, int dx, int dz, int y0, int y1, double inner) {
      // Starts one cell inside the inner radius (skipped as interior) and runs one cell past the
      // outer radius, opening y0..y1 on each shell cell along the step.
      for (int k = (int) Math.floor(inner) - 1; k <= (int) Math.ceil(t.radius) + 1; k++) {
        int lx = t.x + dx * k;
        int lz = t.z + dz * k;
        if (t.dist(lx, lz) <= inner) continue;
        for (int y = y0; y <= y1; y++) set(LAYER_BUILD, lx, y, lz, "minecraft:air");
      }
    }

    void slit(Tower t, double angle, int y0, int y1, double inner) {
      // Samples every half block from the inner radius to 0.6 past the outer one, rounding each to
      // a cell and opening it from y0 to y1.
      for (double k = inner; k <= t.radius + 0.6; k += 0.5) {
        int lx = t.x + (int) Math.round(StrictMath.cos(angle) * k);
        int lz = t.z + (int) Math.round(StrictMath.sin(angle) * k);
        if (t.dist(lx, lz) <= inner) continue;
        for (int y = y0; y <= y1; y++) set(LAYER_BUILD, lx, y, lz, "minecraft:air");
      }
    }

    /** Conical slate roof of stairs, topped with a spire. */
    void cone(int ox, int oz, int radius, int level) {
      // Ring rr sits at level + 2 · (radius - rr): radius 6 at level 100 puts rings at 100, 102
      // ... 110, the peak slate at 111 and 112, and slate walls at 113 and 114. Inner rings get a
      // slate block under their stairs to fill the 2-block rise.
      for (int rr = radius; rr >= 1; rr--) {
        int y = level + 2 * (radius - rr);
        for (int dz = -rr; dz <= rr; dz++) {
          for (int dx = -rr; dx <= rr; dx++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if ((int) Math.round(d) != rr) continue;
            int[] o = cardinal(-dx, -dz);
            if (rr < radius) set(LAYER_BUILD, ox + dx, y - 1, oz + dz, p.slate);
            set(LAYER_BUILD, ox + dx, y, oz + dz, stairs(p.slateStairs, o[0], o[1]));
          }
        }
      }
      int peak = level + 2 * radius;
      set(LAYER_BUILD, ox, peak - 1, oz, p.slate);
      set(LAYER_BUILD, ox, peak, oz, p.slate);
      set(LAYER_BUILD, ox, peak + 1, oz, p.slateWall);
      set(LAYER_BUILD, ox, peak + 2, oz, p.slateWall);
    }

    // --- gatehouse ---

    void gatehouse() {
      // A box 5 wide and 7 deep over the gate axis: floor at the gate floor, solid side walls, a
      // passage open up to base + 5, solid stone up to hall = base + 8 (the wall top at the gate
      // bins), an upper room closed by the end rows, and a clean roof at hall + 6.
      int base = gateFloor;
      int hall = base + 8;
      int roof = hall + 6;
      for (int a = r - 2; a <= r + 4; a++) {
        for (int c = -2; c <= 2; c++) {
          int lx = lx(a, c);
          int lz = lz(a, c);
          boolean wallZone = Math.abs(c) == 2;
          boolean end = a == r - 2 || a == r + 4;
          int bottom = Math.min(natural(lx, lz), h(lx, lz)) - 2;
          for (int y = bottom; y < base; y++) set(LAYER_BUILD, lx, y, lz, pick(p.stoneLow));
          set(LAYER_BUILD, lx, base, lz, wallZone ? pick(p.stoneLow) : pick(p.street));
          for (int y = base + 1; y <= roof; y++) {
            String block;
            if (wallZone) {
              block = y <= base + 1 ? pick(p.stoneLow) : pick(p.stone);
            } else {
              // open passage, solid floor above, upper room, roof
              if (y <= base + 5) {
                block = "minecraft:air";
              } else if (y <= hall) {
                block = pick(p.stone);
              } else if (y < roof) {
                block = end ? pick(p.stone) : "minecraft:air";
              } else {
                block = p.stoneClean;
              }
            }
            set(LAYER_BUILD, lx, y, lz, block);
          }
          // crenellations on the side and end walls
          boolean rim = wallZone || end;
          // Alternate rim cells carry merlons, chosen by the parity of a + |c|.
          if (rim && (Math.abs(c) + a) % 2 == 0) {
            set(LAYER_BUILD, lx, roof + 1, lz, pick(p.stone));
          }
        }
      }
      // portcullis tops over the outer end of the passage
      for (int c = -1; c <= 1; c++) {
        set(LAYER_CONTENT, lx(r + 4, c), base + 5, lz(r + 4, c), p.portcullis);
        set(LAYER_CONTENT, lx(r + 3, c), base + 5, lz(r + 3, c), p.portcullis);
      }
      set(LAYER_CONTENT, lx(r - 1, 0), base + 5, lz(r - 1, 0), p.lantern + "[hanging=true]");
      set(LAYER_CONTENT, lx(r + 2, 0), base + 5, lz(r + 2, 0), p.lantern + "[hanging=true]");
      // window in the outer face and doorways onto the wall walk
      set(LAYER_BUILD, lx(r + 4, 0), hall + 2, lz(r + 4, 0), "minecraft:air");
      set(LAYER_BUILD, lx(r + 4, 0), hall + 3, lz(r + 4, 0), "minecraft:air");
      // Openings at along r + 1, across ±2 and ±3, at upper-room height cut through the side
      // walls; across 3 lies 4 blocks from a gate tower centre at across 7, inside that tower's
      // hollow.
      for (int side = -1; side <= 1; side += 2) {
        for (int c = 2; c <= 3; c++) {
          set(LAYER_BUILD, lx(r + 1, side * c), hall + 1, lz(r + 1, side * c), "minecraft:air");
          set(LAYER_BUILD, lx(r + 1, side * c), hall + 2, lz(r + 1, side * c), "minecraft:air");
        }
        // torches outside the gate
        set(LAYER_CONTENT, lx(r + 5, side * 2), base + 3, lz(r + 5, side * 2), p.torch + "[facing=" + dirName(gx, gz) + "]");
      }
      plan.towerPosts.add(at(lx(r + 1, 0), hall + 1, lz(r + 1, 0)));
      // Each gate position pairs a closed and an open block: the outer row at r + 4 is portcullis
      // when closed and air below its top when open, the inner row at r + 1 planks when closed and
      // air when open, three wide and five high.
      SettlementPlan.Gate gate = new SettlementPlan.Gate("gate");
      for (int c = -1; c <= 1; c++) {
        for (int y = base + 1; y <= base + 5; y++) {
          gate.add(at(lx(r + 4, c), y, lz(r + 4, c)),
              p.portcullis, y == base + 5 ? p.portcullis : "minecraft:air");
          gate.add(at(lx(r + 1, c), y, lz(r + 1, c)),
              "minecraft:dark_oak_planks", "minecraft:air");
        }
      }
      int gx_ = lx(r + 8, 0);
      int gz_ = lz(r + 8, 0);
      // The front point is 8 beyond the wall on the axis, one above ground; the inside test is a
      // circle of radius r + 0.5 around the centre.
      gate.front = at(gx_, h(gx_, gz_) + 1, gz_);
      gate.inside = at(0, plan.groundY, 0);
      gate.insideRadius = r + 0.5;
      plan.gates.add(gate);
    }

    // --- keep ward and keep ---

    void ward() {
      // ward wall at rk
      int y = wardY;
      // Ward wall: the band rk - 1.5 to rk + 0.5 around the ward centre, inside the main wall band
      // and outside towers, from foundation to wardY + 7 with a clean top and three clear blocks
      // above.
      int top = y + 7;
      for (int lz = kz - rk - 1; lz <= kz + rk + 1; lz++) {
        for (int lx = kx - rk - 1; lx <= kx + rk + 1; lx++) {
          double dk = distWard(lx, lz);
          if (dk < rk - 1.5 || dk >= rk + 0.5 || dist(lx, lz) >= r - 1.5 || inTower(lx, lz)) {
            continue;
          }
          int bottom = Math.min(natural(lx, lz), h(lx, lz)) - 2;
          for (int yy = bottom; yy <= top; yy++) {
            set(LAYER_BUILD, lx, yy, lz, yy <= y + 1 ? pick(p.stoneLow)
                : yy == top ? p.stoneClean : pick(p.stone));
          }
          for (int yy = top + 1; yy <= top + 3; yy++) set(LAYER_BUILD, lx, yy, lz, "minecraft:air");
        }
      }
      List<int[]> inner = ringAround(kx, kz, rk);
      // Two of every three cells on the ward circle get merlons; cells near the main wall or
      // inside towers are skipped.
      for (int i = 0; i < inner.size(); i++) {
        int[] c = inner.get(i);
        if (dist(c[0], c[1]) >= r - 1.5 || inTower(c[0], c[1])) continue;
        if (i % 3 != 2) set(LAYER_BUILD, c[0], top + 1, c[1], pick(p.stone));
      }
      // clear the space above the ward plateau
      for (int lz = kz - rk; lz <= kz + rk; lz++) {
        for (int lx = kx - rk; lx <= kx + rk; lx++) {
          if (distWard(lx, lz) < rk - 1.5 && dist(lx, lz) < r - 1.5) {
            set(LAYER_TERRAIN, lx, y + 1, lz, "minecraft:air");
            set(LAYER_TERRAIN, lx, y + 2, lz, "minecraft:air");
          }
        }
      }
      // The inner gate, palas and keep all stand before the ward stairs use built() to find a
      // clear stretch.
      innerGate(y, top);

      // keep: first spot from the back of the ward that fits
      Tower keep = null;
      // Keep search runs a from ka - rk + 6 forward to ka, trying across offsets ±off, ±(off - 2)
      // and 0 with off = round(0.3 · rk); rk 15 gives off 5 and tries -5, 5, -3, 3, 0. The first
      // disc of radius 6.4 clear of both circles by 2 wins; otherwise a 4.4 keep stands at the
      // ward centre.
      int off = (int) Math.round(rk * 0.3);
      int[] crosswise = {-off, off, -off + 2, off - 2, 0};
      for (int a = ka - rk + 6; a <= ka && keep == null; a++) {
        for (int c : crosswise) {
          Tower t = new Tower(lx(a, c), lz(a, c), 5.4, false);
          if (!fitsInWard(t.x, t.z, t.radius + 1.0)) continue;
          keep = t;
          break;
        }
      }
      if (keep == null) keep = new Tower(kx, kz, 4.4, false);
      keep.base = y;
      // The keep rises 24 above the ward level, with its four storeys 6 apart.
      keep.top = y + 24;
      // The palas goes on the other side of the gate axis from kc and is built before the keep;
      // palasInside sets plan.leader, so the ward-centre point below applies only if it is still
      // null.
      int kc = across(keep.x, keep.z);
      palas(keep, kc);
      bergfried(keep);

      // leader standing spot: ward centre on the court ground
      if (plan.leader == null) plan.leader = at(kx, wardY + 1, kz);

      // path from the inner gate across the court to the keep door
      int[] gate_ = {lx(ka + rk - 2, 0), lz(ka + rk - 2, 0)};
      // Path from just inside the inner gate to six blocks from the keep centre toward the gate.
      yardPath(gate_[0], gate_[1], keep.x + gx * 6, keep.z + gz * 6, y);

      // stairs up to the top of the ward wall
      List<int[]> crest = ringAround(kx, kz, rk - 2);
      int n = crest.size();
      // Tries crest starts in steps of 7 around the ring of radius rk - 2 until a flight fits.
      for (int attempt = 0; attempt < n; attempt++) {
        int start = (attempt * 7) % n;
        if (wardStairs(crest, start, n, y, top)) break;
      }
    }

    boolean fitsInWard(int x, int z, double radius) {
      // Every cell of the disc must lie strictly within rk - 2 of the ward centre and r - 2 of the
      // castle centre.
      int ir = (int) Math.ceil(radius);
      for (int dz = -ir; dz <= ir; dz++) {
        for (int dx = -ir; dx <= ir; dx++) {
          if (dx * dx + dz * dz > radius * radius) continue;
          int lx = x + dx;
          int lz = z + dz;
          if (distWard(lx, lz) >= rk - 2.0 || dist(lx, lz) >= r - 2.0) return false;
        }
      }
      return true;
    }

    void innerGate(int y, int top) {
      // paved passage under a stone lintel
      for (int a = ka + rk - 3; a <= ka + rk + 1; a++) {
        // Passage 5 steps deep (ka + rk - 3 to ka + rk + 1) and 3 wide, paved at the ward level
        // and open four blocks high under a clean lintel; it crosses the ward wall at ka + rk.
        for (int c = -1; c <= 1; c++) {
          int lx = lx(a, c);
          int lz = lz(a, c);
          set(LAYER_GROUND, lx, y, lz, pick(p.street));
          for (int yy = y + 1; yy <= y + 4; yy++) {
            set(LAYER_BUILD, lx, yy, lz, "minecraft:air");
          }
          set(LAYER_BUILD, lx, y + 5, lz, p.stoneClean);
        }
      }
      set(LAYER_CONTENT, lx(ka + rk - 1, 0), y + 4, lz(ka + rk - 1, 0), p.lantern + "[hanging=true]");
      // The portcullis sits in the ward wall line at ka + rk.
      for (int c = -1; c <= 1; c++) {
        set(LAYER_CONTENT, lx(ka + rk, c), y + 4, lz(ka + rk, c), p.portcullis);
      }
      // small towers flanking the inner gate
      for (int side = -1; side <= 1; side += 2) {
        // Flanking towers of radius 3.4 stand 5 across, reaching 4 above the ward wall top.
        int a = ka + rk - 1;
        Tower t = new Tower(lx(a, side * 5), lz(a, side * 5), 3.4, false);
        t.base = y;
        t.top = top + 4;
        smallTower(t, y);
      }
      plan.towerPosts.add(at(lx(ka + rk - 1, 0), top + 1, lz(ka + rk - 1, 0)));
      // Same closed/open pairs as the main gate: portcullis row at ka + rk, plank row two steps
      // inside; the inside area is the ward circle of radius rk - 0.5.
      SettlementPlan.Gate gate = new SettlementPlan.Gate("inner gate");
      for (int c = -1; c <= 1; c++) {
        for (int yy = y + 1; yy <= y + 4; yy++) {
          gate.add(at(lx(ka + rk, c), yy, lz(ka + rk, c)),
              p.portcullis, yy == y + 4 ? p.portcullis : "minecraft:air");
          gate.add(at(lx(ka + rk - 2, c), yy, lz(ka + rk - 2, c)),
              "minecraft:dark_oak_planks", "minecraft:air");
        }
      }
      int gx_ = lx(ka + rk + 4, 0);
      int gz_ = lz(ka + rk + 4, 0);
      gate.front = at(gx_, h(gx_, gz_) + 1, gz_);
      gate.inside = at(kx, wardY, kz);
      gate.insideRadius = rk - 0.5;
      plan.gates.add(gate);
    }

    void smallTower(Tower t, int base) {
      // A solid shaft with a hollow core of radius 1.5 between base and top, one slit near the top
      // pointing away from the ward centre, and a cone of radius round(3.4) + 1 = 4.
      int ir = (int) Math.ceil(t.radius);
      for (int dz = -ir; dz <= ir; dz++) {
        for (int dx = -ir; dx <= ir; dx++) {
          double d = Math.sqrt(dx * dx + dz * dz);
          if (d > t.radius) continue;
          int lx = t.x + dx;
          int lz = t.z + dz;
          int bottom = Math.min(natural(lx, lz), h(lx, lz)) - 2;
          for (int y = bottom; y <= t.top; y++) {
            boolean hollow = d <= 1.5 && y > base && y < t.top;
            set(LAYER_BUILD, lx, y, lz, hollow ? "minecraft:air"
                : y <= base + 1 ? pick(p.stoneLow) : pick(p.stone));
          }
        }
      }
      slit(t, StrictMath.atan2(t.z - kz, t.x - kx), t.top - 4, t.top - 3, 1.5);
      cone(t.x, t.z, (int) Math.round(t.radius) + 1, t.top + 1);
    }

    /** Paved line between two points (Bresenham), skipping cells with something built above. */
    void yardPath(int x0, int z0, int x1, int z1, int y) {
      // Integer line walk in which each step moves along x or z, never both, because of the
      // else-if, so the path is edge-connected; the guard stops after 200 cells. Cells with
      // anything built one above stay unpaved. The local e shadows the grid half-width field.
      int dx = Math.abs(x1 - x0);
      int dz = Math.abs(z1 - z0);
      int sx = x0 < x1 ? 1 : -1;
      int sz = z0 < z1 ? 1 : -1;
      int err = dx - dz;
      int x = x0;
      int z = z0;
      for (int guard = 0; guard < 200; guard++) {
        if (!built(x, y + 1, z)) set(LAYER_GROUND, x, y, z, pick(p.street));
        if (x == x1 && z == z1) break;
        int e = 2 * err;
        if (e > -dz) {
          err -= dz;
          x += sx;
        } else if (e < dx) {
          err += dx;
          z += sz;
        }
      }
    }

    /**
     * Stairs along the inside of the ward wall up to its top, on a free stretch
     * clear of the gate approach.
     */
    boolean wardStairs(List<int[]> crest, int start, int n, int y, int top) {
      // A flight needs top - y = 7 consecutive crest cells in one direction; it is refused if any
      // cell lies within 3 of the main wall circle, has something built at or just above ward
      // level, or falls in the strip within 6 of the axis on the gate side of the ward centre.
      // Both directions are tried.
      int steps = top - y;
      for (int dir = -1; dir <= 1; dir += 2) {
        List<int[]> cells = new ArrayList<>();
        boolean ok = true;
        for (int k = 0; k < steps && ok; k++) {
          int[] c = crest.get(Math.floorMod(start + dir * k, n));
          if (dist(c[0], c[1]) >= r - 3 || built(c[0], y + 1, c[1])
              || built(c[0], y, c[1])
              || (Math.abs(across(c[0], c[1])) <= 6 && along(c[0], c[1]) > ka)) {
            ok = false;
          }
          cells.add(c);
        }
        if (!ok) continue;
        for (int k = 0; k < steps; k++) {
          int[] c = cells.get(k);
          int[] nxt = k + 1 < steps ? cells.get(k + 1) : null;
          // Step k stands at y + 1 + k on stone, so the seventh reaches the wall top; the last
          // faces outward from the ward centre.
          int sy = y + 1 + k;
          for (int yy = y + 1; yy < sy; yy++) set(LAYER_BUILD, c[0], yy, c[1], pick(p.stone));
          int[] up = nxt != null ? new int[] {nxt[0] - c[0], nxt[1] - c[1]}
              : cardinal(c[0] - kx, c[1] - kz);
          set(LAYER_BUILD, c[0], sy, c[1], stairs(p.stoneStairs, up[0], up[1]));
        }
        return true;
      }
      return false;
    }

    /** Round keep tower with four storeys, a ladder, arrow slits and a cone roof. */
    void bergfried(Tower t) {
      // Shell 2 thick (inner = radius - 2), plank floors at base + 6, 12 and 18 and at the top
      // (base + 24), and a clean ground floor at base.
      int base = t.base;
      double outer = t.radius;
      double inner = outer - 2;
      int ir = (int) Math.ceil(outer);
      int[] storeys = {base, base + 6, base + 12, base + 18}; // floor levels
      // (gx, gz) is already an axis step, so cardinal returns it unchanged and the door faces the
      // gate.
      int[] door = cardinal(gx, gz);
      for (int dz = -ir; dz <= ir; dz++) {
        for (int dx = -ir; dx <= ir; dx++) {
          double d = Math.sqrt(dx * dx + dz * dz);
          if (d > outer) continue;
          int lx = t.x + dx;
          int lz = t.z + dz;
          int bottom = Math.min(natural(lx, lz), h(lx, lz)) - 2;
          for (int y = bottom; y < base; y++) set(LAYER_BUILD, lx, y, lz, pick(p.stoneLow));
          for (int y = base; y <= t.top; y++) {
            String block;
            if (d > inner) {
              block = y <= base + 1 ? pick(p.stoneLow) : pick(p.stone);
            } else if (y == base) {
              block = p.stoneClean;
            } else if (y == t.top || isFloor(storeys, y)) {
              block = p.towerPlanks;
            } else {
              block = "minecraft:air";
            }
            set(LAYER_BUILD, lx, y, lz, block);
          }
        }
      }
      // door toward the gate; ladder up to the top floor
      carveRay(t, door[0], door[1], base + 1, base + 2, inner);
      // The ladder stands opposite the door and runs from the ground floor to the top storey floor
      // at base + 18.
      int ladderX = t.x - door[0] * (int) Math.floor(inner);
      int ladderZ = t.z - door[1] * (int) Math.floor(inner);
      for (int y = base + 1; y <= storeys[storeys.length - 1]; y++) {
        set(LAYER_CONTENT, ladderX, y, ladderZ, "minecraft:ladder[facing=" + dirName(door[0], door[1]) + "]");
      }
      // each storey: arrow slits away from door and ladder, a lantern under the ceiling
      for (int f = 0; f < storeys.length; f++) {
        int sy = storeys[f];
        double a0 = StrictMath.atan2(door[1], door[0]);
        for (int k = 0; k < 4; k++) {
          // Four slits per storey at right angles from the door direction, turned 45 degrees on
          // odd storeys; the ground-floor door wall and anything within 50 degrees of the ladder
          // side are skipped. Ground floor keeps 90 and 270; the first storey keeps 45 and 315,
          // since 135 and 225 lie 45 from the ladder.
          double a = a0 + k * Math.PI / 2 + (f % 2) * (Math.PI / 4);
          boolean doorWall = f == 0 && k == 0;
          boolean ladderWall = Math.abs(Math.IEEEremainder(a - a0 - Math.PI, 2 * Math.PI)) < Math.toRadians(50);
          if (doorWall || ladderWall) continue;
          slit(t, a, sy + 2, sy + 3, inner);
        }
        // The lantern hangs one below the next floor, or below the top on the last storey.
        int ceiling = f + 1 < storeys.length ? storeys[f + 1] : t.top;
        set(LAYER_CONTENT, t.x, ceiling - 1, t.z, p.lantern + "[hanging=true]");
      }
      cone(t.x, t.z, (int) Math.round(outer) + 1, t.top + 1);
      // Tower post one cell toward the door, on the top storey floor.
      plan.towerPosts.add(at(t.x + door[0], storeys[storeys.length - 1] + 1, t.z + door[1]));
    }

    static boolean isFloor(int[] storeys, int y) {
      for (int s : storeys) if (s == y) return true;
      return false;
    }

    /** Hall building in the ward on the side away from the keep; smaller sizes are tried until one fits. */
    void palas(Tower keep, int kc) {
      // Tries hall sizes 13 by 9, 11 by 8 and 9 by 7 in order and builds the first that fits.
      int[][] candidates = {{13, 9}, {11, 8}, {9, 7}};
      // kc 0 counts with the negative side, so the palas then goes to positive across.
      int side = kc <= 0 ? 1 : -1; // opposite side of the gate axis from the keep
      for (int[] sz : candidates) {
        int w = sz[0];
        int d = sz[1];
        // front faces the gate axis
        int fx = -tx * side;
        int fz = -tz * side;
        int placed = 0;
        // Search order: along shifts growing from the ward centre, behind before in front at each
        // shift, then across offsets from 2 outward to rk; a starts a w-long run centred on ka ±
        // shiftA.
        for (int shiftA = 0; shiftA <= rk && placed == 0; shiftA++) {
          for (int sign = -1; sign <= 1 && placed == 0; sign += 2) {
            int a = ka + sign * shiftA - w / 2;
            for (int c = 2; c <= rk && placed == 0; c++) {
              // A throwaway House at (0, 0) only reveals the x axis for this front, which works
              // out to g · side; when side is -1 the origin moves w - 1 ahead, so the hall spans
              // a..a + w - 1 either way.
              House h = new House(this, 0, 0, fx, fz, w, d);
              int ox;
              int oz;
              if (h.xX == gx && h.xZ == gz) { // house x axis along the gate axis
                ox = lx(a, side * c);
                oz = lz(a, side * c);
              } else {
                ox = lx(a + w - 1, side * c);
                oz = lz(a + w - 1, side * c);
              }
              h = new House(this, ox, oz, fx, fz, w, d);
              if (!palasFits(h, keep)) continue;
              h.base = wardY;
              h.foundationFrom = wardY - 2;
              // palas is set before chooseStyle so the hall style and role replace the random
              // ones.
              h.palas = true;
              h.chooseStyle();
              h.build();
              yardPath(lx(ka + rk - 2, 0), lz(ka + rk - 2, 0), h.wx(w / 2, -1), h.wz(w / 2, -1), wardY);
              placed = 1;
            }
          }
        }
        if (placed == 1) return;
      }
    }

    boolean palasFits(House h, Tower keep) {
      // Checks the footprint with one cell at each side, two in front and one behind: all strictly
      // inside rk - 2 and r - 2, more than 1.5 beyond the keep's radius, and off the 3-wide axis
      // strip on the gate side of ka - 2.
      for (int lx = -1; lx <= h.w; lx++) {
        for (int lz = -2; lz <= h.d; lz++) {
          int x = h.wx(lx, lz);
          int z = h.wz(lx, lz);
          if (distWard(x, z) >= rk - 2.0 || dist(x, z) >= r - 2.0) return false;
          if (keep.dist(x, z) <= keep.radius + 1.5) return false;
          if (Math.abs(across(x, z)) <= 1 && along(x, z) > ka - 2) return false; // keep the approach
        }
      }
      return true;
    }

    // --- lights ---

    /** Lamp posts along the streets, alternating sides every 11 blocks, and at the market corners. */
    void lights() {
      for (int[] s : streets) {
        int ox = s[0];
        int oz = s[1];
        int ux = s[2];
        int uz = s[3];
        int vx = s[4];
        int vz = s[5];
        int hw = s[6];
        int count = 0;
        // Posts start 4 steps into each street and stop 2 before its end, 11 apart on alternating
        // sides just beyond the paving (hw + 1). The main street for radius 36 (-6 to 33) gets
        // posts at -2, 9, 20 and 31.
        for (int a = s[7] + 4; a <= s[8] - 2; a += 11) {
          int side = (count++ % 2 == 0) ? 1 : -1; // posts alternate, 11 blocks apart
          int lx = ox + ux * a + vx * side * (hw + 1);
          int lz = oz + uz * a + vz * side * (hw + 1);
          lampPost(lx, lz);
        }
      }
      // market corners
      for (int sa = -1; sa <= 1; sa += 2) {
        for (int sc = -1; sc <= 1; sc += 2) {
          // Market lamps stand at along ±(marketR - 1) and across ±(marketR - 4) from the centre,
          // e.g. (±5, ±2) for marketR 6.
          lampPost(lx(marketA + sa * (marketR - 1), sc * (marketR - 4)),
              lz(marketA + sa * (marketR - 1), sc * (marketR - 4)));
        }
      }
    }

    void lampPost(int lx, int lz) {
      // Skipped on cells other than free, street, market or lane, beside a path cell, or under
      // anything built within five blocks; otherwise a two-fence post with a lantern, claimed as
      // DECOR.
      byte o = occ(lx, lz);
      if (o != FREE && o != STREET && o != MARKET && o != LANE) return;
      int y = h(lx, lz);
      for (int[] dir : DIRS) {
        if (occ(lx + dir[0], lz + dir[1]) == PATH) return; // not in the way of a doorstep
      }
      for (int yy = y + 1; yy <= y + 5; yy++) {
        if (built(lx, yy, lz)) return; // nothing built above
      }
      set(LAYER_BUILD, lx, y + 1, lz, "minecraft:spruce_fence");
      set(LAYER_BUILD, lx, y + 2, lz, "minecraft:spruce_fence");
      set(LAYER_CONTENT, lx, y + 3, lz, p.lantern + "[hanging=false]");
      mark(lx, lz, DECOR);
    }

    /**
     * Moves the ground of every touched column to its target height: cut down
     * where the target is lower, filled up where it is higher or over water.
     */
    void terrainPass() {
      // A raise from natural 60 to target 63 gives fill at 61 and 62, ground at 63 and air at
      // 64..66; a cut from 66 to 63 gives air at 64..68, ground at 63 and fill at 62. Water
      // columns take the raise branch whatever their target; dry columns already at target are
      // left alone.
      for (int lz = -e; lz <= e; lz++) {
        for (int lx = -e; lx <= e; lx++) {
          int i = idx(lx, lz);
          if (!touched[i]) continue;
          int t = tgt[i];
          int n = nat[i];
          boolean water = terrain.water(cx + lx, cz + lz);
          if (t > n || water) {
            for (int y = n + 1; y < t; y++) set(LAYER_TERRAIN, lx, y, lz, p.fill);
            set(LAYER_TERRAIN, lx, t, lz, p.ground);
            for (int y = t + 1; y <= t + 3; y++) set(LAYER_TERRAIN, lx, y, lz, "minecraft:air");
          } else if (t < n) {
            for (int y = t + 1; y <= n + 2; y++) set(LAYER_TERRAIN, lx, y, lz, "minecraft:air");
            set(LAYER_TERRAIN, lx, t, lz, p.ground);
            set(LAYER_TERRAIN, lx, t - 1, lz, p.fill);
          }
        }
      }
    }
  }

  /**
   * A rectangular house in local coordinates: lx runs along the front, lz runs
   * back from the front wall; (fx, fz) is the direction the front faces.
   */
  static final class House {
    /**
     * Back-reference giving access to the palette, the Random, the plan and the grid origin; every
     * block goes through b.set.
     */
    final Builder b;
    final int ox, oz, fx, fz, w, d;
    /**
     * (xX, xZ) is the world step for lx and (zX, zZ) the step for lz, pointing away from the
     * front: facing north (0, -1), lx runs +x and lz runs +z.
     */
    final int xX, xZ, zX, zZ;
    /**
     * base is the absolute floor level, and put() adds it, so local y 0 is the floor;
     * foundationFrom is absolute.
     */
    int base;
    int foundationFrom;

    /**
     * Set by the caller before chooseStyle to make this the ward hall.
     */
    boolean palas;

    // style
    String frame, infill, roof, ridge, door, lower;
    boolean twoStory, jetty, chimney;

    // interior role
    String role = "home";

    House(Builder b, int ox, int oz, int fx, int fz, int w, int d) {
      this.b = b;
      this.ox = ox;
      this.oz = oz;
      this.fx = fx;
      this.fz = fz;
      this.w = w;
      this.d = d;
      this.xX = -fz;
      this.xZ = fx;
      this.zX = -fx;
      this.zZ = -fz;
    }

    int wx(int lx, int lz) {
      return ox + lx * xX + lz * zX;
    }

    int wz(int lx, int lz) {
      return oz + lx * xZ + lz * zZ;
    }

    void put(int layer, int lx, int y, int lz, String block) {
      b.set(layer, wx(lx, lz), base + y, wz(lx, lz), block);
    }

    void container(int layer, int lx, int y, int lz, String block, int kind) {
      // Places the block and registers its world position with the plan under the given kind code.
      put(layer, lx, y, lz, block);
      b.plan.container(b.cx + wx(lx, lz), base + y, b.cz + wz(lx, lz), kind);
    }

    // compass names of the house's directions
    String front() {
      return dirName(fx, fz);
    }

    String back() {
      return dirName(-fx, -fz);
    }

    String right() {
      return dirName(xX, xZ);
    }

    String left() {
      return dirName(-xX, -xZ);
    }

    String axisX() {
      return xX != 0 ? "x" : "z"; // wall direction along x or z
    }

    String axisZ() {
      return zX != 0 ? "x" : "z"; // depth direction along x or z
    }

    void chooseStyle() {
      SettlementPalette p = b.p;
      // A palette style row gives frame, infill, roof, ridge and door in that order; stone lower
      // courses are a coin flip.
      String[] style = p.houseStyles[b.rnd.nextInt(p.houseStyles.length)];
      frame = style[0];
      infill = style[1];
      roof = style[2];
      ridge = style[3];
      door = style[4];
      lower = b.rnd.nextBoolean() ? "minecraft:cobblestone" : "minecraft:stone_bricks";
      // Two storeys need width 7 and depth 6 and then come with chance 55%; half of those get a
      // jetty; chimneys come with chance 60%.
      twoStory = w >= 7 && d >= 6 && b.rnd.nextInt(100) < 55;
      jetty = twoStory && b.rnd.nextBoolean();
      chimney = b.rnd.nextInt(100) < 60;
      // Role overrides: the palas gets a fixed stone hall; otherwise the first single-storey house
      // of width 7 or more becomes the smithy, and the first of at least 9 by 7 not taken as
      // smithy becomes the tavern, forced to two storeys.
      if (palas) {
        frame = p.stoneClean;
        infill = "minecraft:stone_bricks";
        roof = p.slateStairs;
        ridge = p.slateSlab;
        door = "minecraft:dark_oak_door";
        lower = "minecraft:stone_bricks";
        twoStory = true;
        jetty = false;
        chimney = true;
        role = "palas";
      } else if (!b.smithy && w >= 7 && !twoStory) {
        role = "smithy";
        b.smithy = true;
        infill = "minecraft:cobblestone";
        frame = "minecraft:spruce_log";
        chimney = true;
      } else if (!b.tavern && w >= 9 && d >= 7) {
        role = "tavern";
        b.tavern = true;
        twoStory = true;
        chimney = true;
      }
    }

    boolean isLog(String block) {
      return block.endsWith("_log") || block.endsWith("_wood");
    }

    /** Direction-aware frame block: vertical post in walls, along-frame axis in plates. */
    String post() {
      // Log frames get an axis property: vertical in post(), along the front in beam(), along the
      // depth in beamZ().
      return isLog(frame) ? frame + "[axis=y]" : frame;
    }

    String beam() {
      return isLog(frame) ? frame + "[axis=" + axisX() + "]" : frame;
    }

    String beamZ() {
      return isLog(frame) ? frame + "[axis=" + axisZ() + "]" : frame;
    }

    void build() {
      SettlementPalette p = b.p;
      // The ground storey is 5 high for the palas and 4 otherwise; the eaves line h2 sits 4 higher
      // for two storeys.
      int h1 = palas ? 5 : 4;    // ground storey height
      int h2 = twoStory ? h1 + 4 : h1; // eaves line

      // cobblestone foundation down to the lowest ground
      for (int lx = 0; lx < w; lx++) {
        for (int lz = 0; lz < d; lz++) {
          // Cobblestone fills local y from foundationFrom - base up to -1 under the whole
          // footprint.
          for (int y = foundationFrom - base; y < 0; y++) put(LAYER_BUILD, lx, y, lz, "minecraft:cobblestone");
        }
      }
      // floor, frame and infill
      for (int lx = 0; lx < w; lx++) {
        for (int lz = 0; lz < d; lz++) {
          boolean ex = lx == 0 || lx == w - 1;
          boolean ez = lz == 0 || lz == d - 1;
          boolean edge = ex || ez;
          // Floor: cobblestone rim with planks, or polished andesite in the palas, inside.
          put(LAYER_BUILD, lx, 0, lz, edge ? "minecraft:cobblestone"
              : palas ? "minecraft:polished_andesite" : "minecraft:spruce_planks");
          for (int y = 1; y <= h1; y++) {
            String block;
            // Inside stays open except for the upper-floor planks at y = h1 in two-storey houses.
            if (!edge) {
              block = (y == h1 && twoStory) ? "minecraft:spruce_planks" : "minecraft:air";
            } else if (twoStory || palas || role.equals("smithy")) {
              // stone ground storey
              block = (ex && ez) ? (palas ? p.stoneClean : "minecraft:stone_bricks")
                  : y == h1 ? (palas ? p.stoneClean : beam()) : role.equals("smithy") ? b.pick(p.stoneLow) : palas ? b.pick(p.stone) : lower;
              // Two-storey, palas and smithy houses get solid ground-storey walls: brick corners,
              // a beam or clean plate at h1, and rough stone (smithy), palette stone (palas) or
              // the lower material; two-storey houses then turn the whole h1 course, corners
              // included, into beams laid along each wall.
              if (twoStory && y == h1 && !palas) block = ez ? beam() : beamZ();
            } else if (ex && ez) {
              // Single-storey timber frame: corner posts, a beam plate on front and back at h1,
              // posts every third column on those walls, infill elsewhere.
              block = post();
            } else if (y == h1) {
              block = ez ? beam() : infill;
            } else {
              // posts every third block along the front and back walls
              block = (ez && lx % 3 == 0) ? post() : infill;
            }
            put(LAYER_BUILD, lx, y, lz, block);
          }
        }
      }
      if (twoStory) upperFloor(h1, h2);
      windows(h1, h2);
      // Eaves overhang one row past the front wall, two with a jetty because the upper storey
      // already sits a row forward; the back eave is lz = d, one past the back wall.
      int eaveZ = jetty ? -2 : -1; // eave overhangs one block past the front wall
      roof(h2, eaveZ, d);

      int doorX = w / 2;
      // The door stands in the front wall at lx = w/2 (column 3 for width 7); the plan records the
      // outside cell at lz -1 as the doorway.
      put(LAYER_CONTENT, doorX, 1, 0, door + "[facing=" + back() + ",half=lower,hinge=left,open=false]");
      put(LAYER_CONTENT, doorX, 2, 0, door + "[facing=" + back() + ",half=upper,hinge=left,open=false]");
      // The palas adds a mirrored leaf at doorX - 1.
      if (palas) {
        // double door
        put(LAYER_CONTENT, doorX - 1, 1, 0, door + "[facing=" + back() + ",half=lower,hinge=right,open=false]");
        put(LAYER_CONTENT, doorX - 1, 2, 0, door + "[facing=" + back() + ",half=upper,hinge=right,open=false]");
      }
      b.plan.doors.add(SettlementPlan.pos(b.cx + wx(doorX, -1), base + 1, b.cz + wz(doorX, -1)));
      if (palas) {
        // The palas door also becomes a gate whose closed and open blocks are the same door
        // states; its inside test is a circle of radius min(w, d)/2 - 0.5, 4.0 for a 13 by 9 hall,
        // and its front point lies three rows out.
        SettlementPlan.Gate gate = new SettlementPlan.Gate("keep door");
        for (int dx = doorX - 1; dx <= doorX; dx++) {
          String hinge = dx == doorX ? "left" : "right";
          for (int y = 1; y <= 2; y++) {
            String block = door + "[facing=" + back() + ",half=" + (y == 1 ? "lower" : "upper")
                + ",hinge=" + hinge + ",open=false]";
            gate.add(SettlementPlan.pos(b.cx + wx(dx, 0), base + y, b.cz + wz(dx, 0)), block, block);
          }
        }
        gate.front = SettlementPlan.pos(b.cx + wx(doorX, -3), base + 1, b.cz + wz(doorX, -3));
        gate.inside = SettlementPlan.pos(b.cx + wx(w / 2, d / 2), base, b.cz + wz(w / 2, d / 2));
        gate.insideRadius = Math.min(w, d) / 2.0 - 0.5;
        b.plan.gates.add(gate);
      }
      // torch beside the door
      if (!palas && !role.equals("smithy")) put(LAYER_CONTENT, doorX + 1, 3, -1, b.p.torch + "[facing=" + front() + "]");
      // chimney in the back wall
      if (chimney) chimney(h2);

      // Interior by role; smithy() relies on the doorway entry added above being the last in
      // plan.doors.
      switch (role) {
        case "smithy" -> smithy();
        case "tavern" -> tavern(h1);
        case "palas" -> palasInside(h1, h2);
        default -> home(h1);
      }
    }

    void upperFloor(int h1, int h2) {
      // a jetty pushes the upper storey one block forward
      int t0 = jetty ? -1 : 0;
      // Upper walls run from h1 + 1 to h2 over rows t0..d - 1; a jetty starts at -1, carried by a
      // beam row at h1. Posts stand every third column on front and back and every third row,
      // counted from t0, on the sides; the palas gets stone instead.
      for (int lx = 0; lx < w; lx++) {
        for (int lz = t0; lz < d; lz++) {
          boolean ex = lx == 0 || lx == w - 1;
          boolean ez = lz == t0 || lz == d - 1;
          // beam carrying the jettied front
          if (lz == -1) put(LAYER_BUILD, lx, h1, lz, beam());
          for (int y = h1 + 1; y <= h2; y++) {
            String block;
            if (ex || ez) {
              block = (ex && ez) ? (palas ? b.p.stoneClean : post())
                  : y == h2 ? (palas ? b.p.stoneClean : ez ? beam() : infill)
                  : (!palas && ez && lx % 3 == 0) ? post()
                  : (!palas && ex && (lz - t0) % 3 == 0) ? post() : (palas ? b.pick(b.p.stone) : infill);
            } else {
              block = "minecraft:air";
            }
            put(LAYER_BUILD, lx, y, lz, block);
          }
        }
      }
      // ladder up to the upper floor
      int hatchX = w - 2;
      for (int y = 1; y <= h1; y++) {
        put(LAYER_CONTENT, hatchX, y, 1, "minecraft:ladder[facing=" + back() + "]");
      }
    }

    void windows(int h1, int h2) {
      String glass = "minecraft:glass_pane";
      int doorX = w / 2;
      // ground front windows (leave the door bay intact)
      for (int lx = 1; lx < w - 1; lx++) {
        // Front ground windows go in odd columns other than the door pair (doorX, doorX - 1) and
        // column w - 2, so width 7 gets only column 1. Single-storey non-palas houses get
        // shutters, the palas two-high panes and the smithy none, its front being opened later.
        boolean door = lx == doorX || lx == doorX - 1;
        boolean chimneyWall = lx == w - 2;
        boolean evenOnly = lx % 2 == 1;
        if (!door && !chimneyWall && evenOnly && !role.equals("smithy") && !(palas && lx == doorX - 1)) {
          put(LAYER_CONTENT, lx, 2, 0, glass);
          if (palas) {
            // tall hall windows
            put(LAYER_CONTENT, lx, 3, 0, glass);
          } else if (!twoStory) shutters(lx, 2, 0);
        }
        // Back windows: odd columns except w - 2, except column 1 when the chimney stands there,
        // and for the palas except the five columns behind the seat.
        if (lx % 2 == 1 && lx != w - 2 && !(chimney && lx == 1) && !(palas && Math.abs(lx - w / 2) <= 2)) {
          put(LAYER_CONTENT, lx, 2, d - 1, glass);
          if (palas) put(LAYER_CONTENT, lx, 3, d - 1, glass);
        }
        // Upper windows use every odd column on the front (the jetty row if any) and the back.
        if (twoStory && lx % 2 == 1) {
          int frontZ = jetty ? -1 : 0;
          put(LAYER_CONTENT, lx, h1 + 2, frontZ, glass);
          put(LAYER_CONTENT, lx, h1 + 2, d - 1, glass);
          if (!palas) shutters(lx, h1 + 2, frontZ);
        }
      }
      // windows in the side walls
      int mid = d / 2;
      // One window per storey halfway along each side wall.
      put(LAYER_CONTENT, 0, 2, mid, glass);
      put(LAYER_CONTENT, w - 1, 2, mid, glass);
      if (twoStory) {
        put(LAYER_CONTENT, 0, h1 + 2, mid, glass);
        put(LAYER_CONTENT, w - 1, h1 + 2, mid, glass);
      }
    }

    void shutters(int lx, int y, int lz) {
      // Open shutters go on the columns either side of the pane, one row in front of the wall,
      // skipping the corner columns and, below y 3, the door columns.
      for (int side = -1; side <= 1; side += 2) {
        int sx = lx + side;
        int doorX = w / 2;
        if (sx <= 0 || sx >= w - 1) continue;
        if (y < 3 && (sx == doorX || sx == doorX - 1)) continue; // keep the door clear
        put(LAYER_CONTENT, sx, y, lz - 1,
            b.p.shutter + "[facing=" + front() + ",half=bottom,open=true]");
      }
    }

    /** Gable roof of stairs from the front eave to the back eave, with gable walls and a ridge slab. */
    void roof(int h2, int frontEave, int backEave) {
      // Each level k lays stairs over lx -1..w on a front and a back row, then moves both rows
      // inward; from k 1 the gable end walls fill between them and the inside is cleared. Depth 5
      // without jetty: rows (-1, 5), (0, 4), (1, 3), then both meet at 2 for the ridge slab at h2
      // + 3; depth 6 ends on (2, 3) with no middle row.
      int fZ = frontEave;
      int bZ = backEave;
      int k = 0;
      String gable = palas ? b.p.stoneClean : infill;
      while (fZ < bZ) {
        int y = h2 + k;
        for (int lx = -1; lx <= w; lx++) {
          put(LAYER_BUILD, lx, y, fZ, roof + "[facing=" + back() + ",half=bottom]");
          put(LAYER_BUILD, lx, y, bZ, roof + "[facing=" + front() + ",half=bottom]");
        }
        if (k >= 1) {
          for (int lz = fZ + 1; lz <= bZ - 1; lz++) {
            put(LAYER_BUILD, 0, y, lz, gable);
            put(LAYER_BUILD, w - 1, y, lz, gable);
            for (int lx = 1; lx < w - 1; lx++) put(LAYER_BUILD, lx, y, lz, "minecraft:air");
          }
        }
        fZ++;
        bZ--;
        k++;
      }
      if (fZ == bZ) {
        // ridge cap
        for (int lx = -1; lx <= w; lx++) put(LAYER_BUILD, lx, h2 + k, fZ, ridge + "[type=bottom]");
        put(LAYER_BUILD, 0, h2 + k - 1, fZ, gable);
        put(LAYER_BUILD, w - 1, h2 + k - 1, fZ, gable);
      }
      // gable windows on tall roofs
      int gy = h2 + Math.max(1, k / 2);
      // Roofs of three or more levels get a pane in each gable, k/2 above the eaves (at least 1),
      // halfway between the eaves.
      if (k >= 3) {
        put(LAYER_CONTENT, 0, gy, (frontEave + backEave) / 2, "minecraft:glass_pane");
        put(LAYER_CONTENT, w - 1, gy, (frontEave + backEave) / 2, "minecraft:glass_pane");
      }
    }

    /** Ridge level of the roof, from the eaves line. */
    int ridgeHeight(int h2) {
      // span counts rows from front eave to back eave: depth 5 without jetty gives 6 rows and h2 +
      // 3, the level of the ridge slab that roof() places.
      int span = d - (jetty ? -2 : -1);
      return h2 + (span + 1) / 2;
    }

    /** Chimney in the back wall, topped with a campfire for smoke. */
    void chimney(int h2) {
      // The stack stands at column 1 in the back wall, from the floor to one above the ridge, with
      // the campfire on top.
      int top = ridgeHeight(h2) + 1;
      int lx = 1;
      int lz = d - 1;
      for (int y = 1; y <= top; y++) put(LAYER_BUILD, lx, y, lz, b.p.chimney);
      put(LAYER_CONTENT, lx, top + 1, lz, b.p.campfire);
    }

    void bed(int lx, int lzHead) {
      String colour = b.pick(b.p.beds);
      // The foot lies one row toward the front of the head; the head cell is recorded as the bed
      // position.
      put(LAYER_CONTENT, lx, 1, lzHead - 1, colour + "[facing=" + back() + ",part=foot]");
      put(LAYER_CONTENT, lx, 1, lzHead, colour + "[facing=" + back() + ",part=head]");
      b.plan.beds.add(SettlementPlan.pos(b.cx + wx(lx, lzHead), base + 1, b.cz + wz(lx, lzHead)));
    }

    void station(int lx, int lz, String block) {
      put(LAYER_CONTENT, lx, 1, lz, block);
      b.plan.workstations.add(SettlementPlan.pos(b.cx + wx(lx, lz), base + 1, b.cz + wz(lx, lz)));
    }

    // -- interiors --

    void home(int h1) {
      // beds along the back wall
      int nBeds = w >= 7 && d >= 6 ? 2 : 1;
      // One bed, or two for houses at least 7 by 6, at columns w - 2 and w - 4 with heads at d -
      // 2; in two-storey houses the w - 2 bed moves to w - 3. Width 7, depth 6, two storeys gives
      // beds at columns 4 and 3.
      for (int s = 0; s < nBeds; s++) {
        int lx = w - 2 - s * 2;
        if (lx <= 1 || (twoStory && lx == w - 2 && d - 3 <= 1)) continue;
        if (twoStory && lx == w - 2) lx = w - 3;
        if (lx <= 1) continue;
        bed(lx, d - 2);
      }
      // a workstation at the back
      station(Math.max(1, w / 2 - 1), d - 2, b.pick(b.p.workstations));
      put(LAYER_CONTENT, w / 2, 3, d - 2, b.p.torch + "[facing=" + front() + "]");
      // The upper floor gets a barrel, a bookshelf and a torch along the back wall.
      if (twoStory) {
        // upper floor: barrel, bookshelf and a torch
        container(LAYER_CONTENT, 1, h1 + 1, d - 2, "minecraft:barrel[facing=up]", 0);
        put(LAYER_CONTENT, 2, h1 + 1, d - 2, "minecraft:bookshelf");
        put(LAYER_CONTENT, w / 2, h1 + 3, d - 2, b.p.torch + "[facing=" + front() + "]");
      }
    }

    void smithy() {
      // open front
      for (int lx = 1; lx < w - 1; lx++) {
        // Opens the front wall across the inner columns up to y 3.
        for (int y = 1; y <= 3; y++) put(LAYER_BUILD, lx, y, 0, "minecraft:air");
      }
      // no door: replace the door entry
      b.plan.doors.remove(b.plan.doors.size() - 1);
      // The doorway entry build() added last is dropped, the door blocks are cleared, and the same
      // outside cell is added again.
      put(LAYER_CONTENT, w / 2, 1, 0, "minecraft:air");
      put(LAYER_CONTENT, w / 2, 2, 0, "minecraft:air");
      b.plan.doors.add(SettlementPlan.pos(b.cx + wx(w / 2, -1), base + 1, b.cz + wz(w / 2, -1)));
      put(LAYER_CONTENT, 2, 1, 2, "minecraft:anvil[facing=" + right() + "]");
      station(w - 2, d - 2, "minecraft:smithing_table");
      station(w - 2, 1, "minecraft:grindstone[face=floor,facing=" + front() + "]");
      station(2, d - 2, "minecraft:blast_furnace[facing=" + front() + ",lit=false]");
      // quenching cauldron
      put(LAYER_CONTENT, w - 3, 1, d - 2, "minecraft:water_cauldron[level=3]");
      put(LAYER_CONTENT, w / 2, 3, d - 2, b.p.torch + "[facing=" + front() + "]");
    }

    void tavern(int h1) {
      // bar counter with barrels behind it
      for (int lx = 2; lx <= w - 3; lx++) {
        // A counter of upside-down stairs along row d - 3, with barrels behind it on every other
        // column of row d - 2.
        put(LAYER_CONTENT, lx, 1, d - 3, "minecraft:spruce_stairs[facing=" + back() + ",half=top]");
      }
      for (int lx = 2; lx <= w - 3; lx += 2) {
        container(LAYER_CONTENT, lx, 1, d - 2, "minecraft:barrel[facing=" + front() + "]", 2);
      }
      station(1, d - 2, "minecraft:smoker[facing=" + right() + ",lit=false]");
      // tables with stools
      for (int lx = 2; lx <= w - 4; lx += 4) {
        // Tables every 4 columns from 2 up to w - 4, so width 9 gets a single table at column 2.
        put(LAYER_CONTENT, lx, 1, 2, "minecraft:spruce_fence");
        put(LAYER_CONTENT, lx, 2, 2, "minecraft:spruce_pressure_plate");
        put(LAYER_CONTENT, lx + 1, 1, 2, "minecraft:spruce_stairs[facing=" + left() + ",half=bottom]");
      }
      // The bed head goes at row 2, in front of the counter, when d - 2 > 3, otherwise at d - 2.
      bed(w - 3, d - 2 > 3 ? 2 : d - 2);
      put(LAYER_CONTENT, w / 2, h1 - 1, d / 2, b.p.lantern + "[hanging=true]");
      container(LAYER_CONTENT, 1, h1 + 1, d - 2, "minecraft:barrel[facing=up]", 2);
    }

    void palasInside(int h1, int h2) {
      int mid = w / 2;
      // carpet up to the seat, banners behind it
      for (int lz = 1; lz <= d - 3; lz++) put(LAYER_CONTENT, mid, 1, lz, "minecraft:red_carpet");
      // A seat of stairs at the back centre with banners either side; the plan's leader point is
      // the cell in front of the seat.
      put(LAYER_CONTENT, mid, 1, d - 2, "minecraft:dark_oak_stairs[facing=" + back() + ",half=bottom]");
      put(LAYER_CONTENT, mid - 1, 3, d - 2, b.p.banner + "[facing=" + front() + "]");
      put(LAYER_CONTENT, mid + 1, 3, d - 2, b.p.banner + "[facing=" + front() + "]");
      b.plan.leader = SettlementPlan.pos(b.cx + wx(mid, d - 3), base + 1, b.cz + wz(mid, d - 3));
      // long tables on either side
      for (int side = -1; side <= 1; side += 2) {
        // Long tables stand 3 columns either side of the carpet, from row 2 to d - 4, when that
        // column is inside the walls.
        int lx = mid + side * 3;
        if (lx <= 0 || lx >= w - 1) continue;
        for (int lz = 2; lz <= d - 4; lz++) {
          put(LAYER_CONTENT, lx, 1, lz, "minecraft:spruce_fence");
          put(LAYER_CONTENT, lx, 2, lz, "minecraft:spruce_pressure_plate");
        }
      }
      put(LAYER_CONTENT, mid, h1 - 1, d / 2, b.p.lantern + "[hanging=true]");
      put(LAYER_CONTENT, mid, h1 - 1, 2, b.p.lantern + "[hanging=true]");
      // beds upstairs
      for (int s = 0; s < 2; s++) {
        // These beds are placed directly with put rather than through bed(), so they are not added
        // to plan.beds.
        int lx = 2 + s * 2;
        String colour = "minecraft:red_bed";
        put(LAYER_CONTENT, lx, h1 + 1, d - 3, colour + "[facing=" + back() + ",part=foot]");
        put(LAYER_CONTENT, lx, h1 + 1, d - 2, colour + "[facing=" + back() + ",part=head]");
      }
      container(LAYER_CONTENT, w - 3, h1 + 1, d - 2, "minecraft:barrel[facing=up]", 3);
      put(LAYER_CONTENT, mid, h1 + 3, d - 2, b.p.torch + "[facing=" + front() + "]");
    }
  }
}
