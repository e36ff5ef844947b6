// Stand-in for Minecraft's GoalSelector (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Runs goals by priority: a goal starts when it can be used and each of its flags is free or held by a
 *  replaceable goal of worse priority; running goals stop when they can no longer continue. */
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean canUse() { return false; }
    }) {
        @Override public boolean isRunning() { return false; }
    };

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /**
     * Nothing in this stub adds to this set, so the disabled-flag checks in tick never fire;
     * Minecraft's GoalSelector fills it through disableControlFlag and setControlFlag.
     */
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (filter.test(w.getGoal())) {
                if (w.isRunning()) w.stop();
                availableGoals.remove(w);
            }
        }
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.getGoal() == goal) {
                if (w.isRunning()) w.stop();
                availableGoals.remove(w);
            }
        }
    }

    private static boolean usesDisabled(WrappedGoal goal, EnumSet<Goal.Flag> disabled) {
        for (Goal.Flag f : goal.getFlags()) if (disabled.contains(f)) return true;
        return false;
    }

    private static boolean canReplaceAll(WrappedGoal goal, Map<Goal.Flag, WrappedGoal> locked) {
        for (Goal.Flag f : goal.getFlags()) {
            if (!locked.getOrDefault(f, NO_GOAL).canBeReplacedBy(goal)) return false;
        }
        return true;
    }

    public void tick() {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() && (usesDisabled(w, disabledFlags) || !w.canContinueToUse())) w.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() || usesDisabled(w, disabledFlags) || !canReplaceAll(w, lockedFlags) || !w.canUse()) continue;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal previous = lockedFlags.getOrDefault(f, NO_GOAL);
                previous.stop();
                lockedFlags.put(f, w);
            }
            w.start();
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() && (tickAll || w.requiresUpdateEveryTick())) w.tick();
        }
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
}
