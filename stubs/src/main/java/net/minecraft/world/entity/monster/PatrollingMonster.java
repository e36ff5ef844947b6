// Stand-in for Minecraft's PatrollingMonster (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class PatrollingMonster extends Monster {
    private boolean patrolling;

    protected PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) {
        super(type, level);
    }

    public void setPatrolLeader(boolean b) {
        patrolling = true;
    }
    public boolean isPatrolling() { return patrolling; }
}
