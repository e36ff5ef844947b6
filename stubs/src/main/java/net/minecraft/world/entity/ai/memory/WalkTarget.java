// Stand-in for Minecraft's WalkTarget (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final PositionTracker target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }
    public WalkTarget(BlockPos pos, float speed, int close) { this(new BlockPosTracker(pos), speed, close); }
    public WalkTarget(Vec3 pos, float speed, int close) { this(new BlockPosTracker(BlockPos.containing(pos.x, pos.y, pos.z)), speed, close); }
    public WalkTarget(Entity entity, float speed, int close) { this(new EntityTracker(entity, false), speed, close); }

    public PositionTracker getTarget() { return target; }
    public float getSpeedModifier() { return speedModifier; }
    public int getCloseEnoughDist() { return closeEnoughDist; }
}
