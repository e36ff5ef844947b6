package dev.lorvilor.settlement;

import dev.lorvilor.Config;
import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Modifiers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Heavy knights: residents in the KNIGHT role, equipped with heavy gear and
 * stationed at flank posts just inside a settlement gate.
 *
 * <p>Behaviour ({@link HoldPostGoal}, added to knights only): with no target a
 * knight walks to its post and faces the gate. An incoming melee hit, or a
 * projectile when the settlement has the ranged-parry upgrade, that arrives
 * inside the frontal cone may be parried with the chance set in
 * {@link Config#FW_SETTLE_KNIGHT_PARRY}, at most once per
 * {@link #PARRY_COOLDOWN} ticks per knight.</p>
 */
public final class HeavyKnights {

    /** Display name. */
    public static final String NAME = "Heavy Knight";

    private static final ResourceLocation HEALTH_ID =
            Ids.of("lorvilor", "heavy_knight_health");
    private static final ResourceLocation STEADY_ID =
            Ids.of("lorvilor", "heavy_knight_steady");
    /** Minimum ticks between two parries of one knight, melee and ranged alike. */
    private static final long PARRY_COOLDOWN = 12;
    /** Frontal parry cone: facing·toward-attacker above cos(~75°). */
    private static final double PARRY_COS = 0.26;
    /** Post distances inward of the opening, nearest first. */
    private static final double[] POST_INWARD = {3.0, 5.0, 7.0};
    /** Flank offset either side of the opening centre, across the inward direction. */
    private static final double POST_SIDE = 2.0;

    /** Server-only parry cooldown: gameTime of each knight's last parry. */
    private static final Map<UUID, Long> LAST_PARRY = new HashMap<>();

    private HeavyKnights() {
    }

    /** True when the entity is a resident in the KNIGHT role. */
    public static boolean isKnight(Entity e) {
        return Residents.isResident(e) && Residents.role(e) == Residents.Role.KNIGHT;
    }

    /** Reset server-local parry cooldowns. */
    static void reset() {
        LAST_PARRY.clear();
    }

    /**
     * The gate knights hold: the second gate when the plan has more than one,
     * otherwise the first; null when the plan has no gates.
     */
    private static SettlementPlan.Gate gate(SettlementPlan plan) {
        if (plan.gates.isEmpty()) {
            return null;
        }
        return plan.gates.get(plan.gates.size() > 1 ? 1 : 0);
    }

    /** Centre of the gate opening's lowest row of breachable blocks as
     *  {x, y, z}, or null when the gate has no breachable block. */
    private static double[] gateCenter(SettlementPlan.Gate gate) {
        int ground = Integer.MAX_VALUE;
        for (int i = 0; i < gate.blocks.size(); i++) {
            if (gate.breachable(i)) {
                // Gate blocks are {x, y, z}; the opening's ground is the lowest y among breachable
                // blocks only, so frame or lintel blocks never lower it.
                ground = Math.min(ground, (int) gate.blocks.get(i)[1]);
            }
        }
        double sx = 0, sz = 0;
        int n = 0;
        for (int i = 0; i < gate.blocks.size(); i++) {
            long[] b = gate.blocks.get(i);
            if (gate.breachable(i) && b[1] == ground) {
                sx += b[0] + 0.5;
                sz += b[2] + 0.5;
                n++;
            }
        }
        // With no breachable block, ground stays Integer.MAX_VALUE, nothing matches, n is 0 and
        // the result is null.
        return n == 0 ? null : new double[]{sx / n, ground, sz / n};
    }

    /** Flank posts inside the gate, nearest row first, a left/right pair per
     *  row at the opening's ground level. Empty when there is no usable gate. */
    static List<BlockPos> posts(SettlementPlan plan) {
        SettlementPlan.Gate gate = gate(plan);
        double[] c = gate == null ? null : gateCenter(gate);
        if (c == null) {
            return List.of();
        }
        // Horizontal unit vector from the opening centre toward the gate's inside point; y is
        // ignored.
        double ix = gate.inside[0] + 0.5 - c[0];
        double iz = gate.inside[2] + 0.5 - c[2];
        double m = Math.sqrt(ix * ix + iz * iz);
        // An inside point at the opening centre gives no inward direction, so no posts.
        if (m < 1.0E-3) {
            return List.of();
        }
        ix /= m;
        iz /= m;
        int y = (int) c[1];
        List<BlockPos> posts = new ArrayList<>();
        for (double in : POST_INWARD) {
            double px = c[0] + ix * in, pz = c[2] + iz * in;
            // (-iz, ix) and (iz, -ix) are the two sideways directions. Example: centre (10.5, 64,
            // 20.5) with inward +z at 3 blocks gives posts (8, 64, 23) and (12, 64, 23).
            posts.add(new BlockPos(Mth.floor(px - iz * POST_SIDE), y, Mth.floor(pz + ix * POST_SIDE)));
            posts.add(new BlockPos(Mth.floor(px + iz * POST_SIDE), y, Mth.floor(pz - ix * POST_SIDE)));
        }
        // Six posts in all, left then right for each of 3, 5 and 7 blocks inward; the returned
        // list is unmodifiable.
        return List.copyOf(posts);
    }

    /** The gate threshold, raised one block: a guard looks toward the doors. */
    static BlockPos lookAt(SettlementPlan plan) {
        SettlementPlan.Gate gate = gate(plan);
        double[] c = gate == null ? null : gateCenter(gate);
        return c == null ? null : new BlockPos(Mth.floor(c[0]), (int) c[1] + 1, Mth.floor(c[2]));
    }

    /**
     * A standable spot on or near {@code post}: a sturdy floor with two free,
     * fluid-free blocks above it. Searches rings 0 to 2 around the post and a
     * few heights up and down. Null when nothing loaded and standable is found.
     */
    public static BlockPos standSpot(ServerLevel level, BlockPos post) {
        final int[] dys = {0, 1, -1, 2, -2, 3, -3}; // the post's own height first
        for (int ring = 0; ring <= 2; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the outer shell of each ring is tried; ring 0 is the post column
                    // itself, so nearer spots always win.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    for (int dy : dys) {
                        BlockPos p = post.offset(dx, dy, dz);
                        // Unloaded positions are skipped and never read.
                        if (!level.isLoaded(p)) {
                            continue;
                        }
                        // The block below must have a sturdy top face; feet and head blocks must
                        // both be free.
                        if (level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                                && free(level, p) && free(level, p.above())) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean free(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return s.getCollisionShape(level, p).isEmpty() && s.getFluidState().isEmpty();
    }

    /**
     * Knight gear via {@link GuardGear#equipKnight}, the name tag, the
     * configured max health and extra knockback resistance.
     */
    static void equip(Mob mob) {
        GuardGear.equipKnight(mob, mob.getRandom());
        mob.setCustomName(Component.literal(NAME).withStyle(ChatFormatting.DARK_AQUA));
        mob.setCustomNameVisible(true);
        AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // The old modifier is removed before reading the value, so the bonus is measured from
            // the unmodified health and repeated equips never stack. Example: 20 base with 60
            // configured gives +40; a lower configured value gives a negative bonus.
            Modifiers.remove(hp, HEALTH_ID);
            double bonus = Config.FW_SETTLE_KNIGHT_HEALTH.get() - hp.getValue();
            if (bonus != 0) {
                Modifiers.addPermanent(hp, HEALTH_ID, bonus, Modifiers.Op.ADD);
            }
            // Heals to the new maximum so a re-equipped knight does not keep its old current
            // health.
            mob.setHealth(mob.getMaxHealth());
        }
        AttributeInstance kb = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // Skipped when already present, so repeated equips add 0.60 only once.
        if (kb != null && !Modifiers.has(kb, STEADY_ID)) {
            Modifiers.addPermanent(kb, STEADY_ID, 0.60, Modifiers.Op.ADD);
        }
    }

    /** Join hook; {@link #attachGoals} is idempotent. */
    public static void onJoin(Mob mob) {
        if (isKnight(mob)) {
            attachGoals(mob);
        }
    }

    /** Idempotent: adds {@link HoldPostGoal} unless the mob already has one. */
    static void attachGoals(Mob mob) {
        if (!(mob instanceof PathfinderMob pm)) {
            return;
        }
        // Join can fire more than once for the same mob; this scan keeps a single HoldPostGoal.
        for (WrappedGoal g : mob.goalSelector.getAvailableGoals()) {
            if (g.getGoal() instanceof HoldPostGoal) {
                return;
            }
        }
        mob.goalSelector.addGoal(4, new HoldPostGoal(pm));
    }

    /** While the knight has no living target and a home post, walk to the post
     *  and, once there, face the stored look position. */
    static final class HoldPostGoal extends Goal {
        private final PathfinderMob mob;
        private int repath;

        HoldPostGoal(PathfinderMob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = mob.getTarget();
            // Also used to continue, so the goal ends as soon as a living target appears, leaving
            // movement to combat goals.
            return (t == null || !t.isAlive()) && Residents.home(mob) != null;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void tick() {
            BlockPos home = Residents.home(mob);
            if (home == null) {
                return;
            }
            // 2.25 is 1.5 blocks squared, measured to the centre of the home block.
            if (mob.distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 2.25) {
                // repath starts at 0, so the first tick paths at once; later paths are requested
                // every 20 ticks.
                if (--repath <= 0) {
                    repath = 20;
                    mob.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.8);
                }
                return;
            }
            mob.getNavigation().stop();
            // At the post: face the stored look position.
            if (mob.getPersistentData().contains("lorvilor:settlement_look")) {
                BlockPos look = BlockPos.of(mob.getPersistentData().getLong("lorvilor:settlement_look"));
                mob.getLookControl().setLookAt(look.getX() + 0.5, look.getY() + 0.5, look.getZ() + 0.5);
            }
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
        }
    }

    /**
     * Try to parry a hit on a knight: facing-gated, rate-limited
     * ({@link #PARRY_COOLDOWN}) and RNG-gated ({@link Config#FW_SETTLE_KNIGHT_PARRY}).
     * Needs a living attacker and a direct entity; a projectile is only parried
     * when the knight's settlement has {@code rangedParry}. On success plays the
     * effects, shoves and slows a melee attacker, and returns true.
     */
    public static boolean tryParry(LivingEntity victim, DamageSource source) {
        if (!(victim instanceof Mob) || !victim.isAlive()
                || !(source.getEntity() instanceof LivingEntity attacker)
                || attacker == victim || source.getDirectEntity() == null
                || !isKnight(victim)
                || !(victim.level() instanceof ServerLevel level)) {
            return false;
        }
        // Melee means the attacker hit directly; otherwise something in between carried the
        // damage.
        boolean melee = source.getDirectEntity() == attacker;
        if (!melee) {
            Settlement s = Settlements.data(level.getServer()).get(Residents.settlementId((Mob) victim));
            // Indirect hits that are not projectiles are never parried.
            if (!(source.getDirectEntity() instanceof Projectile) || s == null
                    || !SettlementUpgrades.rangedParry(s)) {
                return false;
            }
        }
        // Front arc only, judged on the horizontal plane.
        Vec3 facing = Vec3.directionFromRotation(0, victim.getYRot());
        Vec3 toAtk = new Vec3(
                source.getDirectEntity().getX() - victim.getX(), 0,
                source.getDirectEntity().getZ() - victim.getZ());
        // A source at the knight's own x/z has no direction and is not parried. 0.26 allows
        // roughly 75° either side, about a 150° front arc.
        if (toAtk.lengthSqr() < 1.0E-4 || facing.dot(toAtk.normalize()) < PARRY_COS) {
            return false;
        }
        long now = level.getGameTime();
        Long last = LAST_PARRY.get(victim.getUUID());
        if (last != null && now - last < PARRY_COOLDOWN) {
            return false;
        }
        // nextDouble is in [0, 1): a configured 0 never parries, 1 or more always does once the
        // other checks pass.
        if (!(victim.getRandom().nextDouble() < Config.FW_SETTLE_KNIGHT_PARRY.get())) {
            return false;
        }
        // Only successful parries start the cooldown; failed rolls leave the next hit eligible.
        LAST_PARRY.put(victim.getUUID(), now);
        // Remember the attacker; creative and spectator players are not looked at.
        ((Mob) victim).setLastHurtByMob(attacker);
        if (!(attacker instanceof Player pl) || !(pl.isCreative() || pl.isSpectator())) {
            ((Mob) victim).getLookControl().setLookAt(attacker);
        }
        victim.swing(InteractionHand.MAIN_HAND);
        EpicFight.parryAnimation((Mob) victim);
        level.playSound(null, victim.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0F,
                0.8F + victim.getRandom().nextFloat() * 0.3F);
        level.playSound(null, victim.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 0.3F, 1.8F);
        // Sparks appear 0.6 blocks toward the attacker at 60% of the knight's height.
        Vec3 sp = victim.position().add(toAtk.normalize().scale(0.6)).add(0, victim.getBbHeight() * 0.6, 0);
        level.sendParticles(ParticleTypes.CRIT, sp.x, sp.y, sp.z, 12, 0.15, 0.15, 0.15, 0.3);
        if (melee) {
            // Melee attackers are knocked back and briefly slowed, players for less time.
            attacker.knockback(0.7, victim.getX() - attacker.getX(), victim.getZ() - attacker.getZ());
            attacker.hurtMarked = true;
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    attacker instanceof Player ? 15 : 30, 2, false, false));
        }
        return true;
    }
}
