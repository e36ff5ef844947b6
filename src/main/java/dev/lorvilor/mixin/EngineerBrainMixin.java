package dev.lorvilor.mixin;

import dev.lorvilor.factions.BreakBuildGoal;
import dev.lorvilor.factions.CaravanManager;
import dev.lorvilor.factions.SiegeManager;
import dev.lorvilor.mercenary.Mercenaries;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two brain hooks:
 *
 *  1. HEAD — skips the brain tick for engineers, passive caravan mobs and
 *     mercenaries;
 *  2. TAIL — keeps a mob moving toward its current route waypoint, if it has one.
 */
@Mixin(Brain.class)
public abstract class EngineerBrainMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void lorvilor$engineerNoBrain(ServerLevel level, LivingEntity entity, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole brain tick, and the TAIL hook below is then skipped
        // too for these mobs.
        if (SiegeManager.isEngineer(entity) || CaravanManager.isPassive(entity)
                || Mercenaries.isMercenary(entity)) ci.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void lorvilor$followRoute(ServerLevel level, LivingEntity entity, CallbackInfo ci) {
        if (!(entity instanceof Mob mob)) return;
        // Runs after every normal brain tick; without a waypoint, navigation is left to the brain.
        BlockPos waypoint = BreakBuildGoal.brainWaypoint(mob);
        if (waypoint == null) return;
        PathNavigation nav = mob.getNavigation();
        BlockPos current = nav.getTargetPos();
        // re-issue the move when navigation stopped or is heading somewhere else
        if (nav.isDone() || current == null || !current.equals(waypoint)) {
            // Aims at the block centre (+0.5 on X and Z) with speed modifier 1.0.
            nav.moveTo(waypoint.getX() + 0.5, waypoint.getY(), waypoint.getZ() + 0.5, 1.0);
        }
    }
}
