/*
 * Plans a walking route for a mob with an A* search over block positions, moving one column at a
 * time in eight directions with one-block step-ups and falls of up to three blocks. plan rejects
 * goals too far away or on cooldown, counts one unit of the per-tick budget, runs search, and puts
 * a goal on cooldown when no route is found. hasBudget only reads and resets the per-tick counter,
 * so callers check it before calling plan, which increments it without checking. The cooldown map
 * and budget counter are static and shared by every mob, and the cooldown is keyed by goal
 * position alone.
 */
package dev.lorvilor.factions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

final class RoutePlanner {

    /**
     * Caps the nodes expanded per search; hitting it makes search return null, which plan records
     * as a failure.
     */
    static final int MAX_NODES = 4000;
    static final int MAX_DISTANCE = 64;
    /**
     * Widens the start-goal rectangle on each side; start x=0 and goal x=10 give an allowed x
     * range of -24 to 34.
     */
    private static final int MARGIN = 24;
    private static final int PLANS_PER_TICK = 1;
    /**
     * Packed goal position mapped to the game tick until which plan refuses that goal, whatever
     * the mob or start.
     */
    private static final Map<Long, Long> FAILED_GOALS = new HashMap<>();
    private static final long FAILED_GOAL_TICKS = 100;
    /**
     * Starts at Long.MIN_VALUE so the first hasBudget call always resets the counter.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int budgetUsed;

    private RoutePlanner() {}

    /**
     * A new tick resets the counter; with PLANS_PER_TICK at 1, only the first plan call in a tick
     * sees budget left.
     */
    static boolean hasBudget(long now) {
        if (now != budgetTick) {
            budgetTick = now;
            budgetUsed = 0;
        }
        return budgetUsed < PLANS_PER_TICK;
    }

    private static final int[][] DIRECTIONS = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    /**
     * g is the cost from the start and f adds the heuristic; the queue orders by f only, so ties
     * pop in no set order.
     */
    private static final class Node implements Comparable<Node> {
        final BlockPos pos;
        final double g;
        final double f;
        final Node parent;

        Node(BlockPos pos, double g, double f, Node parent) {
            this.pos = pos;
            this.g = g;
            this.f = f;
            this.parent = parent;
        }

        @Override
        public int compareTo(Node other) {
            return Double.compare(this.f, other.f);
        }
    }

    @org.jetbrains.annotations.Nullable
    static List<BlockPos> plan(ServerLevel level, Mob mob, BlockPos start, BlockPos goal) {
        // Only X and Z are limited; any height difference is allowed.
        if (Math.abs(start.getX() - goal.getX()) > MAX_DISTANCE
                || Math.abs(start.getZ() - goal.getZ()) > MAX_DISTANCE) {
            return null;
        }
        long now = level.getGameTime();
        Long failedUntil = FAILED_GOALS.get(goal.asLong());
        if (failedUntil != null && now < failedUntil) {
            return null;
        }
        if (FAILED_GOALS.size() > 256) {
            FAILED_GOALS.values()
                    .removeIf(until -> until < now);
        }
        // Budget is spent only when a search actually runs, not on the early returns above.
        budgetUsed++;
        List<BlockPos> result = search(level, mob, start, goal);
        if (result == null) {
            FAILED_GOALS.put(goal.asLong(), now + FAILED_GOAL_TICKS);
        }
        return result;
    }

    @org.jetbrains.annotations.Nullable
    private static List<BlockPos> search(ServerLevel level, Mob mob, BlockPos start, BlockPos goal) {
        // Wooden doors count as passable only for ground navigation that can open doors.
        boolean doors = mob.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation g
                && g.canOpenDoors();
        int minX = Math.min(start.getX(), goal.getX()) - MARGIN;
        int maxX = Math.max(start.getX(), goal.getX()) + MARGIN;
        int minZ = Math.min(start.getZ(), goal.getZ()) - MARGIN;
        int maxZ = Math.max(start.getZ(), goal.getZ()) + MARGIN;

        PriorityQueue<Node> open = new PriorityQueue<>();
        Map<Long, Double> best = new HashMap<>();
        open.add(new Node(start, 0.0, heuristic(start, goal), null));
        best.put(start.asLong(), 0.0);

        int visited = 0;
        while (!open.isEmpty() && visited < MAX_NODES) {
            Node current = open.poll();
            Double known = best.get(current.pos.asLong());
            // Entries are never removed on improvement, so an older, costlier entry for the same
            // position is skipped here.
            if (known != null && known < current.g - 1.0e-6) continue; // stale queue entry
            visited++;
            // The goal test runs when a node is polled, not when it is queued, so the cheapest
            // route within the goal tolerance wins.
            if (isGoal(current.pos, goal)) {
                return toList(current);
            }
            for (int[] dir : DIRECTIONS) {
                int dx = dir[0];
                int dz = dir[1];
                boolean diagonal = dx != 0 && dz != 0;
                BlockPos from = current.pos;
                // No cutting a corner between two solid blocks to reach a diagonal.
                if (diagonal
                        && !(bodyFits(level, from.offset(dx, 0, 0), doors)
                                && bodyFits(level, from.offset(0, 0, dz), doors))) continue;
                BlockPos side = from.offset(dx, 0, dz);
                // Bounds are checked on the side column; step-ups and falls stay in that column.
                if (side.getX() < minX || side.getX() > maxX || side.getZ() < minZ || side.getZ() > maxZ) continue;
                double step = diagonal ? 1.4142 : 1.0;
                BlockPos next = null;
                double cost = step;
                if (standable(level, side, doors)) {
                    next = side;
                } else if (!diagonal && !bodyFits(level, side, doors)
                        && standable(level, side.above(), doors)
                        && passable(level, from.above(2), doors)) {
                    next = side.above(); // one-block step up
                    cost += 0.5;
                } else if (bodyFits(level, side, doors)) {
                    // A fall of two blocks costs 1.0 + 0.4 = 1.4; scanning stops at the first
                    // solid block that is not standable.
                    for (int down = 1; down <= 3; down++) {
                        BlockPos below = side.below(down);
                        if (standable(level, below, doors)) {
                            next = below; // fall down to solid ground
                            cost += 0.2 * down;
                            break;
                        }
                        if (!passable(level, below, doors)) break; // can't fall through this
                    }
                }
                if (next == null) continue;
                double g = current.g + cost;
                Double previous = best.get(next.asLong());
                // Only a strictly cheaper cost replaces a known one, so equal-cost routes are not
                // queued twice.
                if (previous != null && previous <= g) continue;
                best.put(next.asLong(), g);
                open.add(new Node(next, g, g + heuristic(next, goal), current));
            }
        }
        return null;
    }

    private static boolean isGoal(BlockPos pos, BlockPos goal) {
        int dx = pos.getX() - goal.getX();
        int dz = pos.getZ() - goal.getZ();
        // dx² + dz² ≤ 2 accepts the goal and its eight neighbours: (1,1) gives 2 and passes, (2,0)
        // gives 4 and fails.
        return dx * dx + dz * dz <= 2 && Math.abs(pos.getY() - goal.getY()) <= 1;
    }

    /** Octile distance with a mild preference for flat routes. */
    private static double heuristic(BlockPos a, BlockPos b) {
        int dx = Math.abs(a.getX() - b.getX());
        int dz = Math.abs(a.getZ() - b.getZ());
        // For dx=3, dz=1, dy=2 this gives 3 + 0.4142 + 1 = 4.4142.
        return Math.max(dx, dz) + 0.4142 * Math.min(dx, dz) + 0.5 * Math.abs(a.getY() - b.getY());
    }

    private static List<BlockPos> toList(Node end) {
        List<BlockPos> result = new ArrayList<>();
        // The start node has no parent and is left out, so a start already at the goal yields an
        // empty list.
        for (Node node = end; node != null && node.parent != null; node = node.parent) {
            result.add(node.pos);
        }
        Collections.reverse(result);
        return result;
    }

    // A node is where the mob's feet go: body fits and there is ground below.
    private static boolean standable(ServerLevel level, BlockPos pos, boolean doors) {
        // The ground below must not be passable and must not be dangerous.
        if (!bodyFits(level, pos, doors)) return false;
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        if (passable(level, below, doors) && !ground.is(Blocks.SCAFFOLDING)) return false; // nothing to stand on
        return !dangerous(ground);
    }

    private static boolean bodyFits(ServerLevel level, BlockPos pos, boolean doors) {
        return passable(level, pos, doors) && passable(level, pos.above(), doors);
    }

    private static boolean passable(ServerLevel level, BlockPos pos, boolean doors) {
        // Blocks in unloaded chunks count as solid.
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        if (dangerous(state)) return false;
        // Doors are checked before the collision shape, so a closed wooden door passes when doors
        // are allowed.
        if (doors && state.is(net.minecraft.tags.BlockTags.WOODEN_DOORS)) return true;
        if (state.is(Blocks.SCAFFOLDING)) return false;
        return state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Used both for blocks the body passes through and for the ground stood on.
     */
    private static boolean dangerous(BlockState state) {
        return state.is(BreakBuildGoal.DANGEROUS)
                || state.is(net.minecraft.tags.BlockTags.FIRE)
                || state.getFluidState().is(net.minecraft.world.level.material.Fluids.LAVA)
                || state.getFluidState().is(net.minecraft.world.level.material.Fluids.FLOWING_LAVA);
    }
}
