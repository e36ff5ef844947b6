// Stand-in for Epic Fight's CustomHumanoidMobPatch (not the real class): a humanoid patch given by a data file (epicfight_mobpatch).
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.PathfinderMob;

public class CustomHumanoidMobPatch<T extends PathfinderMob> extends HumanoidMobPatch<T> {
    public CustomHumanoidMobPatch(T original) {
        super(original);
    }
}
