// Stand-in for Epic Fight's StaticAnimation (not the real class): an animation bound to an accessor and an armature.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.model.Armature;

public class StaticAnimation extends DynamicAnimation {
    public StaticAnimation(boolean repeat, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, Armature armature) {
        this(repeat ? 20 : 10, accessor, armature);
    }

    public StaticAnimation(int totalTicks, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, Armature armature) {
        super(totalTicks);
    }
}
