package dev.lorvilor.settlement;

/**
 * A coarse measurement grid: one probe every {@link #STEP} blocks by default, turned into
 * a per-block sample by bilinear interpolation.
 */
public final class TerrainGrid {

    /** Default blocks between probes. */
    public static final int STEP = 4;

    /** Coarser probe spacing. */
    public static final int COARSE_STEP = 16;

    public final int minX;
    public final int minZ;
    public final int points;
    public final int step;
    public final int[] floor;
    public final int[] surface;

    /**
     * The arrays are stored as given, in rows by z: index j * points + i.
     */
    public TerrainGrid(int minX, int minZ, int points, int step, int[] floor, int[] surface) {
        this.minX = minX;
        this.minZ = minZ;
        this.points = points;
        this.step = step;
        this.floor = floor;
        this.surface = surface;
    }

    /**
     * Probes the heights at the default step.
     *
     * @param extent blocks to cover on each side of the center
     */
    public static TerrainGrid measure(int centerX, int centerZ, int extent, Heights heights) {
        return measure(centerX, centerZ, extent, STEP, heights);
    }

    /**
     * As {@link #measure(int, int, int, Heights)}, but at an explicit grid step.
     *
     * @param extent blocks to cover on each side of the center, rounded up to whole steps
     */
    public static TerrainGrid measure(int centerX, int centerZ, int extent, int step, Heights heights) {
        int minX = centerX - extent;
        int minZ = centerZ - extent;
        // Points per side is ceil(2 * extent / step) + 1. Extent 30 and step 4 give 16 points
        // spanning 60 blocks. Extent 31 gives 17 points spanning 64.
        int points = (2 * extent + step - 1) / step + 1;
        int[] floor = new int[points * points];
        int[] surface = new int[points * points];
        for (int i = 0; i < points; i++) {
            for (int j = 0; j < points; j++) {
                int x = minX + i * step;
                int z = minZ + j * step;
                int f = heights.floor(x, z);
                floor[j * points + i] = f;
                // The surface is never below the floor, so depth is never negative at a probe.
                surface[j * points + i] = Math.max(f, heights.surface(x, z));
            }
        }
        return new TerrainGrid(minX, minZ, points, step, floor, surface);
    }

    /** Bilinearly interpolated grid value at a block column. */
    private double at(int[] values, int x, int z) {
        double fx = (double) (x - minX) / step;
        double fz = (double) (z - minZ) / step;
        // The cell index is limited to points - 2 so that i + 1 stays inside the grid. Columns
        // beyond the edge take the edge values, because tx and tz are limited to 0..1.
        int i = Math.max(0, Math.min(points - 2, (int) Math.floor(fx)));
        int j = Math.max(0, Math.min(points - 2, (int) Math.floor(fz)));
        double tx = Math.max(0, Math.min(1, fx - i));
        double tz = Math.max(0, Math.min(1, fz - j));
        double a = values[j * points + i];
        double b = values[j * points + i + 1];
        double c = values[(j + 1) * points + i];
        double d = values[(j + 1) * points + i + 1];
        return (a * (1 - tx) + b * tx) * (1 - tz) + (c * (1 - tx) + d * tx) * tz;
    }

    /** The per-block sample the building blocks consume. */
    public TerrainSample toSample(int centerX, int centerZ, int extent) {
        TerrainSample sample = TerrainSample.create(centerX, centerZ, extent);
        for (int x = sample.minX; x < sample.minX + sample.size; x++) {
            for (int z = sample.minZ; z < sample.minZ + sample.size; z++) {
                double ground = at(floor, x, z);
                double depth = at(surface, x, z) - ground;
                // Heights are rounded to whole blocks. The flag is set where the interpolated
                // surface is at least half a block above the floor.
                sample.set(x, z, (int) Math.round(ground), depth >= 0.5);
            }
        }
        return sample;
    }

    /** Floor and surface height per column. */
    public interface Heights {
        int floor(int x, int z);

        int surface(int x, int z);
    }
}
