// Stand-in for Epic Fight's AttackAnimation (not the real class): an attack whose play speed follows the holder's attack speed.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.model.Armature;

public class AttackAnimation extends StaticAnimation {
    public AttackAnimation(int totalTicks, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, Armature armature) {
        super(totalTicks, accessor, armature);
    }
}
