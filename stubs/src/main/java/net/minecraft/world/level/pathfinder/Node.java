// Stand-in for Minecraft's path Node (not the real class): one block step of a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x, y, z;
    public boolean closed;
    public float walkedDistance, costMalus;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }
    public float distanceTo(Node o) { float a = o.x - x, b = o.y - y, c = o.z - z; return Mth.sqrt(a * a + b * b + c * c); }
    public float distanceTo(BlockPos p) { float a = p.getX() - x, b = p.getY() - y, c = p.getZ() - z; return Mth.sqrt(a * a + b * b + c * c); }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
