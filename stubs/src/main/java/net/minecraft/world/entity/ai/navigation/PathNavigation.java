// Stand-in for Minecraft's PathNavigation (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Paths are searched over standable cells (straight lines for fliers); tick() hands the next node to the
 *  move control and advances when it is reached. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private BlockPos targetPos;
    private float maxVisitedNodesMultiplier = 1.0f;
    private int tick, lastProgressTick;
    private double lastProgressDist = Double.MAX_VALUE;
    private boolean stuck;
    /** Per search: the mob's height in blocks and the passability of the cells looked at. */
    private int height;
    private final java.util.Map<Long, Boolean> passable = new java.util.HashMap<>();

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void setMaxVisitedNodesMultiplier(float f) { maxVisitedNodesMultiplier = f; }
    /**
     * This stub ignores the flag, and its search always counts water as ground; in Minecraft the
     * flag goes to the node evaluator and decides whether the mob may float across water.
     */
    public void setCanFloat(boolean b) {}
    public BlockPos getTargetPos() { return targetPos; }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public boolean isStuck() { return stuck; }
    public void stop() { path = null; }
    /**
     * Minecraft uses width/2 for mobs wider than 0.75 and 0.75 - width/2 otherwise: for width 0.6
     * that is 0.45, where this stub gives 0.35.
     */
    public float getMaxDistanceToWaypoint() { return Math.max(0.35f, mob.getBbWidth() / 2f); }

    protected double searchRange() {
        double follow = mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE) ? mob.getAttributeValue(Attributes.FOLLOW_RANGE) : 16.0;
        // Here the multiplier widens the search radius and, through it, the node budget; in
        // Minecraft it scales only the cap on visited nodes.
        return (follow + 16.0) * maxVisitedNodesMultiplier;
    }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public Path createPath(BlockPos target, int accuracy) {
        if (target == null) return null;
        targetPos = target.immutable();
        // Minecraft picks the search by the navigation subclass's node evaluator (flying, swimming
        // or walking), not by the no-gravity flag as here.
        return mob.isNoGravity() ? straightPath(target, accuracy) : searchPath(target, accuracy);
    }

    /** Fliers: a straight line toward the target, cut short (canReach false) past the search range. */
    private Path straightPath(BlockPos target, int accuracy) {
        Vec3 from = mob.position(), to = Vec3.atBottomCenterOf(target);
        double dist = from.distanceTo(to), range = searchRange();
        boolean reach = dist <= range + accuracy;
        Vec3 end = reach ? to : from.add(to.subtract(from).scale(range / dist));
        List<Node> nodes = new ArrayList<>();
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(end)));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.add(end.subtract(from).scale(i / (double) steps));
            int y = i == steps && reach ? target.getY() : groundY(p);
            Node node = new Node((int) Math.floor(p.x), y, (int) Math.floor(p.z));
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).asBlockPos().equals(node.asBlockPos())) nodes.add(node);
        }
        return new Path(nodes, targetPos, reach);
    }

    /** Walkers: A* over standable cells (8 directions, one-block steps up, drops of up to 3) within the
     *  search range; when the target can't be reached the path leads to the closest cell found (canReach false). */
    private Path searchPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition().immutable();
        int range = (int) Math.ceil(searchRange()), budget = Math.max(64, range * 8);
        height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        passable.clear();
        java.util.Map<Long, BlockPos> parent = new java.util.HashMap<>();
        java.util.Map<Long, Double> cost = new java.util.HashMap<>();
        java.util.PriorityQueue<Object[]> open = new java.util.PriorityQueue<>(java.util.Comparator.comparingDouble(o -> (Double) o[1]));
        cost.put(start.asLong(), 0.0);
        open.add(new Object[]{start, estimate(start, target)});
        BlockPos best = start, found = null;
        for (int visited = 0; !open.isEmpty() && visited < budget; visited++) {
            BlockPos at = (BlockPos) open.poll()[0];
            if (Math.abs(at.getX() - target.getX()) <= accuracy && Math.abs(at.getZ() - target.getZ()) <= accuracy
                    && Math.abs(at.getY() - target.getY()) <= accuracy + 1) { found = at; break; }
            if (at.distSqr(target) < best.distSqr(target)) best = at;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (dx != 0 && dz != 0 && !(fits(at.offset(dx, 0, 0)) && fits(at.offset(0, 0, dz)))) continue;
                BlockPos next = step(at, at.offset(dx, 0, dz), dx != 0 && dz != 0);
                if (next == null || Math.abs(next.getX() - start.getX()) > range || Math.abs(next.getZ() - start.getZ()) > range) continue;
                double g = cost.get(at.asLong()) + Math.sqrt(at.distSqr(next));
                Double known = cost.get(next.asLong());
                if (known != null && known <= g) continue;
                cost.put(next.asLong(), g);
                parent.put(next.asLong(), at);
                open.add(new Object[]{next, g + estimate(next, target)});
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (BlockPos p = found != null ? found : best; p != null && !p.equals(start); p = parent.get(p.asLong())) nodes.add(0, new Node(p.getX(), p.getY(), p.getZ()));
        if (nodes.isEmpty()) nodes.add(new Node(start.getX(), start.getY(), start.getZ()));
        return new Path(nodes, targetPos, found != null);
    }

    private static double estimate(BlockPos a, BlockPos b) { return Math.sqrt(a.distSqr(b)); }

    /** Where a move from {@code at} toward the column of {@code side} lands: level, one up, or a drop. */
    private BlockPos step(BlockPos at, BlockPos side, boolean diagonal) {
        if (standable(side)) return side;
        if (!fits(side)) return !diagonal && standable(side.above()) && passable(at.above(height)) ? side.above() : null;
        for (int down = 1; down <= 3; down++) {
            if (standable(side.below(down))) return side.below(down);
            if (!passable(side.below(down))) return null;
        }
        return null;
    }

    private boolean fits(BlockPos pos) {
        for (int i = 0; i < height; i++) if (!passable(pos.above(i))) return false;
        return true;
    }

    /** Body room and something to stand on (a block with collision, or water). */
    private boolean standable(BlockPos pos) {
        if (!fits(pos)) return false;
        net.minecraft.world.level.block.state.BlockState ground = level.getBlockState(pos.below());
        return !level.getFluidState(pos).isEmpty() || !passable(pos.below()) && !ground.is(net.minecraft.world.level.block.Blocks.LAVA)
                && !(ground.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock);
    }

    /** No collision (doors count as open for a mob that can open them); lava and fire are never passable. */
    private boolean passable(BlockPos pos) {
        return passable.computeIfAbsent(pos.asLong(), key -> {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            if (state.is(net.minecraft.world.level.block.Blocks.LAVA) || state.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock) return false;
            if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock door) {
                return door.isOpen(state) || this instanceof GroundPathNavigation ground && ground.canOpenDoors()
                        && state.is(net.minecraft.tags.BlockTags.WOODEN_DOORS);
            }
            return state.getCollisionShape(level, pos).isEmpty();
        });
    }

    /** Ground height under a point along the line, kept near the mob's own height. */
    private int groundY(Vec3 p) {
        int x = (int) Math.floor(p.x), z = (int) Math.floor(p.z);
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return Math.abs(ground - p.y) <= 4 ? ground : (int) Math.floor(p.y);
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        // Minecraft keeps the current path object when the new one matches it; this stub always
        // swaps in the new one and resets progress tracking.
        path = newPath;
        speedModifier = speed;
        stuck = false;
        lastProgressTick = tick;
        lastProgressDist = Double.MAX_VALUE;
        if (path.getNodeCount() == 0) return false;
        return true;
    }

    public void tick() {
        tick++;
        if (isDone()) return;
        Node next = path.getNextNode();
        double nx = next.x + 0.5, nz = next.z + 0.5;
        double dx = nx - mob.getX(), dz = nz - mob.getZ();
        if (dx * dx + dz * dz < getMaxDistanceToWaypoint() * getMaxDistanceToWaypoint() && Math.abs(next.y - mob.getY()) < 1.5) {
            path.advance();
            if (path.isDone()) {
                mob.getMoveControl().setWantedPosition(nx, next.y, nz, speedModifier);
                return;
            }
            next = path.getNextNode();
        }
        mob.getMoveControl().setWantedPosition(next.x + 0.5, next.y, next.z + 0.5, speedModifier);
        Node end = path.getEndNode();
        double left = mob.distanceToSqr(end.x + 0.5, end.y, end.z + 0.5);
        if (left < lastProgressDist - 0.25) {
            lastProgressDist = left;
            lastProgressTick = tick;
        } else if (tick - lastProgressTick > 100) {
            stuck = true;
            stop();
        }
    }
}
