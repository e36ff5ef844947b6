// Stand-in for Minecraft's PatrollingMonster (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class PatrollingMonster extends Monster {
    private BlockPos patrolTarget;
    private boolean patrolLeader, patrolling;

    protected PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) {
        super(type, level);
    }

    public boolean isPatrolLeader() { return patrolLeader; }
    public void setPatrolLeader(boolean b) {
        patrolLeader = b;
        patrolling = true;
    }
    public boolean isPatrolling() { return patrolling; }
    public BlockPos getPatrolTarget() { return patrolTarget; }
    public void setPatrolTarget(BlockPos pos) {
        patrolTarget = pos;
        patrolling = true;
    }
    public boolean hasPatrolTarget() { return patrolTarget != null; }
    public boolean canBeLeader() { return true; }
}
