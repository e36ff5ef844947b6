// Stand-in for Minecraft's JumpControl (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }

    public void jump() { jump = true; }

    /** A jump lifts the mob off the ground (or up through water). */
    public void tick() {
        if (!jump) return;
        jump = false;
        var v = mob.getDeltaMovement();
        if (mob.isInWater()) mob.setDeltaMovement(v.x, Math.max(v.y, 0.04), v.z);
        else if (mob.onGround()) {
            mob.setDeltaMovement(v.x, 0.42, v.z);
            mob.setOnGround(false);
        }
    }
}
