// Stand-in for Minecraft's Raider (not the real class): only the members the mod calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.level.Level;

public abstract class Raider extends PatrollingMonster {
    private boolean canJoinRaid;

    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public boolean canJoinRaid() { return canJoinRaid; }
    public void setCanJoinRaid(boolean b) { canJoinRaid = b; }
    public boolean hasActiveRaid() { return false; }
    public Raid getCurrentRaid() { return null; }
}
