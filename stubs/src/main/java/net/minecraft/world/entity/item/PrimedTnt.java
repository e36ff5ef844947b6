// Stand-in for Minecraft's PrimedTnt (not the real class): only the members the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Counts its fuse down each tick, then explodes through level.explode (power 4, TNT interaction). */
public class PrimedTnt extends Entity {
    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.TNT, level);
        setPos(x, y, z);
        double angle = level.random.nextDouble() * Math.PI * 2;
        setDeltaMovement(-Math.sin(angle) * 0.02, 0.2, -Math.cos(angle) * 0.02);
        setOnGround(false);
        setOldPosAndRot();
        this.owner = owner;
    }

    public void setFuse(int fuse) { this.fuse = fuse; }
    public LivingEntity getOwner() { return owner; }

    @Override
    public void tick() {
        super.tick();
        applyMotion();
        // Only counts down and explodes; Minecraft's PrimedTnt also handles water pushing and, on
        // the client, spawns smoke particles while the fuse burns.
        if (--fuse <= 0) {
            discard();
            if (!level().isClientSide()) level().explode(this, getX(), getY(0.0625), getZ(), 4.0f, Level.ExplosionInteraction.TNT);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("fuse", (short) fuse); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { fuse = tag.getShort("fuse"); }
}
