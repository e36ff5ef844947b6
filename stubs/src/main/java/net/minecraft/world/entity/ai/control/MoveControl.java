// Stand-in for Minecraft's MoveControl (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Moves the mob a straight step per tick toward the wanted position (or sideways when strafing); blocks stop it. */
public class MoveControl {
    /** Blocks per tick for a movement-speed attribute of 1.0 at speed modifier 1.0. */
    private static final double STEP_PER_SPEED = 0.5;

    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.25;
    }

    protected double step() {
        return mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier * STEP_PER_SPEED;
    }

    public void tick() {
        if (operation == Operation.MOVE_TO) {
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz), step = step();
            if (Math.abs(dx) > 1.0E-4 || Math.abs(dz) > 1.0E-4) {
                float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
                mob.setYRot(yaw);
                mob.setYBodyRot(yaw);
            }
            if (dist <= step || dist < 1.0E-3) {
                if (move(dx, dy, dz)) operation = Operation.WAIT;
            } else if (step > 0) {
                double f = step / dist;
                move(dx * f, dy * f, dz * f);
            }
        } else if (operation == Operation.STRAFE) {
            double yaw = Math.toRadians(mob.getYRot()), step = step();
            double sin = Math.sin(yaw), cos = Math.cos(yaw);
            double mx = (-sin * strafeForwards - cos * strafeRight), mz = (cos * strafeForwards - sin * strafeRight);
            double len = Math.sqrt(mx * mx + mz * mz);
            if (len > 1.0E-4) move(mx / len * step, 0, mz / len * step);
            operation = Operation.WAIT;
        }
    }

    /** Moves the body unless blocks stop it: against a wall it climbs a ladder it stands in, steps up onto
     *  a block at most one high, or slides along the wall. A body already stuck in blocks moves freely.
     *  Returns whether the whole move was made. */
    private boolean move(double dx, double dy, double dz) {
        net.minecraft.world.phys.AABB box = mob.getBoundingBox();
        if (blocked(box) || !blocked(box.move(dx, dy, dz))) {
            mob.setPos(mob.getX() + dx, mob.getY() + dy, mob.getZ() + dz);
            return true;
        }
        if (mob.onClimbable()) {
            if (!blocked(box.move(0, 0.2, 0))) mob.setPos(mob.getX(), mob.getY() + 0.2, mob.getZ());
            return false;
        }
        double up = Math.floor(mob.getY() + 1.0E-7) + 1.0 - mob.getY();
        if (!blocked(box.move(dx, up, dz))) mob.setPos(mob.getX() + dx, mob.getY() + up, mob.getZ() + dz);
        else if (dx != 0 && !blocked(box.move(dx, 0, 0))) mob.setPos(mob.getX() + dx, mob.getY(), mob.getZ());
        else if (dz != 0 && !blocked(box.move(0, 0, dz))) mob.setPos(mob.getX(), mob.getY(), mob.getZ() + dz);
        return false;
    }

    /** Whether block collision shapes (climbables left out: the body stands in them) cut into the box. */
    private boolean blocked(net.minecraft.world.phys.AABB box) {
        var level = mob.level();
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(net.minecraft.util.Mth.floor(box.minX),
                net.minecraft.util.Mth.floor(box.minY), net.minecraft.util.Mth.floor(box.minZ), net.minecraft.util.Mth.floor(box.maxX),
                net.minecraft.util.Mth.floor(box.maxY), net.minecraft.util.Mth.floor(box.maxZ))) {
            var state = level.getBlockState(pos);
            if (state.is(net.minecraft.tags.BlockTags.CLIMBABLE)) continue;
            for (net.minecraft.world.phys.AABB b : state.getCollisionShape(level, pos).move(pos).toAabbs()) if (b.intersects(box)) return true;
        }
        return false;
    }

    protected enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
