/*
 * Picks the vindicator's arm pose before vanilla does: spellcasting first, then a crossbow hold
 * for an aggressive gun holder, otherwise vanilla's own pose.
 */
package dev.lorvilor.mixin;

import dev.lorvilor.compat.CastingState;
import dev.lorvilor.weapons.Guns;

import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Vindicator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds a gun like a crossbow while the vindicator is aggressive (see
 * PillagerArmPoseMixin). The casting check takes priority.
 */
@Mixin(Vindicator.class)
public abstract class VindicatorArmPoseMixin {

    @Inject(method = "getArmPose", at = @At("HEAD"), cancellable = true)
    private void lorvilor$aimGun(CallbackInfoReturnable<AbstractIllager.IllagerArmPose> cir) {
        Vindicator self = (Vindicator) (Object) this;
        if (CastingState.isCasting(self)) {
            cir.setReturnValue(AbstractIllager.IllagerArmPose.SPELLCASTING);
            // Stops here so the gun branch below cannot replace the spellcasting pose set just
            // above.
            return;
        }
        // Both conditions must hold; a calm vindicator with a gun, or an aggressive one without,
        // leaves the return value unset and vanilla decides.
        if (self.isAggressive() && Guns.isGun(self.getMainHandItem()))
            cir.setReturnValue(AbstractIllager.IllagerArmPose.CROSSBOW_HOLD);
    }
}
