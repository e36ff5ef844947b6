// Stand-in for Epic Fight's LivingEntityPatch (not the real class): held-item capabilities and the playing animation (inert, timed only).
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

public class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    private long busyUntil;

    public LivingEntityPatch(T original) {
        super(original);
    }

    public CapabilityItem getHoldingItemCapability(InteractionHand hand) {
        return CapabilityItem.of(original.getItemInHand(hand));
    }

    /** In action while the last played animation runs. */
    public EntityState getEntityState() {
        return new EntityState(original.level().getGameTime() < busyUntil);
    }

    public void playAnimationSynchronized(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation, float transitionTime) {
        busyUntil = original.level().getGameTime() + animation.get().getTotalTicks();
    }
}
