package dev.lorvilor.mixin.client;

import dev.lorvilor.client.SpellCastClient;
import dev.lorvilor.compat.CastingState;

import net.minecraft.client.model.HumanoidModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tallestegg.guardvillagers.client.models.GuardModel;
import tallestegg.guardvillagers.common.entities.Guard;

/** Cast pose for Guard Villagers. The inject runs after {@code GuardModel.setupAnim}
 *  has set the base pose, and while the guard is casting, poses its arms over it. */
@Mixin(value = GuardModel.class, remap = false)
public abstract class GuardModelCastMixin {

    /**
     * require = 0 lets loading continue if this signature is absent; guards then show no cast
     * pose.
     */
    @Inject(method = "setupAnim(Ltallestegg/guardvillagers/common/entities/Guard;FFFFF)V",
            at = @At("TAIL"), require = 0)
    private void lorvilor$castPose(Guard guard, float limbSwing, float limbSwingAmount,
                                           float ageInTicks, float netHeadYaw, float headPitch,
                                           CallbackInfo ci) {
        if (CastingState.isCasting(guard)) {
            // The double cast reaches the arm parts of the model this mixin targets.
            HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
            // ageInTicks drives the timing of the cast animation.
            SpellCastClient.applyPose(self.rightArm, self.leftArm, ageInTicks);
        }
    }
}
