// Stand-in for Epic Fight's AimAnimation (not the real class): a hold animation with mid, up, down and lying clips.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.model.Armature;

public class AimAnimation extends StaticAnimation {
    public AimAnimation(boolean repeat, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, String mid,
                        String up, String down, String lying, Armature armature) {
        super(repeat, accessor, armature);
    }
}
