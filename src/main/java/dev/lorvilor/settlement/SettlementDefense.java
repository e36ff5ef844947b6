package dev.lorvilor.settlement;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.FactionTargetGoal;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.factions.SiegeManager;
import dev.lorvilor.factions.War;
import dev.lorvilor.factions.WarChest;
import dev.lorvilor.factions.WarMember;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Residents defend their settlement while a player is nearby.
 *
 * <p>Only settlement guards and knights fight. Each intruder gets at most
 * two guards, nearest first; the follow range is widened so guards can
 * cross the whole settlement. A chase that isn't getting closer is given
 * up for a while.</p>
 */
public final class SettlementDefense {
    private SettlementDefense() {}

    private static final int CHECK_TICKS = 10;
    /** Most guards assigned to one intruder. */
    private static final int GUARDS_PER_INTRUDER = 2;
    /** Farthest a knight goes from its post unless the settlement is sallying. */
    private static final double KNIGHT_SECTOR = 24.0;
    /** A chase is given up after this long without getting closer. */
    private static final long UNREACHABLE_TICKS = 100;
    /** After giving up, leave the target be this long. */
    private static final long GIVE_UP_TICKS = 400;
    private static final double MELEE_REACH = 3.5;
    /** Inside this range a brain-driven guard attacks instead of walking. */
    private static final double BRAIN_ATTACK_RANGE = 12.0;

    private record Chase(UUID target, double best, long since) {}
    /** guard id → current chase */
    private static final Map<UUID, Chase> CHASES = new HashMap<>();
    /** guard id → target id → expiry */
    private static final Map<UUID, Map<UUID, Long>> GAVE_UP = new HashMap<>();

    /** Follow-range modifier id. */
    private static final ResourceLocation RANGE_ID =
            Ids.of("lorvilor", "settlement_alarm_range");

    /** Drop all chase state. */
    public static void reset() {
        // The chase maps are static and outlive a server, so they need clearing between servers.
        CHASES.clear();
        GAVE_UP.clear();
    }

    static void tick(MinecraftServer server) {
        // Defence runs every 10 ticks, so every tick count below advances in steps of 10.
        if (server.getTickCount() % CHECK_TICKS != 0) return;
        if (!Config.FW_SETTLE_RESIDENTS.get() || !Factions.enabled()) return;

        // Copied so that settlements added or removed during the pass don't break the iteration.
        for (Settlement settlement : List.copyOf(Settlements.data(server).all())) {
            if (settlement.state != Settlement.State.ACTIVE) continue;
            ServerLevel level = server.getLevel(settlement.dimension);
            if (level == null) continue;
            // Only defend while a player is nearby.
            if (!Residents.playerNear(level, settlement)) continue;
            defend(level, settlement);
        }

        // Expired give-ups are purged every 1200 ticks (10 × 120).
        if (server.getTickCount() % (CHECK_TICKS * 120) == 0) cleanup(server);
    }

    // ---------------------------------------------------------------- muster

    private static void defend(ServerLevel level, Settlement settlement) {
        List<Mob> guards = new ArrayList<>();
        for (Mob mob : Residents.residents(level, settlement)) {
            Residents.Role role = Residents.role(mob);
            if (role == Residents.Role.GUARD || role == Residents.Role.KNIGHT) guards.add(mob);
        }
        if (guards.isEmpty()) return;

        long now = level.getGameTime();
        // Chases are checked before assigning, so a target given up on in this pass is already
        // excluded by canTake.
        for (Mob guard : guards) checkChase(guard, now);

        // The first guard's point of view decides faction and reputation checks for the whole
        // settlement.
        List<LivingEntity> intruders = intruders(level, settlement, guards.get(0));
        if (intruders.isEmpty()) return;
        // Nearest to the centre first.
        intruders.sort(Comparator.comparingDouble(
                e -> settlement.distanceSqr(e.getX(), e.getZ())));

        List<Mob> sent = new ArrayList<>();
        for (LivingEntity intruder : intruders) {
            int assigned = 0;
            // Targets are compared by identity with what each guard is attacking now.
            for (Mob guard : guards) if (currentTarget(guard) == intruder) assigned++;
            if (assigned >= GUARDS_PER_INTRUDER) continue;

            List<Mob> free = new ArrayList<>();
            for (Mob guard : guards) if (!sent.contains(guard) && canTake(guard, intruder, intruders, now)) free.add(guard);
            // Ranged guards count as farther away, so melee guards are picked first.
            free.sort(Comparator.comparingDouble(
                    g -> g.distanceToSqr(intruder) * (ranged(g) ? 2.25 : 1.0)));
            for (int i = 0; i < free.size() && assigned < GUARDS_PER_INTRUDER; i++) {
                // A guard sent walking also counts here. It has no target yet, so on the next pass
                // it is free and is not counted against this intruder.
                if (assign(free.get(i), intruder, settlement, now)) {
                    sent.add(free.get(i));
                    assigned++;
                }
            }
        }
    }

    /** Living entities on the settlement's ground that its guards should fight. */
    private static List<LivingEntity> intruders(ServerLevel level, Settlement settlement, Mob pov) {
        War siege = SettlementSieges.siegeOf(settlement.id);
        return new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, Residents.box(settlement),
                e -> e.isAlive() && settlement.inArea(e.getBlockX(), e.getBlockZ())
                        && isIntruder(e, settlement, siege, pov)));
    }

    private static boolean isIntruder(LivingEntity e, Settlement settlement, War siege, Mob pov) {
        // The settlement's own residents are never intruders.
        if (Residents.settlementId(e) == settlement.id) return false;
        if (e.isInvisible()) return false;
        // Siege engineers are never intruders.
        if (SiegeManager.isEngineer(e)) return false;
        if (e instanceof Player p) {
            if (p.isCreative() || p.isSpectator()) return false;
            if (Factions.isForbiddenTarget(pov, p)) return false;
            if (Factions.relation(pov, p) == Relation.ENEMY) return true;
            Reputation.Hostility hostility = Reputation.hostility(pov, p);
            return hostility == Reputation.Hostility.REPUTATION
                    || hostility == Reputation.Hostility.PROVOKED
                    || hostility == Reputation.Hostility.AGGRESSOR;
        }
        // During this settlement's siege, attackers that aren't fleeing are intruders.
        WarMember m = Factions.member(e);
        if (siege != null && m != null && m.war() == siege.id) {
            // Inside this siege only side 1 is attacked, and only while not listed as fleeing;
            // this check comes before faction relations.
            return m.side() == 1 && !siege.fleeing.containsKey(e.getUUID());
        }
        if (Factions.isForbiddenTarget(pov, e)) return false;
        Relation relation = Factions.relation(pov, e);
        if (relation == Relation.ENEMY) return true;
        if (relation == Relation.ALLY) return false;
        // No faction relation: anything hostile by nature.
        return e instanceof Enemy && !(e instanceof NeutralMob);
    }

    // ----------------------------------------------------------------- assign

    private static LivingEntity currentTarget(Mob guard) {
        if (FactionTargetGoal.usesBrain(guard)) {
            return guard.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        }
        return guard.getTarget();
    }

    private static boolean ranged(Mob guard) {
        return Guns.isGun(guard.getMainHandItem()) || VanillaWeapons.isRanged(guard.getMainHandItem())
                || IronSpells.isMage(guard);
    }

    /** Whether the guard may take this intruder: not given up on it, knight near its post, not busy. */
    private static boolean canTake(Mob guard, LivingEntity intruder, List<LivingEntity> all, long now) {
        Map<UUID, Long> gaveUp = GAVE_UP.get(guard.getUUID());
        // Missing entries read as 0, meaning the guard never gave up on this target.
        if (gaveUp != null && gaveUp.getOrDefault(intruder.getUUID(), 0L) > now) return false;

        // A knight stays near its post unless the settlement is sallying.
        if (Residents.role(guard) == Residents.Role.KNIGHT && !WarChest.sallying(Residents.settlementId(guard))) {
            BlockPos post = Residents.home(guard);
            // A knight with no post has no range limit. The 24-block radius is measured from the
            // intruder to the centre of the post block.
            if (post != null && intruder.distanceToSqr(post.getX() + 0.5, post.getY(), post.getZ() + 0.5) > KNIGHT_SECTOR * KNIGHT_SECTOR) return false;
        }

        LivingEntity current = currentTarget(guard);
        if (current != null && current.isAlive()) {
            // Already on this intruder, or ranged: keep the current target.
            if (current == intruder || ranged(guard)) return false;
            // Melee guards switch only if their current target isn't an intruder.
            return !all.contains(current);
        }
        return true;
    }

    /** Give {@code guard} the intruder. Returns false when the target isn't taken. */
    private static boolean assign(Mob guard, LivingEntity intruder, Settlement settlement, long now) {
        // Never target a forbidden entity.
        if (Factions.isForbiddenTarget(guard, intruder)) return false;
        ensureRange(guard, settlement);
        if (FactionTargetGoal.usesBrain(guard)) {
            double distance = guard.distanceTo(intruder);
            if (distance <= BRAIN_ATTACK_RANGE) {
                // In reach: attack directly.
                guard.getBrain().setMemoryWithExpiry(MemoryModuleType.ANGRY_AT, intruder.getUUID(), 600L);
                guard.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, intruder);
                guard.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            } else {
                // Out of reach: walk there first.
                guard.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(intruder, 1.0f, 2));
                // No chase is recorded while walking, so give-up timing starts only once the guard
                // actually targets the intruder.
                return true;
            }
        } else {
            guard.setTarget(intruder);
        }
        // The target may not have been taken.
        if (currentTarget(guard) != intruder) return false;
        // The chase starts with the current distance as its best.
        CHASES.put(guard.getUUID(), new Chase(intruder.getUUID(), guard.distanceTo(intruder), now));
        return true;
    }

    /** Widens the guard's follow range to cover the settlement. */
    public static void extendRange(Mob guard, Settlement settlement) {
        ensureRange(guard, settlement);
    }

    private static void ensureRange(Mob guard, Settlement settlement) {
        AttributeInstance follow = guard.getAttribute(Attributes.FOLLOW_RANGE);
        if (follow == null) return;
        // An outer radius of 40 wants 96 blocks; a radius of 60 would want 136, capped at 128.
        double wanted = Math.min(128.0, settlement.outerRadius * 2.0 + 16.0);
        // Recomputed each time so the range follows the settlement's current radius.
        Modifiers.remove(follow, RANGE_ID);
        double base = follow.getValue();
        if (base < wanted) Modifiers.setTransient(follow, RANGE_ID, wanted - base, Modifiers.Op.ADD);
    }

    private static void checkChase(Mob guard, long now) {
        LivingEntity target = currentTarget(guard);
        // Ranged guards are not tracked, so they never give up on a target.
        if (target == null || !target.isAlive() || ranged(guard)) {
            CHASES.remove(guard.getUUID());
            return;
        }
        double distance = guard.distanceTo(target);
        Chase chase = CHASES.get(guard.getUUID());
        if (chase == null || !chase.target().equals(target.getUUID())
                || distance <= MELEE_REACH || distance < chase.best() - 1.0) {
            CHASES.put(guard.getUUID(), new Chase(target.getUUID(), distance, now));
            return;
        }
        // Gives up after 100 ticks without progress, which is about 10 checks.
        if (now - chase.since() < UNREACHABLE_TICKS) return;

        // No progress for too long: give up on this target for a while.
        CHASES.remove(guard.getUUID());
        GAVE_UP.computeIfAbsent(guard.getUUID(), id -> new HashMap<>())
                .put(target.getUUID(), now + GIVE_UP_TICKS);
        if (FactionTargetGoal.usesBrain(guard)) {
            guard.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        } else {
            guard.setTarget(null);
        }
        guard.getNavigation().stop();
    }

    private static void cleanup(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        GAVE_UP.values().forEach(map -> map.values().removeIf(expiry -> expiry <= now));
        GAVE_UP.values().removeIf(Map::isEmpty);
        // Entries are only removed when their guard is checked, so the map is cleared whole once
        // it passes 512.
        if (CHASES.size() > 512) CHASES.clear();
    }
}
