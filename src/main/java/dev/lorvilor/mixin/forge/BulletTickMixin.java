/*
 * Hooks the end of every kinetic bullet's tick and passes the bullet, wrapped in an EntityTick
 * record, to the suppression handler.
 */
package dev.lorvilor.mixin.forge;

import com.tacz.guns.entity.EntityKineticBullet;

import dev.lorvilor.compat.tacz.SuppressionHandler;
import dev.lorvilor.platform.EntityTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityKineticBullet.class)
public abstract class BulletTickMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void lorvilor$afterTick(CallbackInfo ci) {
        // The cast through Object is needed because this mixin class is not a bullet type at
        // compile time, though at runtime this is the bullet.
        SuppressionHandler.onEntityTick(new EntityTick((EntityKineticBullet) (Object) this));
    }
}
