package dev.lorvilor.mixin;

import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.WarMember;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops same-side faction members from shoving each other. Only WarMembers with
 * the same war and side are kept from pushing each other; everything else is
 * still pushed normally.
 */
@Mixin(LivingEntity.class)
public abstract class AllyPushMixin {

    @Inject(method = "doPush", at = @At("HEAD"), cancellable = true)
    private void lorvilor$noAllyPush(Entity entity, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Only the server skips ally pushes; on the client every push still runs normally.
        if (self.level().isClientSide()) return;
        WarMember mine = Factions.member(self);
        if (mine == null) return;
        WarMember theirs = Factions.member(entity);
        // A pushed entity with no membership is still pushed. Both war and side must match under
        // == for the push to be cancelled.
        if (theirs != null && theirs.war() == mine.war() && theirs.side() == mine.side()) {
            ci.cancel();
        }
    }
}
