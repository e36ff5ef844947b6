package dev.lorvilor.compat.epicfight;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.compat.EpicFightPassives;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.utils.LevelUtil;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;

/**
 * The Meteor Slam. A leap at the target, then a dive onto it once the mob
 * starts falling. Landing fractures a circle of ground and hurts and knocks
 * back everything nearby that is fighting the mob. Also fires weapon skill
 * attacks at close range.
 */
public final class EpicFightMoves extends Goal {

    /** Adds the goal once to a mob that has an Epic Fight humanoid patch. */
    public static void attach(Mob mob) {
        // A repeat call finds the existing goal and returns, so a mob never gets two copies.
        for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof EpicFightMoves) return;
        }
        HumanoidMobPatch<?> patch = patch(mob);
        if (patch == null) return;

        // Priority 0 ranks this goal ahead of any goal added with a higher number.
        mob.goalSelector.addGoal(0, new EpicFightMoves(mob));
        EpicFightPassives.ensureRolled(mob);
    }

    /**
     * Plays one of the two longsword active-guard hit animations as a parry,
     * unless the mob is already in an action.
     */
    public static void playParry(Mob mob) {
        HumanoidMobPatch<?> patch = patch(mob);
        // Never parry inside another animation: the parry would interrupt it.
        if (patch == null || patch.getEntityState().inaction()) return;
        try {
            patch.playAnimationSynchronized(mob.getRandom().nextBoolean()
                            ? Animations.LONGSWORD_GUARD_ACTIVE_HIT1
                            : Animations.LONGSWORD_GUARD_ACTIVE_HIT2,
                    0.0F);
        } catch (RuntimeException ex) {
            LorviLor.LOGGER.debug("[Epic Fight] Parry animation failed: {}", ex.toString());
        }
    }

    private enum State { IDLE, CHARGE, LEAP, AIR, SLAM }

    /**
     * Forces a specific move for testing. OFF leaves the choice to the config
     * and chance rolls; anything else also turns on the debug messages.
     */
    public enum Force {
        OFF, METEOR_SLAM, LEAP, DOUBLE_JUMP, SKILL
    }

    /**
     * Static, so one setting covers every mob running this goal.
     */
    private static Force force = Force.OFF;

    public static void setForce(Force value) { force = value; }

    public static Force force() { return force; }

    /** Reports the decision to players within 48 blocks, so a test run
     *  can be read off the screen. No-op when OFF. */
    private void debug(String line) {
        if (force == Force.OFF) return;
        Component message = Component.literal("[Epic Fight] "
                + mob.getName().getString() + ": " + line);
        for (Player player : mob.level().players()) {
            if (player instanceof ServerPlayer candidate
                    && player.distanceToSqr(mob) < 48 * 48) {
                candidate.sendSystemMessage(message);
            }
        }
    }

    /**
     * Rotations to hold after a goal sets them: yaw, pitch and the ticks
     * left, reapplied at the start of each of the mob's ticks.
     */
    private static final Map<Mob, float[]> AIM = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * HIGHEST priority puts the held rotation in place before lower-priority handlers of the same
     * event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // An empty map is a cheap exit on every entity tick while no rotation is held.
        if (!(event.getEntity() instanceof Mob mob) || AIM.isEmpty()) return;
        float[] aim = AIM.get(mob);
        if (aim == null) return;
        applyRotation(mob, aim[0], aim[1]);
        // The third slot counts down once per tick. aimSlam sets 4, so the rotation is reapplied
        // on the next four ticks and the entry is then dropped.
        if ((aim[2] -= 1.0F) <= 0.0F) AIM.remove(mob);
    }

    private static void applyRotation(Mob mob, float yaw, float pitch) {
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.yBodyRot = yaw;
        mob.setXRot(pitch);
        mob.xRotO = pitch;
    }

    private final Mob mob;
    private State state = State.IDLE;
    private int stateTicks;
    private long nextSkill;
    private long nextSlam;
    private boolean doubleJump;
    private boolean doubleJumped;
    /** Y the current leap launched from, and the highest point reached so
     *  far: slam damage scales with how far the fall was. */
    private double startY, peakY;

    private EpicFightMoves(Mob mob) {
        this.mob = mob;
        // With no flags, this goal never blocks other goals by flag, so they can keep running
        // beside it.
        setFlags(EnumSet.noneOf(Flag.class));
    }

    private static HumanoidMobPatch<?> patch(Mob mob) {
        var patch = EpicFightCapabilities.getEntityPatch(mob, LivingEntityPatch.class);
        // Only humanoid patches are used; any other patch, or none, gives null.
        return patch instanceof HumanoidMobPatch<?> humanoid ? humanoid : null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticked every game tick, because the state machine times its phases in stateTicks.
        return true;
    }

    @Override
    public boolean canUse() {
        // While a slam is under way, the goal keeps reporting itself as usable.
        if (state != State.IDLE) return true;
        var target = mob.getTarget();
        if (target == null || !target.isAlive() || !EpicFight.usesMoves(mob)) return false;

        EpicFightPassives.ensureRolled(mob);

        HumanoidMobPatch<?> patch = patch(mob);
        if (patch == null || patch.getEntityState().inaction()) return false;
        var item = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        if (item == null || item.isEmpty()) return false;
        var category = item.getWeaponCategory();

        long now = mob.level().getGameTime();
        double reach = mob.distanceTo(target);
        Force force = EpicFightMoves.force;

        // Any forced jump move commits a slam. Otherwise a slam needs the switch, an expired
        // cooldown and a chance roll. The chance setting is divided by ten, so 3 gives a 30% roll.
        boolean slam = force == Force.METEOR_SLAM || force == Force.LEAP
                || force == Force.DOUBLE_JUMP
                || (force == Force.OFF && Config.EF_METEOR_SLAM.get() && now >= nextSlam
                        && mob.getRandom().nextDouble() < Config.EF_SLAM_CHANCE.get() / 10.0);
        // A forced SKILL skips the switch, the cooldown and the roll.
        boolean skill = force == Force.SKILL || (force == Force.OFF && Config.EF_SKILL_ATTACKS.get()
                && now >= nextSkill
                && mob.getRandom().nextDouble() < Config.EF_SKILL_CHANCE.get() / 10.0);

        // A slam needs a long-reach weapon, footing, a 3 to 6 block gap and
        // line of sight to the target.
        if (slam && canSlam(category) && mob.onGround() && reach >= SLAM_MIN && reach <= SLAM_MAX
                && mob.hasLineOfSight(target)) {
            // Kept for start(), which launches at this target.
            slamTarget = target;
            return true;
        }
        if (skill && reach <= 3.2 && mob.hasLineOfSight(target)) {
            var animation = skillAttack(category, item.getStyle(patch) == CapabilityItem.Styles.TWO_HAND);
            if (animation != null) {
                lookAt(target);
                patch.playAnimationSynchronized(animation, 0.0F);
                nextSkill = now + cooldown(Config.EF_SKILL_COOLDOWN.get());
                debug("skill attack " + animation.registryName().getPath());
            }
        }
        // A skill is a one-shot, not a goal: returning false leaves the mob's
        // other goals running, and the cooldown gates the next one.
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return state != State.IDLE;
    }

    private LivingEntity slamTarget;

    @Override
    public void start() {
        // Only ever entered with a slam already committed by canUse.
        if (state != State.IDLE || slamTarget == null) return;
        HumanoidMobPatch<?> patch = patch(mob);
        if (patch == null) return;

        mob.getNavigation().stop();
        lookAt(slamTarget);
        // A forced LEAP or DOUBLE_JUMP overrides the configured style. RANDOM picks either style
        // with equal odds.
        var style = force == Force.LEAP ? EpicFight.JumpStyle.LEAP
                : force == Force.DOUBLE_JUMP ? EpicFight.JumpStyle.DOUBLE_JUMP
                : Config.EF_JUMP_STYLE.get();
        doubleJump = style == EpicFight.JumpStyle.DOUBLE_JUMP
                || (style == EpicFight.JumpStyle.RANDOM && mob.getRandom().nextBoolean());
        doubleJumped = false;
        debug("Meteor Slam (" + (doubleJump ? "double jump" : "leap") + "), target "
                + String.format(Locale.ROOT, "%.1f", mob.distanceTo(slamTarget)) + " blocks away");

        if (doubleJump) {
            // No charge for the double jump: the first launch is plain and
            // the ascent animation plays on the second.
            jumpUp(patch, DOUBLE_JUMP_UP, null);
            setState(State.LEAP);
        } else {
            setState(State.CHARGE);
            patch.playAnimationSynchronized(Animations.BIPED_DEMOLITION_LEAP_CHARGING, 0.0F);
        }
    }

    @Override
    public void stop() {
        state = State.IDLE;
        slamTarget = null;
    }

    @Override
    public void tick() {
        HumanoidMobPatch<?> patch = patch(mob);
        if (patch == null || !mob.isAlive()) {
            finish();
            return;
        }
        stateTicks++;

        // From here on, a target that has died counts as gone.
        LivingEntity target = slamTarget != null && slamTarget.isAlive() ? slamTarget : null;
        // No fall damage from the leap or the dive.
        if (state != State.CHARGE) mob.fallDistance = 0.0F;

        switch (state) {
            case CHARGE -> {
                mob.getNavigation().stop();
                if (target == null) { finish(); return; }
                lookAt(target);
                // Launch once the crouch has wound up.
                if (stateTicks >= CHARGE_TICKS) {
                    jumpUp(patch, LEAP_UP, Animations.BIPED_DEMOLITION_LEAP);
                    setState(State.LEAP);
                }
            }
            case LEAP, AIR -> {
                mob.getNavigation().stop();
                peakY = Math.max(peakY, mob.getY());
                // Off the ground is airborne.
                if (state == State.LEAP && stateTicks > 2 && !mob.onGround()) setState(State.AIR);
                // The tick grace covers the launch, when the mob may still read as on the ground.
                if (mob.onGround() && stateTicks > 6) { finish(); return; } // came back down without hitting
                // Airborne time is capped at 60 ticks, three seconds.
                if (stateTicks > 60) { finish(); return; }                  // safety
                // Once falling, use the double jump if one is left, then
                // turn to the slam dive.
                if (state == State.AIR && mob.getDeltaMovement().y < 0 && target != null) {
                    if (doubleJump && !doubleJumped) {
                        doubleJumped = true;
                        // setState resets stateTicks, so the second jump gets its own grace and
                        // timeout. startY is kept from the first launch.
                        jumpUp(patch, DOUBLE_JUMP_UP, Animations.BIPED_PHANTOM_ASCENT_FORWARD);
                        setState(State.LEAP);
                    } else {
                        aimSlam(target);
                        // Drop horizontal motion and fall at least this fast.
                        Vec3 motion = mob.getDeltaMovement();
                        // The fall is at least 0.4 per tick. A faster fall, for example -0.9, is
                        // kept.
                        mob.setDeltaMovement(0.0, Math.min(motion.y, -0.4), 0.0);
                        // Marks the mob so the changed motion reaches clients.
                        mob.hurtMarked = true;
                        patch.playAnimationSynchronized(Animations.METEOR_SLAM, 0.0F);
                        setState(State.SLAM);
                    }
                } else if (state == State.AIR && mob.getDeltaMovement().y < 0) {
                    // The target is gone: just land.
                    finish();
                }
            }
            case SLAM -> {
                // A landing counts only after at least two ticks in the dive.
                if (mob.onGround() && stateTicks > 1) {
                    if (target != null) {
                        debug("landed " + String.format(Locale.ROOT, "%.1f",
                                horizontalDistance(target)) + " blocks from the target");
                    }
                    impact(target);
                    finish();
                } else if (stateTicks > 40) {
                    finish();
                }
            }
            // IDLE, or any state without a branch, just resets.
            default -> finish();
        }
    }

    private static final int CHARGE_TICKS = 8;
    private static final double SLAM_MIN = 3.0;
    private static final double SLAM_MAX = 6.0;
    private static final double LEAP_UP = 0.85;
    private static final double DOUBLE_JUMP_UP = 0.6;

    private void setState(State next) {
        state = next;
        stateTicks = 0;
    }

    private void finish() {
        // The slam cooldown starts only when a move actually ran. Finishing from IDLE leaves it
        // alone.
        if (state != State.IDLE) nextSlam = mob.level().getGameTime()
                + cooldown(Config.EF_SLAM_COOLDOWN.get());
        mob.fallDistance = 0.0F;
        state = State.IDLE;
        slamTarget = null;
    }

    private void jumpUp(HumanoidMobPatch<?> patch, double up,
            AnimationManager.AnimationAccessor<? extends StaticAnimation> animation) {
        // The launch height is taken only on the first jump, so a double jump's drop is measured
        // from the original ground.
        if (state == State.IDLE || state == State.CHARGE) { startY = mob.getY(); peakY = startY; }
        // Horizontal motion is zeroed, so the launch is straight up.
        mob.setDeltaMovement(0.0, up, 0.0);
        mob.hasImpulse = true;
        mob.hurtMarked = true;
        // A null animation means a plain launch.
        if (animation != null) patch.playAnimationSynchronized(animation, 0.0F);
    }

    /** Fracture a circle of blocks and hurt everything fighting the mob in it. */
    private void impact(LivingEntity target) {
        double radius = Config.EF_SLAM_RADIUS.get();
        Vec3 center = mob.position();
        // The crater belongs under the mob: try just below the feet first,
        // then deeper.
        if (!LevelUtil.circleSlamFracture(mob, mob.level(), center.subtract(0, 0.5, 0), radius)) {
            LevelUtil.circleSlamFracture(mob, mob.level(), center.subtract(0, 1.2, 0), radius);
        }
        mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 0.7F, 0.6F);

        double multiplier = Config.EF_SLAM_DAMAGE.get();
        AttributeInstance attribute = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        // A multiplier of zero or below turns damage off; the fracture and the sound have already
        // happened.
        if (multiplier <= 0.0 || attribute == null) return;
        // +8% damage per block fallen, counting up to eight blocks.
        double drop = Mth.clamp(peakY - mob.getY(), 0.0, 8.0);
        float damage = (float) (attribute.getValue() * multiplier * (1.0 + drop * 0.08));
        // Only the target, mobs targeting this mob, and non-allies this mob last hurt are hit.
        // Bystanders are spared.
        List<LivingEntity> standing = mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(radius, 1.0, radius),
                entity -> entity != mob && entity.isAlive() && (entity == target
                        || (entity instanceof Mob candidate && candidate.getTarget() == mob)
                        || (entity.getLastHurtByMob() == mob && !mob.isAlliedTo(entity))));
        for (var victim : standing) {
            // The box is square. This trims it to a sphere, with 1.0 of slack on the squared
            // radius.
            if (victim.distanceToSqr(mob) > radius * radius + 1.0) continue;
            // Knockback applies only when the hurt call lands.
            if (victim.hurt(mob.damageSources().mobAttack(mob), damage)) {
                victim.knockback(0.6, mob.getX() - victim.getX(), mob.getZ() - victim.getZ());
            }
        }
    }

    /** Aim the dive at a point the configured distance below the target's
     *  feet and hold that rotation for a few ticks. */
    private void aimSlam(LivingEntity target) {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        // Aiming below the feet steepens the pitch of the dive.
        double dy = target.getY() - Config.EF_SLAM_AIM_BELOW.get() - mob.getEyeY();
        // Yaw is measured from +Z, hence the 90 degree offset from atan2.
        float yaw = (float) (Mth.atan2(dz, dx) * (float) (180.0 / Math.PI)) - 90.0F;
        float pitch = Mth.clamp(
                (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (float) (180.0 / Math.PI)),
                -89.0F, 89.0F);
        applyRotation(mob, yaw, pitch);
        // The third slot is the number of ticks to hold; onEntityTick counts it down.
        AIM.put(mob, new float[] { yaw, pitch, 4.0F });
    }

    /** Horizontal gap to the target, ignoring height. */
    private double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void lookAt(LivingEntity target) {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        // Aims at half the target's height, not its eyes.
        double dy = target.getY(0.5) - mob.getEyeY();
        float yaw = (float) (Mth.atan2(dz, dx) * (float) (180.0 / Math.PI)) - 90.0F;
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (float) (180.0 / Math.PI));
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.yBodyRot = yaw;
        mob.setXRot(Mth.clamp(pitch, -89.0F, 89.0F));
    }

    private long cooldown(double seconds) {
        // Randomized to 75% to 125% of the setting: 10 seconds gives 150 to 250 ticks.
        return (long) (seconds * 20 * (0.75 + mob.getRandom().nextDouble() * 0.5));
    }

    private static boolean canSlam(WeaponCategory category) {
        // Long-reach weapons only.
        return category == CapabilityItem.WeaponCategories.LONGSWORD
                || category == CapabilityItem.WeaponCategories.SPEAR
                || category == CapabilityItem.WeaponCategories.TACHI
                || category == CapabilityItem.WeaponCategories.GREATSWORD;
    }

    /** Skill attack for the close-range beat, keyed by weapon. Null means
     *  the category has no skill animation. */
    private AnimationManager.AnimationAccessor<? extends StaticAnimation> skillAttack(
            WeaponCategory category, boolean twoHanding) {
        // Rolled every call, even for categories that ignore it.
        boolean variant = mob.getRandom().nextBoolean();
        if (category == CapabilityItem.WeaponCategories.SWORD) {
            // Dances when the sword is held two-handed, sweeps when not.
            return twoHanding ? Animations.DANCING_EDGE : Animations.SWEEPING_EDGE;
        }
        if (category == CapabilityItem.WeaponCategories.AXE) return Animations.THE_GUILLOTINE;
        if (category == CapabilityItem.WeaponCategories.GREATSWORD) return Animations.STEEL_WHIRLWIND;
        if (category == CapabilityItem.WeaponCategories.LONGSWORD) return Animations.SHARP_STAB;
        if (category == CapabilityItem.WeaponCategories.TACHI) {
            // Each of the three tempo animations has equal odds.
            return switch (mob.getRandom().nextInt(3)) {
                case 0 -> Animations.RUSHING_TEMPO1;
                case 1 -> Animations.RUSHING_TEMPO2;
                default -> Animations.RUSHING_TEMPO3;
            };
        }
        if (category == CapabilityItem.WeaponCategories.UCHIGATANA) {
            return variant ? Animations.BATTOJUTSU : Animations.BATTOJUTSU_DASH;
        }
        if (category == CapabilityItem.WeaponCategories.SPEAR || category == CapabilityItem.WeaponCategories.TRIDENT) {
            return Animations.HEARTPIERCER;
        }
        if (category == CapabilityItem.WeaponCategories.DAGGER) {
            return twoHanding ? Animations.RELENTLESS_COMBO
                    : (variant ? Animations.EVISCERATE_FIRST : Animations.EVISCERATE_SECOND);
        }
        // Other categories have no skill attack.
        return null;
    }

}
