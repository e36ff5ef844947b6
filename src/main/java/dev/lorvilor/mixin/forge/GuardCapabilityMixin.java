package dev.lorvilor.mixin.forge;

import dev.lorvilor.pouch.GuardAmmoHandler;

import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tallestegg.guardvillagers.entities.Guard;

/**
 * Exposes a GuardAmmoHandler as the Guard's item handler capability.
 *
 * We inject at HEAD so that ForgeCapabilities.ITEM_HANDLER is intercepted
 * before any other capability checks in Guard.getCapability().
 */
@Mixin(value = Guard.class, remap = false)
public abstract class GuardCapabilityMixin {

    @Inject(method = "getCapability", at = @At("HEAD"), cancellable = true)
    private <T> void lorvilor$ammoHandler(
            Capability<T> capability,
            Direction side,
            CallbackInfoReturnable<LazyOptional<T>> cir) {
        // Capabilities are singletons, so identity comparison is enough; any other capability
        // leaves the return value unset and falls through to the Guard's own getCapability.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // The cast goes through Object because this mixin class is not declared as a Guard; at
            // runtime its code runs inside Guard, so the cast always holds.
            Guard g = (Guard) (Object) this;
            // Always override the Guard's own item handler
            cir.setReturnValue(LazyOptional.of(() -> new GuardAmmoHandler(g)).cast());
        }
    }
}
