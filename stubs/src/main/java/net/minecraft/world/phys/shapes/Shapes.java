// Stand-in for Minecraft's Shapes (not the real class): shape constructors and box-list joins.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * Reversed bounds are swapped by AABB here; the game's Shapes.box throws
     * IllegalArgumentException when a min exceeds its max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return create(new AABB(x1, y1, z1, x2, y2, z2)); }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) { return box(x1, y1, z1, x2, y2, z2); }
    /**
     * A zero-volume box still gives a non-empty shape here, while the game returns the empty shape
     * for it.
     */
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        List<AABB> all = new ArrayList<>(a.boxes);
        for (VoxelShape s : more) all.addAll(s.boxes);
        return new VoxelShape(all);
    }
    /** Exact for AND (what the callers use); other ops compare only whether each side has volume. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.AND) {
            for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) return true;
            return false;
        }
        return op.apply(!a.isEmpty(), !b.isEmpty());
    }

    static Direction face(AABB b, Vec3 hit) {
        double e = 1.0E-7;
        if (Math.abs(hit.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(hit.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(hit.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(hit.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(hit.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
