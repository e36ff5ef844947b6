/*
 * Replaces the pillager's arm pose at the start of getArmPose: casting wins over a held gun, and
 * with neither the vanilla pose is used.
 */
package dev.lorvilor.mixin;

import dev.lorvilor.compat.CastingState;
import dev.lorvilor.weapons.Guns;

import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Pillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds a gun like a crossbow. A casting pillager shows the spellcasting pose
 * instead.
 */
@Mixin(Pillager.class)
public abstract class PillagerArmPoseMixin {

    @Inject(method = "getArmPose", at = @At("HEAD"), cancellable = true)
    private void lorvilor$holdGunLikeCrossbow(CallbackInfoReturnable<AbstractIllager.IllagerArmPose> cir) {
        Pillager self = (Pillager) (Object) this;
        // Casting is tested first, so a pillager that both casts and holds a gun shows the
        // spellcasting pose.
        if (CastingState.isCasting(self)) {
            cir.setReturnValue(AbstractIllager.IllagerArmPose.SPELLCASTING);
            // setReturnValue does not leave the handler, so without this return the gun check
            // below could overwrite the pose.
            return;
        }
        // No aggression check here: any gun in the main hand gives the crossbow pose.
        if (Guns.isGun(self.getMainHandItem()))
            cir.setReturnValue(AbstractIllager.IllagerArmPose.CROSSBOW_HOLD);
    }
}
