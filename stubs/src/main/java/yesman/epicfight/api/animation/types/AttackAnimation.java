// Stand-in for Epic Fight's AttackAnimation (not the real class): an attack whose play speed follows the holder's attack speed.
package yesman.epicfight.api.animation.types;

import net.minecraft.world.entity.ai.attributes.Attributes;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AttackAnimation extends StaticAnimation {
    public AttackAnimation(int totalTicks, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, Armature armature) {
        super(totalTicks, accessor, armature);
    }

    /** Attack speed 4 (a bare hand) plays at 1.0; slower weapons play slower. */
    public float getPlaySpeed(LivingEntityPatch<?> patch, DynamicAnimation animation) {
        var attribute = patch.getOriginal().getAttribute(Attributes.ATTACK_SPEED);
        return attribute == null ? 1.0F : (float) attribute.getValue() / 4.0F;
    }
}
