// Stand-in for Minecraft's MoveControl (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Moves the mob a straight step per tick toward the wanted position (or sideways when strafing). */
public class MoveControl {
    /** Blocks per tick for a movement-speed attribute of 1.0 at speed modifier 1.0. */
    private static final double STEP_PER_SPEED = 0.5;

    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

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
                mob.setPos(wantedX, wantedY, wantedZ);
                operation = Operation.WAIT;
            } else if (step > 0) {
                double f = step / dist;
                mob.setPos(mob.getX() + dx * f, mob.getY() + dy * f, mob.getZ() + dz * f);
            }
        } else if (operation == Operation.STRAFE) {
            double yaw = Math.toRadians(mob.getYRot()), step = step();
            double sin = Math.sin(yaw), cos = Math.cos(yaw);
            double mx = (-sin * strafeForwards - cos * strafeRight), mz = (cos * strafeForwards - sin * strafeRight);
            double len = Math.sqrt(mx * mx + mz * mz);
            if (len > 1.0E-4) mob.setPos(mob.getX() + mx / len * step, mob.getY(), mob.getZ() + mz / len * step);
            operation = Operation.WAIT;
        }
    }

    protected enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
