package dev.lorvilor.mixin;

import dev.lorvilor.compat.EpicFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets selected mobs render with their normal vanilla model instead of
 * EpicFight's override, as decided by
 * {@link dev.lorvilor.compat.EpicFight#renderVanilla}.
 *
 * The target type is named by string, since EpicFight is optional.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", remap = false)
public abstract class EpicFightRenderMixin {

    /** {@code overrideRender()Z} on EpicFight's LivingEntityPatch. */
    @Inject(method = "overrideRender", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void lorvilor$vanillaModelForRanged(CallbackInfoReturnable<Boolean> cir) {
        // The patch itself is passed. Returning false from overrideRender leaves the vanilla
        // renderer in charge. require = 0 lets loading go on when the method is absent.
        if (EpicFight.renderVanilla(this)) cir.setReturnValue(false);
    }
}
