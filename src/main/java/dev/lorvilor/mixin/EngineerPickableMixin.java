/*
 * Runs at the start of LivingEntity.isPickable and forces false for shielded engineers on the
 * server, leaving the client and every other entity to the normal method.
 */
package dev.lorvilor.mixin;

import dev.lorvilor.factions.SiegeManager;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes engineers non-pickable on the server while they are shielded.
 */
@Mixin(LivingEntity.class)
public abstract class EngineerPickableMixin {

    /**
     * Setting a return value at HEAD cancels the rest of the method, so the vanilla pick rules
     * never run for the matched case.
     */
    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void lorvilor$engineerNotPickable(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Both shield and engineer checks must pass; on the client the condition always fails.
        if (!self.level().isClientSide() && SiegeManager.isShielded(self)
                && SiegeManager.isEngineer(self)) cir.setReturnValue(false);
    }
}
