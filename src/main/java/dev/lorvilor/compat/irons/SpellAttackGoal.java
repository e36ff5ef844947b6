package dev.lorvilor.compat.irons;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.IronSpellsConfig;
import dev.lorvilor.compat.irons.IronSpellsImpl.Known;
import dev.lorvilor.compat.irons.IronSpellsImpl.Role;
import dev.lorvilor.compat.irons.IronSpellsImpl.SupportKind;
import dev.lorvilor.diplomacy.Diplomacy;
import dev.lorvilor.factions.BreakBuildGoal;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.weapons.Guns;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Casts Iron's Spells while fighting, healing, or buffing, and picks/owns navigation. */
public class SpellAttackGoal extends Goal {
    private static final int LOS_CHECK_INTERVAL = 5;
    private static final int PATH_UPDATE_INTERVAL = 10;
    private static final int RETRY_TICKS = 10;
    private static final int SPELLS_REFRESH_TICKS = 40;
    private static final int SUPPORT_SCAN_CALLS = 10;
    private static final int PRECAST_FAIL_TICKS = 3 * 20;
    private static final int SAVE_UP_TICKS = 10 * 20;
    private static final double AREA_HEAL_REACH = 5.0;
    private static final double DISTANCE_TOLERANCE = 2.0;
    private static final float RETREAT_BACKWARD = 0.9f;
    private static final float RETREAT_SIDEWAYS = 0.35f;

    /** Spells that threw while a mob cast them; skipped for all mobs until restart. */
    private static final Set<String> BROKEN = new HashSet<>();

    private final PathfinderMob mob;
    private final boolean hostileCaster;
    private final boolean brainMovement;

    private final Map<String, Long> readyAt = new HashMap<>();
    private List<Known> spells = List.of();

    /** Mainhand/offhand item identity the cached list came from. */
    private ItemStack spellsMain = ItemStack.EMPTY;
    private ItemStack spellsOff = ItemStack.EMPTY;
    private long spellsCheckedAt = Long.MIN_VALUE;

    private boolean syncedDataSet;

    private Known casting;
    private String plannedAttack;
    private long plannedSince;
    private String lastAttack;
    private LivingEntity castAt;
    private long nextCastTick;
    private boolean outOfMana;

    private LivingEntity supportTarget;
    private int supportScan;

    private int losCooldown;
    private boolean lineOfSight;
    private int pathCooldown;
    private boolean retreating;
    private boolean strafing;
    private int strafeSwitchTicks;
    private float strafeSide = 1;

    public SpellAttackGoal(PathfinderMob mob) {
        this.mob = mob;
        this.hostileCaster = mob instanceof Enemy;
        // When the brain registers an attack-target memory, the goal never drives navigation and
        // leaves movement to the brain.
        this.brainMovement = mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED);
        setFlags(EnumSet.of(Flag.MOVE, Goal.Flag.LOOK));
    }

    private static IronSpellsConfig config() {
        return Config.IRON;
    }

    @Override
    public boolean canUse() {
        if (!IronSpells.active() || !config().aiEnabled.get() || holdsGun()) return false;
        refreshSpells(true);
        if (spells.isEmpty()) return false;

        LivingEntity target = mob.getTarget();
        if (target != null && target.isAlive() && hasRole(Role.ATTACK)) return true;

        // Support scans search nearby entities, so only look every few calls.
        if (--supportScan > 0) return false;
        supportScan = SUPPORT_SCAN_CALLS;
        if (!hasRole(Role.SUPPORT)) return false; // nothing it can do about injured allies
        this.supportTarget = findHurtAlly();
        return supportTarget != null;
    }

    @Override
    public boolean canContinueToUse() {
        // A cast in progress keeps the goal running even if the target dies or a gun is picked up.
        // tickCast and finishCast end it.
        if (casting != null) return true;
        if (!IronSpells.active() || holdsGun() || spells.isEmpty()) return false;
        LivingEntity target = mob.getTarget();
        if (target != null && target.isAlive() && hasRole(Role.ATTACK)) return true;
        // Support continues out to twice supportRadius, which is wider than the search in
        // findHurtAlly, so an ally stepping slightly away is not dropped.
        return supportTarget != null && needsHealing(supportTarget)
                && mob.distanceTo(supportTarget) < config().supportRadius.get() * 2;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        if (hostileCaster) mob.setAggressive(true);
        this.losCooldown = 0;
        this.pathCooldown = 0;
        this.retreating = false;
    }

    @Override
    public void stop() {
        // Passes cancelled=true so the spell's completion hook runs and the magic data leaves its
        // casting state before another goal takes over.
        if (casting != null) finishCast(true);
        if (hostileCaster) mob.setAggressive(false);
        if (!brainMovement) mob.getNavigation().stop(); // don't leave it walking off a half-done path
        stopStrafing();
        this.supportTarget = null;
    }

    @Override
    public void tick() {
        if (casting != null) {
            tickCast();
            return;
        }

        refreshSpells(false);
        long now = mob.level().getGameTime();
        var cfg = config();
        MagicData data = MagicData.getPlayerMagicData(mob);
        IronSpellsImpl.updateMana(mob, data);

        // Once out of mana, wait until it has recovered to the resume percentage.
        boolean manaOn = cfg.useMana.get();
        float maxMana = IronSpellsImpl.maxMana(mob);
        // With a maximum of 100 mana and resumePercent 50, casting resumes at 50 mana. Turning
        // mana off clears the flag immediately.
        if (outOfMana && (!manaOn || data.getMana() >= maxMana * cfg.resumePercent.get() / 100f)) {
            outOfMana = false;
        }
        if (pathCooldown > 0) pathCooldown--;

        LivingEntity target = mob.getTarget();
        // A mob with no attack spells ignores its target here and only does support.
        if (target != null && (!target.isAlive() || !hasRole(Role.ATTACK))) target = null;
        double distance = target == null ? 0 : mob.distanceTo(target);

        if (target != null) {
            mob.getLookControl().setLookAt(target, 30, 30);
            // Line of sight is rechecked every 5 ticks. start() zeroes the counter so the first
            // tick checks at once.
            if (--losCooldown <= 0) {
                lineOfSight = mob.getSensing().hasLineOfSight(target);
                losCooldown = LOS_CHECK_INTERVAL;
            }
            if (outOfMana) {
                // Nothing to cast: keep some distance, but don't bolt.
                keepAway(target, distance);
            } else if (lineOfSight && distance <= cfg.maxRange.get()) {
                keepDistance(target, distance);
            } else {
                stopStrafing();
                retreating = false;
                moveTowards(target);
            }
        } else if (supportTarget != null) {
            mob.getLookControl().setLookAt(supportTarget, 30, 30);
            // Within 4 blocks the mob stops to heal instead of pushing into the ally.
            if (mob.distanceTo(supportTarget) > 4) {
                moveTowards(supportTarget);
            } else if (!brainMovement) {
                mob.getNavigation().stop();
            }
        }

        if (now < nextCastTick || outOfMana) return;
        // Nothing cast: retry shortly, and mark the mob out of mana if it can afford no spell.
        if (!tryCast(target, distance, now, data, manaOn)) {
            nextCastTick = now + RETRY_TICKS;
            // canAffordAny ignores cooldowns, so the mob is marked out of mana only when every
            // known spell costs more than it has, not merely when all are cooling down.
            if (manaOn && !outOfMana && !canAffordAny(data)) outOfMana = true;
        }
    }

    private boolean tryCast(LivingEntity target, double distance, long now, MagicData data, boolean manaOn) {
        IronSpellsConfig cfg = config();
        // The divisor is at least 1, so a max health of 0 cannot divide by zero.
        float healthRatio = mob.getHealth() / Math.max(1f, mob.getMaxHealth());

        // Self emergency first: buff and heal over you even with nothing around.
        if (healthRatio < cfg.healSelfBelow.get()) {
            // Targeted support spells are skipped here because the cast is aimed at the mob
            // itself.
            for (Known candidate : castable(now, data, manaOn)) {
                if (candidate.role() == Role.DEFENSE
                        || (candidate.role() == Role.SUPPORT
                        && IronSpellsImpl.supportKind(candidate.spell()) != SupportKind.TARGET)) {
                    if (beginCast(candidate, mob, now, data, manaOn)) return true;
                }
            }
        }

        // Then the injured: a hurt player or ally comes before attacking.
        LivingEntity ally = supportTarget != null && needsHealing(supportTarget) ? supportTarget : null;
        if (ally == null && hasRole(Role.SUPPORT)) ally = findHurtAlly();
        if (ally != null) {
            double allyDistance = mob.distanceTo(ally);
            for (Known candidate : castable(now, data, manaOn)) {
                if (candidate.role() != Role.SUPPORT) continue;
                boolean inReach = switch (IronSpellsImpl.supportKind(candidate.spell())) {
                    case TARGET -> allyDistance <= IronSpellsImpl.rangeOf(candidate.spell())
                            && mob.getSensing().hasLineOfSight(ally);
                    case AREA -> allyDistance <= AREA_HEAL_REACH;
                    // Self-only spells are used on the mob itself only in the emergency pass
                    // above.
                    case SELF -> false; // self-only spells can't reach an ally
                };
                if (inReach && beginCast(candidate, ally, now, data, manaOn)) return true;
            }
        }

        if (target == null) return false;

        // Defensive spells when hurt and either under attack or pressed close.
        boolean underAttack = mob.hurtTime > 0 || mob.tickCount - mob.getLastHurtByMobTimestamp() < 3 * 20;
        // Defensive casts need health below 90% and either damage taken in the last 60 ticks or
        // the target closer than retreatDistance.
        if (healthRatio < 0.9f && (underAttack || distance < cfg.retreatDistance.get())) {
            for (Known candidate : castable(now, data, manaOn)) {
                if (candidate.role() == Role.DEFENSE && beginCast(candidate, mob, now, data, manaOn)) {
                    return true;
                }
            }
        }

        // Uses the line-of-sight result cached in tick(), which can be up to 5 ticks old.
        if (!lineOfSight) return false;

        // Attack spells: plan one, preferring one other than the previous attack for some variety,
        // and keep the plan for a while so mana can be saved up for it.
        List<Known> attacks = new ArrayList<>();
        for (Known candidate : spells) {
            if (candidate.role() != Role.ATTACK) continue;
            // A spell with no readyAt entry has never been cast and counts as ready.
            if (readyAt.getOrDefault(candidate.id(), Long.MIN_VALUE) > now) continue;
            if (distance > IronSpellsImpl.rangeOf(candidate.spell())) continue;
            if (!safeToAttack(candidate.spell(), target)) continue;
            attacks.add(candidate);
        }
        if (attacks.isEmpty()) {
            plannedAttack = null;
            return false;
        }

        // Keep the current plan while it is ready and not too old.
        Known planned = null;
        for (Known candidate : attacks) {
            // A plan survives only while its spell is still in attacks, meaning ready, in range
            // and safe to throw, and for at most 200 ticks.
            if (candidate.id().equals(plannedAttack) && now - plannedSince < SAVE_UP_TICKS) {
                planned = candidate;
            }
        }
        if (planned == null) {
            List<Known> fresh = new ArrayList<>();
            for (Known candidate : attacks) if (!candidate.id().equals(lastAttack)) fresh.add(candidate);
            // If the last attack is the only one available, it may be repeated.
            if (fresh.isEmpty()) fresh = attacks;
            // The previous plan was unaffordable: prefer affordable spells for the next one.
            Known previous = null;
            for (Known candidate : attacks) if (candidate.id().equals(plannedAttack)) previous = candidate;
            // previous is found only when the old plan is still ready, in range and safe but has
            // aged past SAVE_UP_TICKS. In that case the mob could not afford it in time.
            if (previous != null && manaOn && data.getMana() < previous.spell().getManaCost(previous.level())) {
                List<Known> affordable = new ArrayList<>();
                for (Known candidate : attacks) {
                    if (data.getMana() >= candidate.spell().getManaCost(candidate.level())) {
                        affordable.add(candidate);
                    }
                }
                if (!affordable.isEmpty()) fresh = affordable;
            }
            planned = fresh.get(mob.getRandom().nextInt(fresh.size()));
            plannedAttack = planned.id();
            plannedSince = now;
        }
        // Save up for the planned spell rather than cast a cheaper one.
        if (manaOn && data.getMana() < planned.spell().getManaCost(planned.level())) return false;

        if (beginCast(planned, target, now, data, manaOn)) {
            lastAttack = planned.id();
            plannedAttack = null;
            return true;
        }
        // Dropping the plan lets the next attempt pick any ready spell, not only the one that just
        // failed.
        plannedAttack = null; // don't waste ticks on a spell that won't cast
        return false;
    }

    /** Start casting. Returns {@code true} if the cast actually started. */
    private boolean beginCast(Known known, LivingEntity aimAt, long now, MagicData data, boolean manaOn) {
        AbstractSpell spell = known.spell();
        int level = known.level();
        var world = mob.level();
        ensureSyncedData(data);
        if (aimAt != null && aimAt != mob) face(aimAt);
        try {
            // Clears any leftover casting state before starting a new cast.
            if (data.isCasting()) data.resetCastingState();
            // Let the spell veto the cast; a failed check keeps that spell off for a while.
            if (!spell.checkPreCastConditions(world, level, mob, data)) {
                readyAt.put(known.id(), now + PRECAST_FAIL_TICKS);
                return false;
            }
            int castTime = Math.max(0, spell.getEffectiveCastTime(level, mob));
            data.initiateCast(spell, level, castTime, CastSource.MOB, SpellSelectionManager.MAINHAND);
            spell.onServerPreCast(world, level, mob, data);
            if (manaOn) {
                // Spend the spell's mana cost.
                data.setMana(Math.max(0, data.getMana() - spell.getManaCost(level)));
            }
            // With a spell cooldown of 20 and a multiplier of 1.5, the spell is ready again 30
            // ticks later. Negative results count as ready at once.
            long cooldown = Math.round(spell.getSpellCooldown() * config().cooldownMultiplier.get());
            readyAt.put(known.id(), now + Math.max(0, cooldown));
            // castPause is in seconds. A 20-tick cast with castPause 0.5 allows the next cast at
            // now + 30.
            nextCastTick = now + castTime + Math.round(config().castPause.get() * 20);
            casting = known;
            castAt = aimAt;
            // Instant spells do not stop navigation, so the mob keeps moving while it casts them.
            if (spell.getCastType() != CastType.INSTANT && !brainMovement) {
                mob.getNavigation().stop(); // stand still while working
                stopStrafing();
            }
            IronSpellsImpl.announceCast(mob, castTime);
            IronSpellsImpl.castParticles(mob, spell);
            return true;
        } catch (RuntimeException e) {
            broken(spell, e);
            data.resetCastingState();
            casting = null;
            return false;
        }
    }

    /** Keeps a started cast alive until its own duration runs out. */
    private void tickCast() {
        Known known = casting;
        AbstractSpell spell = known.spell();
        int level = known.level();
        var world = mob.level();
        MagicData data = MagicData.getPlayerMagicData(mob);
        if (castAt != null && castAt != mob && castAt.isAlive()) face(castAt);
        try {
            data.handleCastDuration(); // decrements the remaining duration
            if (!data.isCasting()) { // finished normally or was cancelled
                casting = null;
                castAt = null;
                return;
            }
            spell.onServerCastTick(world, level, mob, data);
            if (mob.tickCount % 3 == 0) IronSpellsImpl.castParticles(mob, spell);
            int remaining = data.getCastDurationRemaining();
            CastType type = spell.getCastType();
            if (remaining <= 0) {
                // LONG and INSTANT spells fire once when the cast time runs out.
                if (type == CastType.LONG || type == CastType.INSTANT) {
                    spell.onCast(world, level, mob, CastSource.MOB, data);
                }
                finishCast(false);
            } else if (type == CastType.CONTINUOUS) {
                // onCast fires every 10 ticks mid-cast; stop cleanly when the target is gone.
                if (castAt == null || !castAt.isAlive()) {
                    finishCast(true);
                } else if ((remaining + 1) % 10 == 0) {
                    spell.onCast(world, level, mob, CastSource.MOB, data);
                }
            }
        } catch (RuntimeException e) {
            broken(spell, e);
            finishCast(true);
        }
    }

    /** Runs the spell's completion hook and hands control back. */
    private void finishCast(boolean cancelled) {
        // Fields are cleared before the hook runs, so casting is already null if the hook throws
        // and broken() runs. The casting state is still reset afterwards.
        Known known = casting;
        casting = null;
        castAt = null;
        if (known == null) return;
        MagicData data = MagicData.getPlayerMagicData(mob);
        try {
            known.spell().onServerCastComplete(mob.level(), known.level(), mob, data, cancelled);
        } catch (RuntimeException e) {
            broken(known.spell(), e);
        }
        data.resetCastingState();
    }

    /** Once per goal: gives the mob's magic data the synced spell data used while casting. */
    private void ensureSyncedData(MagicData data) {
        // Set once per goal instance. A new goal on the same mob installs a fresh SyncedSpellData.
        if (!syncedDataSet) {
            data.setSyncedData(new SyncedSpellData(mob));
            syncedDataSet = true;
        }
    }

    private void broken(AbstractSpell spell, RuntimeException e) {
        // Set.add returns false for an id already present, so each spell is logged at most once
        // per run.
        if (BROKEN.add(spell.getSpellId())) {
            LorviLor.LOGGER.warn("[Iron's Spells] Spell {} does not work for mob {} and is skipped for mobs until restart.",
                    spell.getSpellId(), mob.getType(), e);
        }
        // Drops this mob's cached list so the next refresh rebuilds it without the broken spell.
        // Other mobs drop it only on their own next refresh.
        spells = List.of();
        spellsCheckedAt = Long.MIN_VALUE;
    }

    private void refreshSpells(boolean cheap) {
        ItemStack main = mob.getMainHandItem();
        ItemStack off = mob.getOffhandItem();
        long now = mob.level().getGameTime();
        // Compares stack identity, not contents. Any new ItemStack object in either hand forces a
        // re-resolve, even an identical one.
        boolean invalid = main != spellsMain || off != spellsOff;
        // canUse() runs for every idle mob: only re-resolve when the items changed, when the list was reset, or (outside canUse) when it is stale.
        if (invalid || (!cheap && now - spellsCheckedAt >= SPELLS_REFRESH_TICKS) || spellsCheckedAt == Long.MIN_VALUE) {
            spellsMain = main;
            spellsOff = off;
            spellsCheckedAt = now;
            List<Known> known = new ArrayList<>();
            for (Known entry : IronSpellsImpl.knownSpells(mob)) {
                if (!BROKEN.contains(entry.id())) known.add(entry);
            }
            // The cached list is immutable, and broken() replaces it rather than changing it.
            spells = List.copyOf(known);
        }
    }

    private boolean hasRole(Role role) {
        for (Known known : spells) {
            if (known.role() == role) return true;
        }
        return false;
    }

    /** The spells the mob can cast right now (not on cooldown, affordable if mana is on). */
    private List<Known> castable(long now, MagicData data, boolean manaOn) {
        List<Known> result = new ArrayList<>();
        for (Known known : spells) {
            if (readyAt.getOrDefault(known.id(), Long.MIN_VALUE) > now) continue;
            if (manaOn && data.getMana() < known.spell().getManaCost(known.level())) continue;
            result.add(known);
        }
        return result;
    }

    private boolean canAffordAny(MagicData data) {
        for (Known known : spells) {
            if (data.getMana() >= known.spell().getManaCost(known.level())) return true;
        }
        return false;
    }

    /** Mobs holding a gun don't cast. */
    private boolean holdsGun() {
        return Guns.isGun(mob.getMainHandItem());
    }

    /** Healable ally: faction allies first, then players or mobs on the caster's side. */
    private boolean isAlly(LivingEntity entity) {
        if (entity == mob || !entity.isAlive()) return false;
        // Faction relation decides first. Only a neutral relation falls through to the player and
        // mob rules below.
        Relation relation = Factions.relation(mob, entity);
        if (relation == Relation.ALLY) return true;
        if (relation == Relation.ENEMY) return false;
        if (entity instanceof Player player) {
            // Only non-hostile casters heal players, and only survival players who are not aggressors.
            return !hostileCaster && !player.isSpectator() && !player.isCreative()
                    && !Diplomacy.isAggressor(player);
        }
        if (hostileCaster) return entity instanceof Enemy; // hostile mob heals the hostile horde
        return GuardVillagers.isGuard(entity)
                || entity instanceof AbstractGolem
                || entity instanceof AbstractVillager;
    }

    private boolean needsHealing(LivingEntity entity) {
        return entity.isAlive()
                && entity.getHealth() < entity.getMaxHealth() * config().healAllyBelow.get();
    }

    private LivingEntity findHurtAlly() {
        double radius = config().supportRadius.get();
        LivingEntity best = null;
        float bestRatio = Float.MAX_VALUE;
        for (LivingEntity candidate : mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(radius),
                entity -> isAlly(entity) && needsHealing(entity))) {
            // Picks the visible ally with the lowest health fraction. Line of sight is checked
            // only for candidates that would improve on the best so far.
            float ratio = candidate.getHealth() / Math.max(1f, candidate.getMaxHealth());
            if (ratio < bestRatio && mob.getSensing().hasLineOfSight(candidate)) {
                best = candidate;
                bestRatio = ratio;
            }
        }
        return best;
    }

    /** Whether the caster should avoid hitting this entity. */
    private boolean isFriendly(LivingEntity entity) {
        // Factions first, then hostile versus non-hostile.
        Boolean faction = Factions.avoidHitting(mob, entity);
        // null means factions give no opinion, and the hostile-versus-non-hostile split decides.
        if (faction != null) return faction;
        boolean hostile = entity instanceof Enemy;
        return hostileCaster ? hostile : !hostile;
    }

    /**
     * May this spell be thrown at {@code target} without hurting allies?
     *
     * <p>Self-centred area spells need no friendlies around the caster; every spell needs none
     * within the friendly radius of the target and none in the line of fire.
     */
    private boolean safeToAttack(AbstractSpell spell, LivingEntity target) {
        if (IronSpellsImpl.isSelfArea(spell)) {
            // The extra block covers entities at the edge of the area.
            double reach = IronSpellsImpl.rangeOf(spell) + 1;
            if (!mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(reach),
                    e -> e != mob && e != target && e.isAlive() && isFriendly(e)).isEmpty()) {
                return false;
            }
        }
        double radius = config().friendlyRadius.get();
        // A friendlyRadius of 0 or less skips the check around the target.
        if (radius > 0 && !mob.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(radius),
                e -> e != mob && e != target && e.isAlive() && isFriendly(e)).isEmpty()) {
            return false;
        }
        return !hasFriendlyInLine(mob.getEyePosition(), target);
    }

    /** Any ally standing between the eye and the target for spells that travel in a line. */
    private boolean hasFriendlyInLine(Vec3 eye, LivingEntity target) {
        final double lineWidth = 1.0;
        Vec3 end = target.getBoundingBox().getCenter();
        Vec3 along = end.subtract(eye);
        double lengthSq = along.lengthSqr();
        // Eye and target centre are within 0.01 blocks of each other. The projection below would
        // divide by almost zero.
        if (lengthSq < 1.0e-4) return false;
        for (LivingEntity candidate : mob.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(lineWidth),
                e -> e != mob && e != target && e.isAlive() && isFriendly(e))) {
            Vec3 point = candidate.getBoundingBox().getCenter();
            // t is the fraction of the way along the eye-to-target line where the candidate
            // projects, 0 at the eye and 1 at the target.
            double t = point.subtract(eye).dot(along) / lengthSq;
            if (t <= 0.02 || t >= 0.98) continue; // ignore entities right at either end of the line
            // With lineWidth 1 and a candidate 0.6 wide, anything within 0.8 blocks of the line
            // blocks the shot.
            double blockRadius = lineWidth * 0.5 + candidate.getBbWidth() * 0.5;
            if (eye.add(along.scale(t)).distanceToSqr(point) <= blockRadius * blockRadius) return true;
        }
        return false;
    }

    private void face(LivingEntity target) {
        double targetY = target.getY() + target.getBbHeight() * 0.5;
        double dx = target.getX() - mob.getX();
        double dy = targetY - mob.getEyeY();
        double dz = target.getZ() - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // atan2 measures from +X, while yaw 0 faces +Z, hence the 90-degree shift. Pitch is
        // negated because looking up is negative pitch.
        float yaw = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90;
        float pitch = (float) -(Mth.atan2(dy, horizontal) * (180D / Math.PI));
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setXRot(Mth.clamp(pitch, -90, 90));
        mob.getLookControl().setLookAt(target, 30, 30);
    }

    /** Navigation only: brain-driven mobs and mobs being steered are left alone. */
    private void moveTowards(LivingEntity target) {
        if (brainMovement || BreakBuildGoal.isSteering(mob)) return;
        if (pathCooldown <= 0) {
            mob.getNavigation().moveTo(target, config().moveSpeed.get());
            pathCooldown = PATH_UPDATE_INTERVAL;
        }
    }

    private void keepDistance(LivingEntity target, double distance) {
        if (brainMovement) {
            retreating = false; // the mob's own brain handles spacing
            return;
        }
        // Back off when too close until far enough again; close in when too far unless it is a
        // war mob; otherwise hold position.
        var cfg = config();
        // This gives hysteresis. With retreatDistance 4 and preferredDistance 8, the mob backs off
        // under 4 and keeps backing off until 8. It closes in only beyond 10 (8 + tolerance 2).
        double farEnough = Math.max(cfg.retreatDistance.get(), cfg.preferredDistance.get());
        // A retreatDistance of 0 or less disables backing off.
        if (cfg.retreatDistance.get() > 0 && distance < cfg.retreatDistance.get()) {
            retreating = true;
        } else if (distance >= farEnough) {
            retreating = false;
        }
        if (retreating) {
            retreatFrom(target);
        } else if (distance > farEnough + DISTANCE_TOLERANCE && !Factions.isWarMob(mob)) {
            stopStrafing();
            moveTowards(target);
        } else {
            stopStrafing();
            mob.getNavigation().stop();
        }
    }

    private void keepAway(LivingEntity target, double distance) {
        if (brainMovement) return; // the mob's own brain paces it
        // With preferredDistance 8, the mob backs off whenever the target is within 10 blocks.
        if (distance < config().preferredDistance.get() * 1.25) {
            retreatFrom(target);
        } else {
            stopStrafing();
            mob.getNavigation().stop();
        }
    }

    /** Paces around the threat: mostly backward, with a drifting side-step so the mob does not look glued to the target. */
    private void retreatFrom(LivingEntity target) {
        mob.getNavigation().stop(); // abandon the target path; direct control takes over
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90;
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setYHeadRot(yaw);
        // The side-step direction is re-rolled every 30 to 59 ticks.
        if (--strafeSwitchTicks <= 0) {
            strafeSide = mob.getRandom().nextBoolean() ? 1 : -1;
            strafeSwitchTicks = 30 + mob.getRandom().nextInt(30);
        }
        float speed = config().moveSpeed.get().floatValue();
        // A negative forward value moves the mob backward, scaled by the configured move speed.
        mob.getMoveControl().strafe(-RETREAT_BACKWARD * speed, RETREAT_SIDEWAYS * strafeSide * speed);
        strafing = true;
    }

    private void stopStrafing() {
        // Only zeroes strafing that this goal started, so strafing set by other code is left
        // alone.
        if (strafing) {
            mob.getMoveControl().strafe(0, 0);
            strafing = false;
        }
    }
}
