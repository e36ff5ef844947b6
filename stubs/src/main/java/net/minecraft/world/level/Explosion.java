// Stand-in for Minecraft's Explosion (not the real class): measures which blocks and entities a blast reaches, then applies it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> hit = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = blockInteraction;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(this);
    }

    public Level level() { return level; }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof PrimedTnt tnt) return tnt.getOwner();
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }
    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }
    public List<BlockPos> getToBlow() { return toBlow; }
    List<Entity> hitEntities() { return hit; }

    /** Blocks: the blast walks from the centre to each block in the sphere, losing (resistance + 0.3) * 0.3 per solid block. Entities: all within 2 * radius. */
    public void explode() {
        Set<BlockPos> found = new LinkedHashSet<>();
        int r = Mth.ceil(radius);
        BlockPos c = BlockPos.containing(x, y, z);
        // One ray per block in the sphere, stopping at that block with its own rolled power; the
        // game casts a fixed set of rays outward until power runs out and charges resistance on
        // every step, not once per block as here.
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos target = c.offset(dx, dy, dz);
            double dist = Math.sqrt(target.distToCenterSqr(x, y, z));
            if (dist > radius) continue;
            float power = radius * (0.7F + level.random.nextFloat() * 0.6F);
            int steps = Math.max(1, Mth.ceil(dist / 0.3));
            BlockPos last = null;
            for (int i = 0; i <= steps && power > 0; i++) {
                double t = (double) i / steps;
                BlockPos p = BlockPos.containing(x + (target.getX() + 0.5 - x) * t, y + (target.getY() + 0.5 - y) * t, z + (target.getZ() + 0.5 - z) * t);
                if (p.equals(last)) { power -= 0.225F; continue; }
                last = p;
                BlockState s = level.getBlockState(p);
                if (!s.isAir() || !s.getFluidState().isEmpty()) power -= (Math.max(s.getBlock().getExplosionResistance(), 0) + 0.3F) * 0.3F;
                power -= 0.225F;
            }
            if (power > 0 && !level.getBlockState(target).isAir() && level.isInWorldBounds(target)) found.add(target);
        }
        toBlow.addAll(found);
        double reach = radius * 2.0;
        hit.addAll(level.getEntities(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1), e -> true));
    }

    /** Removes the listed blocks (dropping some of them), hurts and pushes the listed entities, lights fires if asked. */
    public void finalizeExplosion(List<Entity> entities) {
        double reach = radius * 2.0;
        for (Entity e : entities) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (d > 1.0) continue;
            double impact = 1.0 - d;
            // No exposure factor: the game scales impact by the share of the entity the blast can
            // see, so walls shield it; here they do not.
            e.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 push = e.position().subtract(x, y, z).normalize().scale(impact);
            e.setDeltaMovement(e.getDeltaMovement().add(push));
        }
        if (interactsWithBlocks() && blockInteraction != BlockInteraction.TRIGGER_BLOCK) {
            for (BlockPos pos : toBlow) {
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                boolean drop = blockInteraction == BlockInteraction.DESTROY || level.random.nextFloat() < 1.0F / radius;
                if (drop) Block.dropResources(state, level, pos, level.getBlockEntity(pos), source, ItemStack.EMPTY);
                // Air is set directly, so the block's own explosion hook (TNT priming, for
                // example) is not called as in the game.
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
                }
            }
        }
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
