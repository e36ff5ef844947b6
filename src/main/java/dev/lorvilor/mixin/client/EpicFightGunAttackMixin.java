package dev.lorvilor.mixin.client;

import dev.lorvilor.weapons.Guns;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With a gun in hand, Epic Fight must not play its attack animations. The target is named by
 * class name.
 *
 * Declared @Pseudo so a missing Epic Fight can't crash mixin config parsing.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch", remap = false)
public abstract class EpicFightGunAttackMixin {

    /**
     * require = 0 lets the injection be skipped when the method is absent; cancellable must stay
     * true, or setReturnValue will throw.
     */
    @Inject(method = "canPlayAttackAnimation", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private void lorvilor$noPunchWithGun(CallbackInfoReturnable<Boolean> cir) {
        // The player is null while no world is loaded, so Epic Fight's own check runs unchanged
        // then.
        var player = Minecraft.getInstance().player;
        // Only the main hand counts; an off-hand gun still allows the animations.
        if (player != null && Guns.isGun(player.getMainHandItem())) {
            cir.setReturnValue(false);
        }
    }
}
