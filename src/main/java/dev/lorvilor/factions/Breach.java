package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.settlement.SettlementProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Sapper charges used to breach siege defences.
 *
 * <p>Engineers find a breachable obstacle toward their commander and lay a primed TNT against it. This class owns the
 * charges, the armed tag, and the blast outcome.
 */
public final class Breach {

    /** Fuse length of a placed charge — three seconds. */
    private static final int TNT_FUSE_TICKS = 60;

    /**
     * Placed primed TNT → {the charge's war, the structural block its blast centres on}. Consumed by
     * {@link #onExplosionStart}.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();

    /**
     * The center is the obstacle block the charge was laid against, not the block the TNT sits in,
     * so the blast sphere is centred on the wall itself.
     */
    private record Charge(int warId, BlockPos center) {}

    /** Entities currently carrying charges. */
    private static final Set<UUID> ARMED = new HashSet<>();

    public static boolean isArmed(Entity entity) {
        return ARMED.contains(entity.getUUID());
    }

    static void arm(Entity entity) {
        ARMED.add(entity.getUUID());
    }

    static void disarm(Entity entity) {
        ARMED.remove(entity.getUUID());
    }

    /** One-shot per war. */
    private static final Set<Integer> ANNOUNCED = new HashSet<>();

    private Breach() {}

    static void announce(ServerLevel level, War war) {
        // Set.add returns false for a war id already present, so the radio call runs once per war
        // and later calls are silent.
        if (ANNOUNCED.add(war.id)) {
            Notices.radio(level, Vec3.atCenterOf(war.center), war.owner,
                "Sappers! They're blasting through our defenses!");
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Planning
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Where this engineer should break through toward the commander. Traces the eye-line first (clipped to
     * {@code maxRange}), then falls back to the blocks ahead of the engineer's feet and, when the commander is above,
     * the blocks overhead. {@code null} when no candidate is breakable.
     */
    static BlockHitResult findObstacle(ServerLevel level, War war, Mob engineer, LivingEntity commander,
                                       double maxRange) {
        Vec3 eye = engineer.getEyePosition();
        Vec3 end = commander.position().add(0, commander.getBbHeight() * 0.5, 0);
        Vec3 delta = end.subtract(eye);
        // Stops here when the eye and the commander's midpoint are under 0.01 blocks apart, where
        // the direction cannot be normalised.
        if (delta.lengthSqr() < 1.0e-4) {
            return null;
        }
        double reach = delta.length();
        // Keeps the direction but shortens the trace. For example, a commander 20 blocks off with
        // maxRange 8 gives an end point 8 blocks along the eye-line.
        if (reach > maxRange) {
            end = eye.add(delta.normalize().scale(maxRange));
        }
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, engineer));
        // A hit is rejected if it is one of the blocks holding the commander up, so no charge is
        // laid beneath them.
        if (hit.getType() == HitResult.Type.BLOCK && canBreach(level, war, hit.getBlockPos())
            && !supportsCommander(hit.getBlockPos(), commander)) {
            return hit;
        }

        // The y component is zero, so the direction is chosen from the horizontal offset only.
        Direction toward = Direction.getNearest(commander.getX() - engineer.getX(), 0,
            commander.getZ() - engineer.getZ());
        BlockPos foot = engineer.blockPosition();
        List<BlockPos> candidates = new ArrayList<>();
        if (!toward.getAxis().isVertical()) {
            candidates.add(foot.relative(toward));               // dig straight into the wall base
            candidates.add(foot.relative(toward).above());       // or the second layer
        }
        // Overhead blocks are tried only when the commander's feet are more than 1.5 blocks above
        // the engineer's.
        if (commander.getY() > engineer.getY() + 1.5) {
            candidates.add(foot.above(2));                       // the block overhead
            if (!toward.getAxis().isVertical()) {
                candidates.add(foot.relative(toward).above(2));  // or the one ahead and overhead
            }
        }
        // List order is priority: wall base, second layer, overhead, then ahead-and-overhead. The
        // first breakable one wins.
        for (BlockPos candidate : candidates) {
            if (canBreach(level, war, candidate) && !supportsCommander(candidate, commander)) {
                // The block straight overhead is hit from below, so the charge lands in the
                // engineer's head space. Any other candidate is hit on the side facing the
                // engineer.
                Direction face = candidate.getY() > foot.getY() + 1 && candidate.getX() == foot.getX()
                    && candidate.getZ() == foot.getZ() ? Direction.DOWN : toward.getOpposite();
                return new BlockHitResult(Vec3.atCenterOf(candidate), face, candidate, false);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Demolition
    // ---------------------------------------------------------------------------------------------------------

    /** Lays a primed charge on the near side of the obstacle and plays the priming sound. */
    static void placeCharge(ServerLevel level, War war, Mob engineer, BlockHitResult obstacle) {
        // The neighbour across the hit face is the open side the engineer stands on, so the TNT
        // sits against the obstacle rather than inside it.
        BlockPos spot = obstacle.getBlockPos().relative(obstacle.getDirection());
        PrimedTnt charge = new PrimedTnt(level, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, engineer);
        charge.setFuse(TNT_FUSE_TICKS);
        // Clears the random hop a new primed TNT is given, so the charge stays against the
        // obstacle.
        charge.setDeltaMovement(Vec3.ZERO);
        // Only charges that actually spawned are registered, so every CHARGES key belongs to an
        // entity that was added.
        if (level.addFreshEntity(charge)) {
            CHARGES.put(charge.getUUID(), new Charge(war.id, obstacle.getBlockPos().immutable()));
            level.playSound(null, spot, SoundEvents.TNT_PRIMED, SoundSource.HOSTILE, 1f, 1f);
        }
    }

    /**
     * Cancels the vanilla explosion for a registered engineer charge and, if its war is still running, routes it
     * through {@link #blast} instead.
     */
    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity source = event.getExplosion().getDirectSourceEntity();
        // Removing the entry means each charge is handled once. Explosions from any other source
        // pass through untouched.
        Charge charge = source == null ? null : CHARGES.remove(source.getUUID());
        if (charge == null) {
            return;
        }
        // Cancelled even when the war has ended, so a leftover charge fizzles instead of doing
        // vanilla damage.
        event.setCanceled(true);
        War war = WarManager.get(charge.warId());
        if (war != null && war.isRunning()) {
            blast(level, war, charge.center());
        }
    }

    /**
     * Breaks every breachable block in the configured blast sphere around {@code center}; settlement sieges defer to
     * {@link SettlementSieges#blastGate}.
     */
    static void blast(ServerLevel level, War war, BlockPos center) {
        int radius = Config.FW_SIEGE_BREACH_RADIUS.get();
        // The extra 0.5 rounds the sphere outward. With radius 2, radSqr is 6.25: an offset of
        // (2,1,1), distSqr 6, is inside, and (2,2,0), distSqr 8, is not.
        double radSqr = (radius + 0.5) * (radius + 0.5);
        LivingEntity commander = SiegeManager.commanderEntity(level, war);
        int removed = 0;
        // Settlement sieges leave block selection to blastGate, and the sphere below is not used.
        if (war.settlement != 0) {
            removed = SettlementSieges.blastGate(level, war, center, radius);
        } else {
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
                if (pos.distSqr(center) > radSqr || !canBreach(level, war, pos) || supportsCommander(pos, commander)) {
                    continue;
                }
                // betweenClosed yields one reused mutable position, so a copy is passed on.
                WorldRestore.removeSilently(level, war, pos.immutable(), false);
                removed++;
            }
        }
        Vec3 where = Vec3.atCenterOf(center);
        // Effects play whether or not anything broke.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, where.x, where.y, where.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, where.x, where.y, where.z, 20,
            radius * 0.5, radius * 0.5, radius * 0.5, 0.02);
        level.playSound(null, center, (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4f, 0.9f);
        if (removed > 0) {
            SiegeManager.onAttackerBrokeBlock(level, war);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Breach policy
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Is this block blastable by sappers? Air, fluids and {@link SiegeManager#UNBREAKABLE} blocks never are. Inside a
     * settlement only the gate blocks of a settlement siege may be breached; elsewhere any block with non-negative
     * hardness.
     */
    static boolean canBreach(ServerLevel level, War war, BlockPos pos) {
        // Any war may be passed in, including null. A null war can still breach outside
        // settlements.
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !state.getFluidState().isEmpty() || state.is(SiegeManager.UNBREAKABLE)) {
            return false;
        }
        if (SettlementProtection.settlementAt(level, pos) != null) {
            return war != null && war.settlement != 0 && SettlementSieges.isGateBlock(level, war, pos);
        }
        // A negative destroy speed marks a block that cannot be mined, such as bedrock.
        return state.getDestroySpeed(level, pos) >= 0;
    }

    /** Within one block horizontally and one or two blocks below the commander's feet. */
    private static boolean supportsCommander(BlockPos pos, LivingEntity commander) {
        // Without a commander, no block counts as support.
        if (commander == null) {
            return false;
        }
        BlockPos foot = commander.blockPosition();
        // A 3×3 column, two layers deep. For example, feet at y 64 protect y 62 and 63 around the
        // commander's x and z.
        return Math.abs(pos.getX() - foot.getX()) <= 1
            && Math.abs(pos.getZ() - foot.getZ()) <= 1
            && pos.getY() < foot.getY() && pos.getY() >= foot.getY() - 2;
    }
}
