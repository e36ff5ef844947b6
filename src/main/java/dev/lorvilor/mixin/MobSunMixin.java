package dev.lorvilor.mixin;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.settlement.Residents;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps mercenaries from burning in the sun, and war mobs and residents too when
 * the config is loaded and war sun protection is enabled.
 */
@Mixin(Mob.class)
public abstract class MobSunMixin {

    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void lorvilor$warSunProtection(CallbackInfoReturnable<Boolean> cir) {
        Mob self = (Mob) (Object) this;
        // Mercenaries are exempt whatever the config says. The isLoaded check keeps config values
        // from being read before the spec loads.
        if (Mercenaries.isMercenary(self)
                || (Config.SPEC.isLoaded() && Config.FW_WAR_SUN_PROTECTION.get()
                && (Factions.isWarMob(self) || Residents.isResident(self)))) {
            // False means this tick never counts as a sun-burn tick.
            cir.setReturnValue(false);
        }
    }

    /**
     * Mercenaries never despawn.
     */
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void lorvilor$mercenaryStays(CallbackInfo ci) {
        // Cancelling at HEAD skips every removal checkDespawn would otherwise perform.
        if (Mercenaries.isMercenary((Mob) (Object) this)) ci.cancel();
    }
}
