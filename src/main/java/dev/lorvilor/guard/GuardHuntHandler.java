package dev.lorvilor.guard;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.raid.Raider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Zombies, Skelette und Illager bekommen beim Betreten der Welt ein Zielziel gegen Waffenwaechter,
 * wie sie es gegen Eisengolems haben.
 */
public final class GuardHuntHandler {

    /**
     * Lower priorities run first in the target selector.
     */
    private static final int PRIORITY = 3;

    private GuardHuntHandler() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Goals are only added on the logical server.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(mob instanceof Zombie
                || mob instanceof AbstractSkeleton
                || mob instanceof Raider)) return;
        // Neutrale Mobs (z. B. Zombifizierte Piglins) greifen nicht von selbst an.
        if (mob instanceof NeutralMob) return;
        // Beim erneuten Laden nicht doppelt hinzufuegen.
        for (WrappedGoal wrapped : mob.targetSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof HuntGoal) return;
        }
        mob.targetSelector.addGoal(PRIORITY, new HuntGoal(mob));
    }

    /**
     * Wie NearestAttackableTargetGoal, aber nur gegen Waffenwaechter, solange monsters_attack_guards
     * an ist und die Fraktionen nicht verbuendet sind.
     */
    private static final class HuntGoal extends NearestAttackableTargetGoal<ArmedGuard> {

        HuntGoal(Mob mob) {
            // 10 is the random interval between target searches. true requires line of sight, and
            // false skips the reachability check.
            super(mob, ArmedGuard.class, 10, true, false,
                    target -> allowed(mob, target));
        }

        /**
         * This runs for each candidate on every search, so config changes take effect without
         * re-adding the goal.
         */
        private static boolean allowed(Mob mob, LivingEntity target) {
            ArmedGuardConfig cfg = Config.ARMED_GUARD;
            // The null check covers the time before the config class has built ARMED_GUARD.
            return cfg != null
                    && Config.SPEC.isLoaded()
                    && cfg.monstersAttack.get()
                    && Factions.relation(mob, target) != Relation.ALLY;
        }
    }
}
