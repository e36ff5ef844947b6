/*
 * Overrides the arm pose of both piglins and piglin brutes before vanilla computes it; the one
 * injected method is applied to each target class.
 */
package dev.lorvilor.mixin;

import dev.lorvilor.weapons.Guns;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinArmPose;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds an equipped gun like a crossbow, but only while the piglin is aggressive.
 */
@Mixin({Piglin.class, PiglinBrute.class})
public abstract class PiglinArmPoseMixin {

    // At HEAD, setting a return value cancels vanilla getArmPose; if the check fails nothing is
    // set and the normal pose logic decides.
    @Inject(method = "getArmPose", at = @At("HEAD"), cancellable = true)
    private void lorvilor$aimGun(CallbackInfoReturnable<PiglinArmPose> cir) {
        Mob self = (Mob) (Object) this;
        // Aggression is tested first, so a calm piglin holding a gun keeps the vanilla pose.
        if (self.isAggressive() && Guns.isGun(self.getMainHandItem()))
            cir.setReturnValue(PiglinArmPose.CROSSBOW_HOLD);
    }
}
