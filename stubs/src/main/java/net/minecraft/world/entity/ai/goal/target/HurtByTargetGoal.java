// Stand-in for Minecraft's HurtByTargetGoal (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Targets whoever last hurt the mob (unless of an ignored class); optionally alerts mobs of its kind. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private Class<?>[] toIgnoreAlert = new Class<?>[0];
    private boolean alertSameType;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        if (attacker == null || mob.getLastHurtByMobTimestamp() == timestamp) return false;
        // Minecraft also refuses a player attacker while the universalAnger game rule is on; this
        // stub has no such check.
        for (Class<?> c : toIgnoreDamage) if (c.isAssignableFrom(attacker.getClass())) return false;
        return canAttack(attacker, true);
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... ignore) {
        alertSameType = true;
        toIgnoreAlert = ignore;
        return this;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType) alertOthers();
        super.start();
    }

    protected void alertOthers() {
        double range = getFollowDistance();
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(range, 10.0, range), e -> true)) {
            // When the mob is tameable, Minecraft alerts only mobs with the same owner; there is
            // no owner check here.
            if (other == mob || other.getTarget() != null || mob.getLastHurtByMob() == null || other.isAlliedTo(mob.getLastHurtByMob())) continue;
            boolean ignored = false;
            for (Class<?> c : toIgnoreAlert) if (other.getClass() == c) ignored = true;
            if (!ignored) alertOther(other, mob.getLastHurtByMob());
        }
    }

    protected void alertOther(Mob other, LivingEntity target) { other.setTarget(target); }
}
