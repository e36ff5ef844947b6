// Stand-in for Minecraft's SmallFireball (not the real class): only the members the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Sets what it hits on fire (5 damage), or the face of the block it hits. */
public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 direction) {
        super(EntityType.SMALL_FIREBALL, owner, direction, level);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        if (!target.fireImmune()) {
            target.igniteForSeconds(5);
            target.hurt(damageSources().fireball(this, getOwner()), 5.0f);
        }
        discard();
    }

    /** Lights the face it hit, when that spot is empty (a mob's fireball only with mobGriefing). */
    @Override
    protected void onHitBlock(BlockHitResult hit) {
        net.minecraft.core.BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        if (!level().isClientSide() && (!(getOwner() instanceof net.minecraft.world.entity.Mob)
                || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING))
                && level().getBlockState(pos).isAir()) {
            level().setBlockAndUpdate(pos, net.minecraft.world.level.block.BaseFireBlock.getState(level(), pos));
        }
        discard();
    }
}
