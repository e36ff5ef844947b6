package dev.lorvilor.settlement;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.factions.War;
import dev.lorvilor.factions.WarMember;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * When a settlement resident is attacked, nearby guards and knights of the same
 * settlement turn on the attacker.
 */
public final class GuardAlert {

    private static final long COOLDOWN_TICKS = 20L;
    // Per attacker: settlement id and game time of the last alert.
    private static final Map<UUID, long[]> LAST = new HashMap<>();

    private GuardAlert() {}

    public static void reset() {
        LAST.clear();
    }

    public static void onAttacked(LivingEntity victim, Entity actor) {
        int range = Config.FW_SETTLE_GUARD_ALERT_RADIUS.get();
        int settlementId = Residents.settlementId(victim);
        // A radius of zero or less, or a victim with settlement id 0, means no alert.
        if (range <= 0 || settlementId == 0) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (!(actor instanceof LivingEntity attacker) || !attacker.isAlive() || attacker == victim) return;
        // Creative and spectator players never draw the guards.
        if (attacker instanceof Player player && (player.isCreative() || player.isSpectator())) return;

        // Residents of the same settlement hitting each other never raise the alarm.
        if (Residents.settlementId(attacker) == settlementId) return;

        // Members of the war besieging this settlement are left to the siege.
        War siege = SettlementSieges.siegeOf(settlementId);
        WarMember side = Factions.member(attacker);
        if (siege != null && side != null && side.war() == siege.id) return;

        long now = level.getGameTime();
        long[] last = LAST.get(attacker.getUUID());
        // The cooldown is per attacker and settlement. Repeated hits on one settlement within 20
        // ticks alert only once, but a hit on another settlement's resident alerts at once.
        if (last != null && last[0] == settlementId && now - last[1] < COOLDOWN_TICKS) return;
        // The time is stored before the settlement lookup, so the cooldown starts even if the
        // lookup fails.
        LAST.put(attacker.getUUID(), new long[] { settlementId, now });
        // Once there are more than 256 entries, expired ones are dropped. Entries still inside the
        // cooldown stay, so the map can stay above 256.
        if (LAST.size() > 256) cleanup(now);

        Settlement settlement = Settlements.data(level.getServer()).get(settlementId);
        if (settlement == null) return;

        double rangeSqr = (double) range * range;
        AABB box = victim.getBoundingBox().inflate(range);
        List<Mob> guards = level.getEntitiesOfClass(Mob.class, box, mob ->
            mob != victim && mob.isAlive()
                && Residents.isCurrent(mob, settlement)
                && isGuard(mob));
        for (Mob guard : guards) {
            // The inflated box is a cube. This check trims its corners to a sphere of the radius.
            if (guard.distanceToSqr(victim) > rangeSqr) continue;
            LivingEntity current = guard.getTarget();
            // Already targeting this one: nothing to do.
            if (current == attacker) continue;
            // Keep a living target that is at least as close as the attacker.
            if (current != null && current.isAlive()
                    && guard.distanceToSqr(current) <= guard.distanceToSqr(attacker)) continue;
            // Never turn on an ally.
            if (Factions.relation(guard, attacker) == Relation.ALLY) continue;
            guard.setTarget(attacker);
        }
    }

    private static boolean isGuard(Mob mob) {
        Residents.Role role = Residents.role(mob);
        return role == Residents.Role.GUARD || role == Residents.Role.KNIGHT;
    }

    private static void cleanup(long now) {
        LAST.values().removeIf(entry -> now - entry[1] >= COOLDOWN_TICKS);
    }
}
