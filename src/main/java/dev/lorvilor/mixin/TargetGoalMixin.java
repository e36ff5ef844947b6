package dev.lorvilor.mixin;

import dev.lorvilor.factions.Factions;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops any target goal from continuing against a target that
 * {@link Factions#isForbiddenTarget} forbids. The mob's current target is
 * checked first, falling back to the goal's own target.
 */
@Mixin(TargetGoal.class)
public abstract class TargetGoalMixin {

    @Shadow
    @Final
    protected Mob mob;

    @Shadow
    protected LivingEntity targetMob;

    @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true)
    private void lorvilor$dropForbiddenTarget(CallbackInfoReturnable<Boolean> cir) {
        // The mob's live target is preferred, since it may differ from the targetMob the goal
        // stored.
        LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
        // Returning false ends the goal. An allowed or absent target leaves the vanilla check to
        // run.
        if (target != null && Factions.isForbiddenTarget(mob, target)) cir.setReturnValue(false);
    }
}
