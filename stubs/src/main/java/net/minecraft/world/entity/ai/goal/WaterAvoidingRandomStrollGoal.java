// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { super(mob, speed); }

    /** A random spot whose ground is dry. */
    @Override
    protected Vec3 getPosition() {
        for (int i = 0; i < 4; i++) {
            Vec3 pos = super.getPosition();
            if (pos == null) return null;
            if (mob.level().getFluidState(BlockPos.containing(pos.x, pos.y, pos.z)).isEmpty()) return pos;
        }
        return null;
    }
}
