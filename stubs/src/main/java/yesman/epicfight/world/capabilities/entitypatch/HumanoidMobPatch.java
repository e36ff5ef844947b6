// Stand-in for Epic Fight's HumanoidMobPatch (not the real class): the patch of a two-armed mob.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.PathfinderMob;

public class HumanoidMobPatch<T extends PathfinderMob> extends LivingEntityPatch<T> {
    public HumanoidMobPatch(T original) {
        super(original);
    }
}
