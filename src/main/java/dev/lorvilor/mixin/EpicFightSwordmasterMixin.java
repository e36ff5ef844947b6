package dev.lorvilor.mixin;

import dev.lorvilor.compat.EpicFightPassives;

import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;

/**
 * Gives a swordmaster passive holder a faster swing: attack animations with a
 * sword, longsword, tachi or uchigatana in the main hand play 30% faster.
 *
 * The target type is named by string, same as {@link EpicFightRenderMixin},
 * since EpicFight is optional.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.animation.types.AttackAnimation", remap = false)
public abstract class EpicFightSwordmasterMixin {

    /**
     * RETURN lets the multiplier scale the speed the animation already computed. require = 0 keeps
     * loading when the method is absent.
     */
    @Inject(method = "getPlaySpeed", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void lorvilor$swordmaster(LivingEntityPatch<?> patch, DynamicAnimation motion,
                                              CallbackInfoReturnable<Float> cir) {
        // A null patch or a non-swordmaster keeps the original speed.
        if (patch == null || !EpicFightPassives.isSwordmaster(patch.getOriginal())) return;
        CapabilityItem hand = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        // With no main-hand capability, the speed stays unchanged.
        if (hand == null) return;
        WeaponCategory category = hand.getWeaponCategory();
        if (category == CapabilityItem.WeaponCategories.SWORD
                || category == CapabilityItem.WeaponCategories.LONGSWORD
                || category == CapabilityItem.WeaponCategories.TACHI
                || category == CapabilityItem.WeaponCategories.UCHIGATANA) {
            // For example, a play speed of 1.0 becomes 1.3, and 0.8 becomes 1.04.
            cir.setReturnValue(cir.getReturnValue() * 1.30F);
        }
    }
}
