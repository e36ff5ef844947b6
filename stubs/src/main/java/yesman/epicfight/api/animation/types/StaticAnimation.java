// Stand-in for Epic Fight's StaticAnimation (not the real class): an animation bound to an accessor and an armature.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.model.Armature;

public class StaticAnimation extends DynamicAnimation {
    private final AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor;
    private final Armature armature;

    public StaticAnimation(boolean repeat, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, Armature armature) {
        this(repeat ? 20 : 10, accessor, armature);
    }

    public StaticAnimation(int totalTicks, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, Armature armature) {
        super(totalTicks);
        this.accessor = accessor;
        this.armature = armature;
    }

    public AnimationManager.AnimationAccessor<? extends StaticAnimation> getAccessor() { return accessor; }
    public Armature getArmature() { return armature; }
}
