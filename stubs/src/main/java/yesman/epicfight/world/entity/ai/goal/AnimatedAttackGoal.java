// Stand-in for Epic Fight's AnimatedAttackGoal (not the real class): a patched mob's melee attack, played as an animation.
package yesman.epicfight.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;

public class AnimatedAttackGoal extends Goal {
    private static final AnimationManager.AnimationAccessor<AttackAnimation> MOB_ATTACK = AnimationManager.AnimationAccessor.create(
            ResourceLocation.fromNamespaceAndPath("epicfight", "biped/combat/mob_attack"),
            accessor -> new AttackAnimation(16, accessor, Armatures.BIPED));

    private final HumanoidMobPatch<?> patch;
    private final PathfinderMob mob;

    public AnimatedAttackGoal(HumanoidMobPatch<?> patch) {
        this.patch = patch;
        this.mob = patch.getOriginal();
        setFlags(EnumSet.of(Flag.LOOK));
    }

    private boolean inReach(LivingEntity target) {
        double reach = mob.getBbWidth() * 2.0 + target.getBbWidth();
        return mob.distanceToSqr(target) <= reach * reach;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && inReach(target) && !patch.getEntityState().inaction();
    }

    @Override
    public void start() {
        LivingEntity target = mob.getTarget();
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        patch.playAnimationSynchronized(MOB_ATTACK, 0.0F);
        mob.swing(InteractionHand.MAIN_HAND);
        // This stub deals the damage at once, as the animation starts, whereas in Epic Fight an
        // attack animation hurts targets during its own hit phase.
        mob.doHurtTarget(target);
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }
}
