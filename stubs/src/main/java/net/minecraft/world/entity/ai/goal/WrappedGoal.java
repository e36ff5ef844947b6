// Stand-in for Minecraft's WrappedGoal (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** A running goal gives up its flags to a goal of a strictly better (lower) priority, if it allows it. */
    public boolean canBeReplacedBy(WrappedGoal other) { return isInterruptable() && other.getPriority() < getPriority(); }

    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public boolean isInterruptable() { return goal.isInterruptable(); }
    @Override public void start() {
        if (running) return;
        running = true;
        goal.start();
    }
    @Override public void stop() {
        if (!running) return;
        running = false;
        goal.stop();
    }
    @Override public boolean requiresUpdateEveryTick() { return goal.requiresUpdateEveryTick(); }
    @Override protected int adjustedTickDelay(int ticks) { return goal.adjustedTickDelay(ticks); }
    @Override public void tick() { goal.tick(); }
    @Override public void setFlags(EnumSet<Flag> flags) { goal.setFlags(flags); }
    @Override public EnumSet<Flag> getFlags() { return goal.getFlags(); }
    public boolean isRunning() { return running; }
    public int getPriority() { return priority; }
    public Goal getGoal() { return goal; }

    @Override
    public boolean equals(Object o) { return o instanceof WrappedGoal w && w.goal.equals(goal); }
    @Override
    public int hashCode() { return goal.hashCode(); }
}
