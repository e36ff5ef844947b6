/*
 * Runs a siege of a faction settlement on top of the shared war records. start checks the
 * settlement, has SiegeManager declare the war, closes the planned gates and offers nearby players
 * a side. While the war runs, tick closes gates still pending, lets a gate fall once too few of
 * its blocks stand, tracks defenders left in the street before the next gate, and refreshes
 * cracks, hiding villagers and side offers. Gate progress lives in the war's gateStage, gateHits
 * and gateCrumbled, and blasting, repairing and attacker pathing all read it. onStopped and
 * onFinish open the gates, schedule a refill or hand the settlement to the attackers, and pay
 * rewards, while static maps keyed by war or settlement id hold per-siege state that reset
 * empties.
 */
package dev.lorvilor.factions;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.events.NaturalEvents;
import dev.lorvilor.mercenary.MercData;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.settlement.BlockStrings;
import dev.lorvilor.settlement.GuardAlert;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.SettlementPlan;
import dev.lorvilor.settlement.SettlementType;
import dev.lorvilor.settlement.SettlementUpgrades;
import dev.lorvilor.settlement.Settlements;
import dev.lorvilor.teams.Teams;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Sieges of faction settlements: the gates close and fall stage by stage, the streets between
 * fallen and standing gates must be cleared, nearby players pick a side, and the outcome decides
 * rewards, refill or takeover of the settlement.
 */
public final class SettlementSieges {
    /**
     * Natural siege checks run only when the server tick count is a multiple of this, so once
     * every 1200 ticks.
     */
    private static final int NATURAL_CHECK_TICKS = 600 * 2;
    private static final double NATURAL_PLAYER_RANGE = 64;
    /**
     * Added to the settlement's outer radius to give the distance within which a player gets the
     * side offer and may still choose a side.
     */
    private static final double CHOICE_RANGE = 96.0;
    /**
     * Horizontal distance, compared squared, at which an attacker counts as having reached a gate
     * front: inside it an attacker heads through an open gate, and at the current gate it counts
     * as advancing.
     */
    private static final double GATE_REACHED = 10.0;
    /**
     * Added to the outer radius so waves start at least this many blocks outside the settlement,
     * before the random extra distance is added.
     */
    private static final int SPAWN_MARGIN = 24;
    /** A gate falls once fewer than this share of its breachable blocks still stand. */
    private static final double GATE_FALLS_BELOW = 0.3;

    private SettlementSieges() {
    }

    static void reset() {
        // Empties every per-siege map and the guard alert state; GATE_INDEX is rebuilt lazily on
        // its next use, so clearing it only costs a rescan of the plans.
        OFFERED.clear();
        GATE_INDEX.clear();
        WARD.clear();
        WARD_ANNOUNCED.clear();
        FRIENDLY_NOTICE.clear();
        GuardAlert.reset();
    }

    // ---- access ----------------------------------------------------------------------------

    public static boolean enabled() {
        // Needs a loaded config, since every siege setting read below comes from it.
        return Config.SPEC.isLoaded() && Settlements.enabled();
    }

    /** The running siege of that settlement, or null. */
    public static War siegeOf(int settlementId) {
        // Id 0 means "no settlement", as in wars that have none, so it never matches a siege.
        if (settlementId == 0) {
            return null;
        }
        // Scans every war; only a siege that is running and tied to this settlement counts, and
        // the first match is returned.
        for (var war : WarManager.all()) {
            if (war.isSiege() && war.isRunning() && war.settlement == settlementId) {
                return war;
            }
        }
        return null;
    }

    public static boolean underSiege(int settlementId) {
        return siegeOf(settlementId) != null;
    }

    /** Is this mob a resident of a settlement that is being besieged? */
    public static boolean isDefending(Mob mob) {
        // A mob that belongs to no settlement yields id 0 here, which siegeOf turns into false.
        return underSiege(Residents.settlementId(mob));
    }

    static Settlement settlement(ServerLevel level, War war) {
        // Null both for wars without a settlement and for ids missing from the saved settlement
        // data; callers treat null as nothing to do.
        return war.settlement == 0 ? null : Settlements.data(level.getServer()).get(war.settlement);
    }

    static SettlementPlan plan(ServerLevel level, War war) {
        var settlement = settlement(level, war);
        return settlement == null ? null : Settlements.plan(settlement);
    }

    // ---- gate geometry ---------------------------------------------------------------------

    private static BlockPos pos(long[] pos) {
        // Gate coordinates are stored as long triples and narrowed to int for the block position.
        return new BlockPos((int) pos[0], (int) pos[1], (int) pos[2]);
    }

    /** The spot in front of a gate, outside. */
    static Vec3 front(SettlementPlan.Gate gate) {
        // Bottom center of the stored front block, so paths and distance checks aim at the middle
        // of the block at floor height.
        return Vec3.atBottomCenterOf(pos(gate.front));
    }

    static SettlementPlan.Gate currentGate(ServerLevel level, War war) {
        var plan = plan(level, war);
        // gateStage counts the fallen gates, so it doubles as the index of the gate under attack;
        // once it reaches the gate count every gate is down and this returns null.
        return plan == null || war.gateStage >= plan.gates.size() ? null : plan.gates.get(war.gateStage);
    }

    /** Per settlement: block -> (gate, index) of all breachable gate blocks. */
    private static final Map<Integer, Map<Long, int[]>> GATE_INDEX = new HashMap<>();

    private static Map<Long, int[]> gateIndex(ServerLevel level, War war) {
        var plan = plan(level, war);
        if (plan == null) {
            return null;
        }
        // Built once per settlement id and kept until reset: packed block positions map to {gate
        // index, block index} for breachable blocks only. It is keyed by settlement, not war, so a
        // later siege of the same settlement reuses it.
        return GATE_INDEX.computeIfAbsent(war.settlement, id -> {
            var index = new HashMap<Long, int[]>();
            for (int g = 0; g < plan.gates.size(); g++) {
                var gate = plan.gates.get(g);
                for (int i = 0; i < gate.blocks.size(); i++) {
                    if (gate.breachable(i)) {
                        index.put(pos(gate.blocks.get(i)).asLong(), new int[] {g, i});
                    }
                }
            }
            return index;
        });
    }

    /** Is this a breachable block of a gate that has not fallen yet in this siege? */
    static boolean isGateBlock(ServerLevel level, War war, BlockPos pos) {
        var index = gateIndex(level, war);
        var hit = index == null ? null : index.get(pos.asLong());
        // hit[0] is the gate index, and gates below gateStage have fallen, so a block of gate 2
        // counts while gateStage is 0, 1 or 2 and no longer once it is 3.
        return hit != null && hit[0] >= war.gateStage;
    }

    /** Was this block placed by the running siege of the settlement it lies in? */
    public static boolean isSiegeBlock(ServerLevel level, BlockPos pos) {
        // Only the settlement at that position and its running siege are checked; a block outside
        // every settlement gives false.
        var settlement = Settlements.at(level, pos);
        var war = settlement == null ? null : siegeOf(settlement.id);
        return war != null && war.placed.contains(pos.asLong());
    }

    /**
     * Should this attacker swing at gate blocks? Every other engineer does, so the others
     * attack the defenders instead.
     */
    static boolean isBreacher(ServerLevel level, War war, Mob mob) {
        // With no gate left to attack nobody breaches, so every engineer fights instead.
        if (war.settlement == 0 || currentGate(level, war) == null) {
            return false;
        }
        // The position in the engineers collection decides: with engineers A, B and C in iteration
        // order, A and C breach and B fights. A mob missing from the collection is no breacher.
        int index = 0;
        for (var uuid : war.engineers) {
            if (uuid.equals(mob.getUUID())) {
                return index % 2 == 0;
            }
            index++;
        }
        return false;
    }

    /** The nearest closed gate block of a gate that is still up. */
    static BlockPos nearestClosed(ServerLevel level, SettlementPlan.Gate gate, Vec3 from) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Candidates are breachable, loaded blocks that still have the block type of their closed
        // state; the check compares blocks, not full states, so a closed door in another state
        // still counts. Null means no block of the gate stands.
        for (int i = 0; i < gate.blocks.size(); i++) {
            if (!gate.breachable(i)) {
                continue;
            }
            var pos = pos(gate.blocks.get(i));
            if (!level.isLoaded(pos)
                    || level.getBlockState(pos).getBlock() != BlockStrings.parse(gate.closed.get(i)).getBlock()) {
                continue;
            }
            // Squared distance to the block center is enough to compare.
            double distance = from.distanceToSqr(Vec3.atCenterOf(pos));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        return best;
    }

    /**
     * Where an attacker has to head:
     * - an open gate it hasn't passed: its front, then a point behind it;
     * - defenders left in the streets before the next gate: the nearest of them;
     * - otherwise the front of the next gate it hasn't passed;
     * - past all gates: null.
     */
    static Vec3 gatePoint(ServerLevel level, War war, Mob mob) {
        // The order sets the priority: open gates first, then defenders in the street, then the
        // next closed gate.
        var plan = plan(level, war);
        if (plan == null) {
            return null;
        }
        // Open gates are everything below war.gateStage.
        var via = viaOpenGates(plan, war, mob);
        if (via != null) {
            return via;
        }
        // Defenders still in the streets: go for them.
        var hunt = wardTarget(level, war, mob);
        if (hunt != null) {
            return hunt;
        }
        // Line up for the next gate.
        for (int g = war.gateStage; g < plan.gates.size(); g++) {
            var gate = plan.gates.get(g);
            if (!gate.isPast(mob.getX(), mob.getZ())) {
                return front(gate);
            }
        }
        // Past every remaining gate: the caller picks its own target, such as the lord.
        return null;
    }

    /**
     * Is the target of this attacker behind the first gate the attacker hasn't passed yet?
     * Not when the target is close or the attacker fights from range.
     */
    public static boolean behindGate(Mob mob, LivingEntity target) {
        // Only attacker-side war members (side 1) in a server level are held back by gates.
        var member = Factions.member(mob);
        if (member == null || member.side() != 1 || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        var war = WarManager.get(member.war());
        // Wars without a settlement and sieges that are not running never block a target.
        if (war == null || war.settlement == 0 || !war.isSiege() || !war.isRunning()) {
            return false;
        }
        // Within 6 blocks or a ranged fighter: the gate doesn't matter.
        if (mob.distanceToSqr(target) <= 36.0 || shoots(mob)) {
            return false;
        }
        var plan = plan(level, war);
        if (plan == null) {
            return false;
        }
        // The first gate the attacker hasn't passed decides.
        for (var gate : plan.gates) {
            if (gate.isPast(mob.getX(), mob.getZ())) {
                continue;
            }
            return gate.isPast(target.getX(), target.getZ());
        }
        return false;
    }

    /**
     * Does this mob fight from a distance? Guns, bows, crossbows, spell casters, and ranged
     * mobs that don't hold a sword or an axe.
     */
    private static boolean shoots(Mob mob) {
        ItemStack main = mob.getMainHandItem();
        // && binds tighter than ||, so the sword and axe test limits only the RangedAttackMob
        // case: a skeleton holding a sword counts as melee, while guns, bows and spell casters
        // count as ranged whatever their mob type.
        return Guns.isGun(main) || VanillaWeapons.isRanged(main) || IronSpells.isMage(mob)
                || mob instanceof RangedAttackMob
                && !(main.getItem() instanceof SwordItem)
                && !(main.getItem() instanceof AxeItem);
    }

    /**
     * Where an attacker heads to get through the gates that are already open, or null once it
     * is past all of them.
     */
    public static Vec3 viaOpenGates(ServerLevel level, War war, Mob mob) {
        // Returns null without a plan as well as once the mob is past every open gate.
        var plan = plan(level, war);
        return plan == null ? null : viaOpenGates(plan, war, mob);
    }

    private static Vec3 viaOpenGates(SettlementPlan plan, War war, Mob mob) {
        // Capped at the gate count because gateStage equals it once every gate has fallen.
        int open = Math.min(war.gateStage, plan.gates.size());
        for (int g = 0; g < open; g++) {
            var gate = plan.gates.get(g);
            // The first open gate the mob has not passed decides; later open gates wait until it
            // is through.
            if (!gate.isPast(mob.getX(), mob.getZ())) {
                // Example: 15 blocks from the front (225 > 100) the mob walks to the front; at 8
                // blocks (64) it is sent to the point behind the gate, so it passes through rather
                // than crowding the front. Only the horizontal distance counts.
                var front = front(gate);
                double dx = mob.getX() - front.x;
                double dz = mob.getZ() - front.z;
                // Still far outside: head for the front of the gate.
                return dx * dx + dz * dz > GATE_REACHED * GATE_REACHED ? front : through(gate);
            }
        }
        return null;
    }

    private static final double BEHIND_GATE_REACH = 6.0;
    private static final double PASS_THROUGH = 10.0;
    /**
     * Least distance from a gate's block centroid to the point that through returns.
     */
    private static final double THROUGH_DEPTH = 12.0;

    /** A point behind a gate, in the direction its passage leads. */
    static Vec3 through(SettlementPlan.Gate gate) {
        var front = front(gate);
        // Without blocks there is no centroid, so the plan's stored inside point is used.
        if (gate.blocks.isEmpty()) {
            return Vec3.atBottomCenterOf(pos(gate.inside));
        }
        // Averaging the block centers in x and z gives the middle of the gate; the lowest block y
        // gives the height, so the point sits at the floor of the passage.
        double x = 0;
        double z = 0;
        int minY = Integer.MAX_VALUE;
        for (var block : gate.blocks) {
            x += block[0] + 0.5;
            z += block[2] + 0.5;
            minY = (int) Math.min(minY, block[1]);
        }
        x /= gate.blocks.size();
        z /= gate.blocks.size();
        // Points from the front toward the middle of the gate, which is the way through it.
        var direction = new Vec3(x - front.x, 0, z - front.z);
        // A front lying on the centroid gives no direction, so the stored inside point is used
        // again.
        if (direction.lengthSqr() < 0.0001) {
            return Vec3.atBottomCenterOf(pos(gate.inside));
        }
        // As far behind the gate as the front lies before it, but at least THROUGH_DEPTH.
        double depth = Math.max(THROUGH_DEPTH, direction.length());
        var step = direction.normalize().scale(depth);
        return new Vec3(x + step.x, minY, z + step.z);
    }

    // ---- the streets between the gates -----------------------------------------------------

    /** Per siege: defenders still between the last fallen gate and the next one. */
    private static final Map<Integer, List<UUID>> WARD = new HashMap<>();
    /** Per siege: the gate stage whose street was last announced. */
    private static final Map<Integer, Integer> WARD_ANNOUNCED = new HashMap<>();

    /**
     * With the clear-first rule on, attackers may break the next gate only once the street
     * before it is clear.
     */
    public static boolean mayBreach(War war) {
        // Also true before the first gate falls, when there is no street yet, and in wars without
        // a settlement.
        if (war.settlement == 0 || war.gateStage <= 0
                || !Config.FW_SETTLE_SIEGE_CLEAR_FIRST.get()) {
            return true;
        }
        // No entry yet, as before updateWard has run for this stage, also lets the attackers
        // breach.
        var left = WARD.get(war.id);
        return left == null || left.isEmpty();
    }

    /** Collects who still holds the street between gate x-1 and gate x. */
    private static void updateWard(ServerLevel level, War war, SettlementPlan plan, Settlement settlement) {
        // Rule off, no gate fallen yet or none left: no street to clear.
        if (!Config.FW_SETTLE_SIEGE_CLEAR_FIRST.get() || war.gateStage <= 0
                || war.gateStage >= plan.gates.size()) {
            // Removing the entry makes mayBreach and wardTarget treat the street as clear.
            WARD.remove(war.id);
            return;
        }
        // A gateFellTick of 0 or less means unset; tickGates stamps it when a gate falls, and this
        // fills it in otherwise so the time limit below always has a start.
        long now = level.getGameTime();
        if (war.gateFellTick <= 0) {
            war.gateFellTick = now;
            WarManager.setDirty();
        }
        // The street lies past gate gateStage-1 and not yet past gate gateStage.
        var previous = plan.gates.get(war.gateStage - 1);
        var next = plan.gates.get(war.gateStage);
        var left = new ArrayList<UUID>();
        // Once the time limit is up, the street counts as clear.
        int max = Config.FW_SETTLE_SIEGE_CLEAR_SECONDS.get();
        // Example: with 120 seconds the limit is 2400 ticks after the fall; after that the list
        // stays empty and the street counts as clear. A setting of 0 or less means no limit.
        if (max <= 0 || now - war.gateFellTick <= max * 20L) {
            // Guards and knights of the settlement between the two gates.
            for (var mob : Residents.residents(level, settlement)) {
                var role = Residents.role(mob);
                if ((role == Residents.Role.GUARD || role == Residents.Role.KNIGHT)
                        && inWard(mob, previous, next)) {
                    left.add(mob.getUUID());
                }
            }
            // Defender-side war members count too, except the commander.
            for (var uuid : war.side(0).members) {
                if (!uuid.equals(war.commander)
                        && level.getEntity(uuid) instanceof Mob mob && mob.isAlive() && inWard(mob, previous, next)) {
                    left.add(uuid);
                }
            }
        }
        // The previous list tells the moment the street empties apart from a street that was
        // already empty.
        var before = WARD.put(war.id, left);
        var center = Vec3.atCenterOf(war.center);
        // The sweep is announced once per gate stage, as WARD_ANNOUNCED keeps the stage; the
        // "taken" message only fires on the change from non-empty to empty, so neither repeats
        // every tick.
        if (!left.isEmpty() && !Integer.valueOf(war.gateStage).equals(WARD_ANNOUNCED.get(war.id))) {
            WARD_ANNOUNCED.put(war.id, war.gateStage);
            Notices.radio(level, center, null, "They're sweeping the streets before they go for the "
                    + next.name + "! " + left.size() + (left.size() == 1 ? " of ours is" : " of ours are")
                    + " still out there.");
        } else if (left.isEmpty() && before != null && !before.isEmpty()) {
            Notices.radio(level, center, null, "They've taken the streets! Now they're going for the "
                    + next.name + "!");
        }
    }

    private static boolean inWard(Mob mob, SettlementPlan.Gate previous, SettlementPlan.Gate next) {
        // Past the previous gate and not yet past the next; dead mobs never count.
        return mob.isAlive() && previous.isPast(mob.getX(), mob.getZ())
                && !next.isPast(mob.getX(), mob.getZ());
    }

    /** The position of the nearest defender still in the street, or null. */
    private static Vec3 wardTarget(ServerLevel level, War war, Mob mob) {
        // Only ids that resolve to a living mob in this level are considered, so defenders in
        // unloaded chunks are skipped and a null result lets gatePoint fall through to the gate.
        var left = WARD.get(war.id);
        if (left == null || left.isEmpty()) {
            return null;
        }
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var uuid : left) {
            if (level.getEntity(uuid) instanceof Mob defender && defender.isAlive()) {
                double distance = defender.distanceToSqr(mob);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = defender.position();
                }
            }
        }
        return best;
    }

    /**
     * Is any attacker past the outer gate, climbing, or at the current gate while it can be
     * breached?
     */
    static boolean attackersAdvancing(ServerLevel level, War war) {
        var plan = plan(level, war);
        if (plan == null || plan.gates.isEmpty()) {
            return false;
        }
        // Passing the outer gate counts at any stage, since such an attacker is already inside the
        // walls.
        var outer = plan.gates.get(0);
        var current = war.gateStage < plan.gates.size() ? plan.gates.get(war.gateStage) : null;
        // Gate blocks can only be broken with mob griefing on and engineers present or coming.
        boolean breachers = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && (!war.engineers.isEmpty() || war.engineerRefillTick >= 0);
        // Null once every gate has fallen; then only the outer-gate and climbing checks apply.
        var front = current == null ? null : front(current);
        for (var uuid : war.side(1).members) {
            // Fleeing attackers and those dead or not loaded in this level don't count.
            if (war.fleeing.containsKey(uuid) || !(level.getEntity(uuid) instanceof Mob mob) || !mob.isAlive()) {
                continue;
            }
            if (outer.isPast(mob.getX(), mob.getZ()) || mob.onClimbable()) {
                return true;
            }
            // Standing within 10 blocks of the current gate counts only while its blocks can
            // actually be broken.
            if (front != null && breachers && mob.position().distanceToSqr(front) < GATE_REACHED * GATE_REACHED) {
                return true;
            }
        }
        return false;
    }

    // ---- relations & self-defence ----------------------------------------------------------

    /** War members vs. residents of the besieged settlement: defenders ally, attackers fight. */
    static Relation relation(Entity a, WarMember warA, Entity b, WarMember warB) {
        // Both orders are tried, so it doesn't matter which entity is the war member; null leaves
        // the relation to other rules.
        var relation = memberVsResident(warA, b, warB);
        return relation != null ? relation : memberVsResident(warB, a, warA);
    }

    private static Relation memberVsResident(WarMember member, Entity other, WarMember otherMember) {
        // Applies only when this entity is a war member and the other is neither a member nor a
        // player.
        if (member == null || otherMember != null || other instanceof Player) {
            return null;
        }
        int id = Residents.settlementId(other);
        if (id == 0) {
            return null;
        }
        var war = WarManager.get(member.war());
        // The resident's settlement must be the one this member's war besieges, and that war must
        // be running.
        if (war == null || war.settlement != id || !war.isRunning()) {
            return null;
        }
        // Side 0 is the settlement's own faction, so its members are allies of the residents and
        // side 1 attackers are their enemies.
        return member.side() == 0 ? Relation.ALLY : Relation.ENEMY;
    }

    /** Is that player on the attacker side of the settlement's siege? */
    public static boolean joinedAttackers(int settlement, Player player) {
        var war = siegeOf(settlement);
        // Side 0's hostilePlayers are the players fighting the defenders, that is those who joined
        // the attackers.
        return war != null && war.side(0).hostilePlayers.contains(player.getUUID());
    }

    /** A resident of a besieged settlement vs. a player: ENEMY if the player joined the attackers. */
    static Relation residentVsPlayer(Entity resident, Player player) {
        var war = siegeOf(Residents.settlementId(resident));
        // Everyone else gets null rather than a friendly relation, which leaves other rules to
        // decide.
        return war != null && war.side(0).hostilePlayers.contains(player.getUUID())
                ? Relation.ENEMY : null;
    }

    /**
     * Self-defence: a player who attacks a resident during a siege joins the attackers, unless
     * they already defend.
     */
    static void onResidentHit(ServerPlayer player, Mob victim) {
        var war = siegeOf(Residents.settlementId(victim));
        // A defending player may hit residents without changing sides; a player already among the
        // attackers gets no second message because add returns false.
        if (war == null || war.side(1).hostilePlayers.contains(player.getUUID())
                || !war.side(0).hostilePlayers.add(player.getUUID())) {
            return;
        }
        // Marked dirty so the forced side is saved.
        WarManager.setDirty();
        player.sendSystemMessage(prefix().append(
                Component.literal("You attacked the ").withStyle(ChatFormatting.RED))
                .append(WarManager.factionName(war, 0))
                .append(Component.literal(". The whole settlement treats you as an enemy now.")
                        .withStyle(ChatFormatting.RED)));
    }

    // ---- same side -------------------------------------------------------------------------

    /** Per player: game time of the last friendly-fire notice. */
    private static final Map<UUID, Long> FRIENDLY_NOTICE = new HashMap<>();
    private static final long FRIENDLY_NOTICE_TICKS = 40;
    private static final double CRUMBLE_AT = 0.6666666666666666;
    private static final double CRUMBLE_SHARE = 0.2;

    private static final int NO_SIDE = -1;

    /**
     * The side a player is on in this war: the side they chose, or, in a siege without a
     * settlement, the owner's side for the owner and their team.
     */
    private static int playerSide(War war, UUID uuid) {
        // List and result are inverted: a player in side 0's hostile list fights the defenders and
        // so stands on side 1.
        boolean attack = war.side(0).hostilePlayers.contains(uuid);
        // Without a settlement the war owner and anyone on the owner's team count as defenders.
        boolean defend = war.side(1).hostilePlayers.contains(uuid) || war.settlement == 0
                && war.owner != null && (uuid.equals(war.owner) || Teams.sameTeam(war.owner, uuid));
        // A player in both lists or in neither gets no side.
        if (attack == defend) {
            return NO_SIDE; // both or neither
        }
        return attack ? 1 : 0;
    }

    /** The player behind an entity: the player itself, the summoner of a summon, the owner of a merc. */
    private static UUID playerBehind(Entity entity) {
        // Checked in this order: the player itself, then a spell summoner, then a mercenary's
        // owner; a merc owned by NO_OWNER has no player behind it.
        if (entity instanceof Player player) {
            return player.getUUID();
        }
        if (IronSpells.summoner(entity) instanceof Player summoner) {
            return summoner.getUUID();
        }
        var merc = Mercenaries.mercOf(entity);
        if (merc != null) {
            var owner = Mercenaries.data(merc).owner();
            return MercData.NO_OWNER.equals(owner) ? null : owner;
        }
        return null;
    }

    /** Which side this entity is on in this war: via its player, as resident or local ally, or as member. */
    private static int sideOf(War war, Entity entity, UUID player) {
        // With a player behind the entity only that player's choice counts, even for a summon or
        // merc standing in the settlement.
        if (player != null) {
            return playerSide(war, player);
        }
        // Residents of the besieged settlement and its local allies are on the defending side 0.
        if (war.settlement != 0 && Residents.settlementId(entity) == war.settlement) {
            return 0;
        }
        if (war.settlement != 0 && entity.level() instanceof ServerLevel level
                && Residents.localAlly(Settlements.data(level.getServer()).get(war.settlement), entity)) {
            return 0;
        }
        var member = Factions.member(entity);
        // A faction member has a side only in its own war.
        return member != null && member.war() == war.id ? member.side() : NO_SIDE;
    }

    /**
     * Are attacker and victim on the same side of a running siege? Only when a player stands
     * behind at least one of them, and not when it's the same player on both.
     */
    public static boolean sameSide(Entity attacker, Entity victim) {
        UUID pa = playerBehind(attacker);
        UUID pb = playerBehind(victim);
        // Fights among mobs alone are never cancelled here.
        if (pa == null && pb == null) {
            return false;
        }
        // A player hitting their own summon or merc is left to other rules.
        if (pa != null && pa.equals(pb)) {
            return false;
        }
        // Every running siege is tried and the first where both get the same side cancels the hit.
        // Example: a defending player hits a guard: the player is side 0 by choice and the guard
        // side 0 as resident, so true.
        for (var war : WarManager.all()) {
            if (!war.isSiege() || !war.isRunning()) {
                continue;
            }
            int sa = sideOf(war, attacker, pa);
            if (sa == NO_SIDE) {
                continue;
            }
            if (sa == sideOf(war, victim, pb)) {
                return true;
            }
        }
        return false;
    }

    /** Tells the player that friendly fire was cancelled, at most once per FRIENDLY_NOTICE_TICKS. */
    public static void notifyFriendly(ServerPlayer player) {
        long now = player.level().getGameTime();
        var last = FRIENDLY_NOTICE.get(player.getUUID());
        // At most one notice per 40 ticks per player; a stored time later than now does not
        // suppress it, so the notice still appears after game time was set back.
        if (last != null && now - last < FRIENDLY_NOTICE_TICKS && now >= last) {
            return;
        }
        FRIENDLY_NOTICE.put(player.getUUID(), now);
        player.displayClientMessage(Component.literal(
                        "Same side in this siege - no friendly fire.").withStyle(ChatFormatting.GREEN), true);
    }

    // ---- starting a siege ------------------------------------------------------------------

    /** Starts a siege now; with no attackers given, a hostile faction is picked. */
    public static WarManager.StartResult start(ServerLevel level, Settlement settlement,
            Faction attackers, boolean natural, ServerPlayer initiator) {
        // Each check returns a message for the command caller before any war is declared; the
        // defending faction must still be registered and a living leader must be present.
        if (!enabled()) {
            return WarManager.StartResult.fail("Settlements are disabled.");
        }
        if (settlement.state != Settlement.State.ACTIVE) {
            return WarManager.StartResult.fail("Settlement #" + settlement.id + " is not finished yet.");
        }
        if (settlement.dimension != level.dimension()) {
            return WarManager.StartResult.fail("Settlement #" + settlement.id + " is in another dimension.");
        }
        if (underSiege(settlement.id)) {
            return WarManager.StartResult.fail("Settlement #" + settlement.id + " is already under siege.");
        }
        var defenders = FactionRegistry.get(settlement.faction);
        if (defenders == null) {
            return WarManager.StartResult.fail("The faction '" + settlement.faction + "' of settlement #"
                    + settlement.id + " no longer exists in factions.json.");
        }
        // The leader and residents are looked up from loaded entities below, so the settlement
        // must be loaded first.
        if (!Residents.entitiesLoaded(level, settlement)) {
            return WarManager.StartResult.fail("Settlement #" + settlement.id + " is not fully loaded. Get closer to it.");
        }
        Mob lord = Residents.leader(level, settlement);
        if (lord == null) {
            return WarManager.StartResult.fail("Settlement #" + settlement.id
                    + " has no leader right now (he must be alive). Wait until one moves in.");
        }
        if (attackers == null) {
            // Natural sieges and commands without a faction get a random hostile faction.
            attackers = pickAttackers(defenders, level.getRandom());
            if (attackers == null) {
                return WarManager.StartResult.fail("No faction is hostile to the "
                        + defenders.name() + " (with mobs that have a spawn_weight).");
            }
        }
        if (attackers.id().equals(defenders.id())) {
            return WarManager.StartResult.fail("A faction can't besiege its own settlement.");
        }
        // A faction without positive spawn weight could never field a wave.
        if (attackers.totalSpawnWeight() <= 0) {
            return WarManager.StartResult.fail("Faction '" + attackers.id()
                    + "' has no mob with a spawn_weight in factions.json.");
        }

        var plan = Settlements.plan(settlement);
        // Adaptive: power starts at the settlement's score (capped), army factor 1.
        // Otherwise: the fixed army factor of the settlement type.
        boolean adaptive = Adaptive.enabled();
        // Example: a settlement score of 40 with a cap of 30 gives power 30; -1 marks a
        // non-adaptive siege, which updatePower then leaves alone.
        float power = adaptive
                ? Math.min(SiegeBalance.settlementScore(settlement), Config.FW_ADAPTIVE_MAX_SCORE.get())
                : -1f;
        float multiplier = adaptive ? 1f
                : (float) (settlement.type == SettlementType.CASTLE
                        ? Config.FW_SETTLE_SIEGE_ARMY_CASTLE.get() : Config.FW_SETTLE_SIEGE_ARMY_VILLAGE.get())
                        .doubleValue();
        // A refusal from declareSettlement is passed back unchanged when no war came of it.
        var result = SiegeManager.declareSettlement(level, settlement.id, settlement.center(),
                defenders, attackers, lord, natural, power, multiplier);
        var war = result.war();
        if (war == null) {
            return result;
        }
        // Not asap: gate blocks with someone in them stay pending, and tick retries them and moves
        // blockers out only from the first wave on.
        closeGates(level, war, plan, false);

        var center = Vec3.atCenterOf(war.center);
        // The bell rings at the center and again at the plan's bell block if there is one.
        level.playSound(null, war.center, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 3f, 1f);
        if (plan.bell != null) {
            level.playSound(null, pos(plan.bell), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 3f, 1f);
        }
        hideVillagers(level, settlement);
        // A final copy for the lambda below, since attackers may have been reassigned above.
        var attackerFaction = attackers;
        // Preparation time before the first wave; 0 or less is announced as the attackers already
        // being here.
        int prep = SiegeWaves.prepSeconds(1);
        Notices.send(level, center, null, Notices.Kind.SIEGE,
                Component.literal("\u2694 SIEGE \u2694").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                player -> attackerFaction.displayName()
                        .append(Component.literal(" besiege the ").withStyle(ChatFormatting.GRAY))
                        .append(describe(settlement)), true);
        Notices.radio(level, center, null, "To arms! The " + attackers.name() + " are marching on us, "
                + "the gates are closed. " + (prep > 0 ? "They'll be here in " + prep + " seconds." : "They're here!"));
        if (adaptive) {
            Notices.radio(level, center, null, "Siege strength " + SiegeBalance.settlementScore(settlement)
                    + ", plus the gear score of everyone who defends us.");
        }
        // The first offer goes out now; tick repeats it so players who arrive later get it too.
        offerChoice(level, war, settlement);
        LorviLor.LOGGER.info("Settlement #{} ({}) besieged by {} (war #{}{})",
                settlement.id, settlement.faction, attackers.id(), war.id, natural ? ", natural" : "");
        return result;
    }

    /** Defender power = settlement score + gear score of the defending players not in creative. */
    static void updatePower(ServerLevel level, War war) {
        var settlement = settlement(level, war);
        // Negative power marks a siege that is not adaptive, which keeps no power.
        if (war.power < 0 || settlement == null) {
            return;
        }
        // Example: score 20 and two defending players with a gear score of 15 each give 50; with a
        // cap of 40 the power is 40. Creative players add nothing.
        double sum = SiegeBalance.settlementScore(settlement);
        for (var player : SiegeManager.defenders(level, war)) {
            if (!player.isCreative()) {
                sum += Adaptive.score(player).total();
            }
        }
        war.power = (float) Math.min(sum, Config.FW_ADAPTIVE_MAX_SCORE.get());
        WarManager.setDirty();
    }

    /** Extra engineers for the attackers: the settlement's gate level. */
    static int extraEngineers(ServerLevel level, War war) {
        var settlement = settlement(level, war);
        // One extra engineer per gate level; 0 when the settlement is gone.
        return settlement == null ? 0 : settlement.gateLevel;
    }

    private static Faction pickAttackers(Faction defenders, RandomSource random) {
        // Hostile factions only; arch enemies are twice as likely.
        List<Faction> pool = new ArrayList<>();
        // Example: faction A hostile and faction B an arch enemy give the pool [A, B, B], so B is
        // picked 2 times in 3. Factions not available for settlement sieges are left out.
        for (var faction : FactionRegistry.all()) {
            if (faction != defenders && FactionEvents.available(faction, "settlement_siege")
                    && faction.isHostileTo(defenders)) {
                pool.add(faction);
                if (faction.isArchEnemyOf(defenders)) {
                    pool.add(faction); // twice the chance
                }
            }
        }
        return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
    }

    public static MutableComponent describe(Settlement settlement) {
        var faction = FactionRegistry.get(settlement.faction);
        // A faction missing from the registry is shown by its raw id.
        var owner = faction == null ? Component.literal(settlement.faction) : faction.displayName();
        return Component.literal((settlement.type == SettlementType.CASTLE ? "castle town" : "village")
                        + " #" + settlement.id + " of the ").withStyle(ChatFormatting.GRAY).append(owner);
    }

    private static MutableComponent prefix() {
        return Component.literal("[Siege] ").withStyle(ChatFormatting.GOLD);
    }

    // ---- the gates -------------------------------------------------------------------------

    /**
     * Places the closed gate blocks of the gates not yet fallen. With {@code asap}, living
     * entities standing in a gate block are moved out in front of the gate; otherwise that
     * block waits until it is free.
     *
     * @return whether the gates count as closed
     */
    static boolean closeGates(ServerLevel level, War war, SettlementPlan plan, boolean asap) {
        // Once closed this does nothing; without a plan the gates count as closed, so tick stops
        // retrying.
        if (war.gatesClosed || plan == null) {
            return true;
        }
        // Counts blocks that could not be placed yet because their chunk is not loaded or someone
        // stands in them.
        int pending = 0;
        var placed = new ArrayList<BlockPos>();
        // Only gates from the current stage on; fallen gates stay open.
        for (int g = war.gateStage; g < plan.gates.size(); g++) {
            var gate = plan.gates.get(g);
            for (int i = 0; i < gate.blocks.size(); i++) {
                if (!gate.breachable(i)) {
                    continue;
                }
                var pos = pos(gate.blocks.get(i));
                if (!level.isLoaded(pos)) {
                    pending++;
                    continue;
                }
                var closed = BlockStrings.parse(gate.closed.get(i));
                var now = level.getBlockState(pos);
                // Already in the exact closed state: nothing to do and not pending.
                if (now == closed) {
                    continue;
                }
                boolean door = closed.getBlock() instanceof DoorBlock;
                // A block that is neither replaceable nor of the closed type stays and is not
                // counted as pending, so it never keeps the gates from counting as closed. Doors
                // are placed regardless.
                if (!door && !now.canBeReplaced() && now.getBlock() != closed.getBlock()) {
                    continue; // something else stands there: don't overwrite
                }
                if (!door) {
                    // Door blocks skip the check for entities inside them.
                    var standers = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos),
                            LivingEntity::isAlive);
                    if (!standers.isEmpty()) {
                        if (!asap) {
                            pending++;
                            continue;
                        }
                        // With asap every living entity in the block is moved to the gate's front,
                        // outside.
                        var out = front(gate);
                        for (var stander : standers) {
                            stander.teleportTo(out.x, out.y, out.z);
                        }
                    }
                }
                WorldRestore.set(level, war, pos, closed, door ? 2 : 3);
                // Collected so shapes are fitted only after the whole gate stands.
                placed.add(pos);
            }
        }
        // Fit the placed blocks to their neighbours.
        for (var pos : placed) {
            // Running after all placements lets fences, panes and walls connect to gate blocks
            // placed later in the loop too; a shape that would turn into air is not applied.
            var state = level.getBlockState(pos);
            var updated = Block.updateFromNeighbourShapes(state, level, pos);
            if (updated != state && !updated.isAir()) {
                level.setBlock(pos, updated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        // With asap the gates count as closed even if blocks in unloaded chunks are still pending;
        // they are not retried after that.
        if (pending == 0 || asap) {
            war.gatesClosed = true;
        }
        WarManager.setDirty();
        return war.gatesClosed;
    }

    /** Opens a gate: standing blocks take their open state; doors are removed only with {@code doors}. */
    private static void openGate(ServerLevel level, War war, SettlementPlan.Gate gate, boolean doors) {
        // Positions are gathered before any block changes, so every check sees the gate as it
        // stood; doors are removed before the other blocks change.
        var hinges = new ArrayList<BlockPos>();
        var blocks = new ArrayList<BlockPos>();
        var states = new ArrayList<BlockState>();
        for (int i = 0; i < gate.blocks.size(); i++) {
            if (!gate.breachable(i)) {
                continue;
            }
            var pos = pos(gate.blocks.get(i));
            if (!level.isLoaded(pos)) {
                continue;
            }
            var closed = BlockStrings.parse(gate.closed.get(i));
            // Blocks no longer of their closed type, broken or replaced, stay as they are.
            if (level.getBlockState(pos).getBlock() != closed.getBlock()) {
                continue;
            }
            // Doors have no open state here: with doors they are removed, otherwise they stay
            // standing.
            if (closed.getBlock() instanceof DoorBlock) {
                if (doors) {
                    hinges.add(pos);
                }
            } else {
                blocks.add(pos);
                // Other blocks take the plan's open state at the same index.
                states.add(BlockStrings.parse(gate.open.get(i)));
            }
        }
        for (var pos : hinges) {
            WorldRestore.set(level, war, pos, Blocks.AIR.defaultBlockState(), 2);
        }
        for (int i = 0; i < blocks.size(); i++) {
            WorldRestore.set(level, war, blocks.get(i), states.get(i), 3);
        }
    }

    /** Opens all gates, doors left standing, and clears their cracks (end of the siege). */
    private static void openAll(ServerLevel level, War war) {
        // Used when the siege stops or ends; each gate's crack overlays go too.
        var plan = plan(level, war);
        if (plan == null) {
            return;
        }
        for (var gate : plan.gates) {
            openGate(level, war, gate, false);
            clearCracks(level, gate);
        }
    }

    // ---- blasting & repairing --------------------------------------------------------------

    /**
     * A blast at the gates not yet fallen: counts as one charge; once enough charges are in,
     * the closed gate blocks within the radius are removed.
     *
     * @return how many gate blocks fell (0 = nothing in range or the gate still holds)
     */
    static int blastGate(ServerLevel level, War war, BlockPos center, int radius) {
        // Collects the standing closed blocks in range from the current gate on; if there are none
        // the blast missed. Otherwise it counts as a charge, and blocks are removed only on the
        // charge that reaches the required number.
        var plan = plan(level, war);
        if (plan == null) {
            return 0;
        }
        // Radius plus half a block, squared, compared against the squared block distance.
        double rr = (radius + 0.5) * (radius + 0.5);
        var hinges = new ArrayList<BlockPos>();
        var blocks = new ArrayList<BlockPos>();
        for (int g = war.gateStage; g < plan.gates.size(); g++) {
            var gate = plan.gates.get(g);
            for (int i = 0; i < gate.blocks.size(); i++) {
                if (!gate.breachable(i)) {
                    continue;
                }
                var pos = pos(gate.blocks.get(i));
                if (pos.distSqr(center) > rr || !level.isLoaded(pos)) {
                    continue;
                }
                var closed = BlockStrings.parse(gate.closed.get(i));
                if (level.getBlockState(pos).getBlock() != closed.getBlock()) {
                    continue;
                }
                (closed.getBlock() instanceof DoorBlock ? hinges : blocks).add(pos);
            }
        }
        if (hinges.isEmpty() && blocks.isEmpty()) {
            return 0;
        }
        // Upgraded gates take several charges before they break.
        var settlement = settlement(level, war);
        // Without a settlement one charge is enough.
        int needed = settlement == null ? 1 : SettlementUpgrades.gateCharges(settlement);
        // Example with 3 charges needed: first blast 0+1 < 3, gateHits becomes 1; second blast, 2;
        // third 2+1 < 3 is false and the blocks fall. tickGates resets gateHits to 0 once the gate
        // falls.
        if (war.gateHits + 1 < needed) {
            war.gateHits++;
            WarManager.setDirty();
            // A charge that breaks nothing still counts as the attackers breaking a block for
            // SiegeManager.
            SiegeManager.onAttackerBrokeBlock(level, war);
            var at = Vec3.atCenterOf(center);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 30, 1, 1, 1, 0.02);
            level.playSound(null, center, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 2f, 0.6f);
            boolean crumbled = damageGate(level, war, plan, needed);
            // After the first of three charges: 3 - 1 = 2 left.
            int left = needed - war.gateHits;
            Notices.radio(level, Vec3.atCenterOf(war.center), null,
                    (crumbled ? "The gate is crumbling! " : "The gate holds! ")
                            + "It takes " + left + (left == 1 ? " more charge" : " more charges") + " to break it.");
            // Nothing fell yet, so 0 as for a miss.
            return 0;
        }
        for (var pos : hinges) {
            WorldRestore.set(level, war, pos, Blocks.AIR.defaultBlockState(), 2);
        }
        for (var pos : blocks) {
            WorldRestore.set(level, war, pos, Blocks.AIR.defaultBlockState(), 3);
        }
        // Counts blocks of every gate in range, not only the current one.
        return hinges.size() + blocks.size();
    }

    /**
     * Shows the wear of the current gate; once about two thirds of the charges are in, a share
     * of its highest non-door blocks falls (once per gate).
     */
    private static boolean damageGate(ServerLevel level, War war, SettlementPlan plan, int needed) {
        if (war.gateStage >= plan.gates.size() || needed <= 0) {
            return false;
        }
        var gate = plan.gates.get(war.gateStage);
        // Example: 2 of 3 charges gives 0.667, above the threshold, so the gate crumbles;
        // gateCrumbled keeps the stage so each gate crumbles once, until a repair sets it back to
        // -1.
        double ratio = war.gateHits / (double) needed;
        boolean crumble = ratio >= 0.6666656666666666 && war.gateCrumbled != war.gateStage;
        var blocks = standingBlocks(level, gate);
        if (crumble && !blocks.isEmpty()) {
            war.gateCrumbled = war.gateStage;
            WarManager.setDirty();
            // Top down: the highest blocks fall first.
            var top = new ArrayList<BlockPos>();
            for (var pos : blocks) {
                if (!(level.getBlockState(pos).getBlock() instanceof DoorBlock)) {
                    top.add(pos);
                }
            }
            top.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
            // The count is 20 percent of all standing blocks, doors included, rounded and at least
            // 1: 12 standing blocks give 2 (2.4 rounds down). Only non-door blocks are removed,
            // highest first.
            int count = Math.max(1, (int) Math.round(blocks.size() * CRUMBLE_SHARE));
            for (int i = 0; i < count && i < top.size(); i++) {
                var pos = top.get(i);
                level.levelEvent(2001, pos, Block.getId(level.getBlockState(pos)));
                // Cracks on the block are cleared with progress -1 before it turns to air.
                level.destroyBlockProgress(BlockDamage.crackId(pos), pos, -1);
                WorldRestore.set(level, war, pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // Cracks are refreshed whether the gate crumbled or not.
        showCracks(level, war, plan);
        return crumble;
    }

    /** Shows cracks on the standing blocks of the current gate according to the charges taken. */
    private static void showCracks(ServerLevel level, War war, SettlementPlan plan) {
        var settlement = settlement(level, war);
        if (war.gateHits <= 0 || war.gateStage >= plan.gates.size() || settlement == null) {
            return;
        }
        int needed = SettlementUpgrades.gateCharges(settlement);
        // Example: 2 of 3 charges gives round(6.0) = 6; the stage stays within 1 to 9 for the
        // crack overlay, and a charge count of 0 is treated as 1.
        int stage = Math.max(1, Math.min(9, (int) Math.round(9.0 * war.gateHits / Math.max(1, needed))));
        for (var pos : standingBlocks(level, plan.gates.get(war.gateStage))) {
            level.destroyBlockProgress(BlockDamage.crackId(pos), pos, stage);
        }
    }

    private static void clearCracks(ServerLevel level, SettlementPlan.Gate gate) {
        // Every block of the gate, breachable or not, has its crack overlay cleared where loaded.
        for (var block : gate.blocks) {
            var pos = pos(block);
            if (level.isLoaded(pos)) {
                level.destroyBlockProgress(BlockDamage.crackId(pos), pos, -1);
            }
        }
    }

    /** Is there a worn current gate or a fallen gate to repair? */
    static boolean canRepairGate(ServerLevel level, War war) {
        var plan = plan(level, war);
        // Repairs need the gates to have closed first.
        if (plan == null || plan.gates.isEmpty() || !war.gatesClosed) {
            return false;
        }
        // Either the current gate took charges, or a gate has fallen and can stand again.
        return war.gateStage < plan.gates.size() && war.gateHits > 0
                || war.gateStage > 0;
    }

    /**
     * Repairs one step: a worn current gate regains one charge, otherwise the last fallen gate
     * stands again with one charge left.
     *
     * @return {@code null} if nothing could be repaired, otherwise what has been done
     */
    static String repairGate(ServerLevel level, War war) {
        var plan = plan(level, war);
        var settlement = settlement(level, war);
        if (plan == null || settlement == null || !canRepairGate(level, war)) {
            return null;
        }
        int needed = SettlementUpgrades.gateCharges(settlement);
        SettlementPlan.Gate gate;
        String done;
        // The worn current gate comes first; a fallen gate is raised only when the current one is
        // unworn or every gate is down.
        if (war.gateStage < plan.gates.size() && war.gateHits > 0) {
            gate = plan.gates.get(war.gateStage);
            war.gateHits--;
            // Example: 3 needed and gateHits 2 going to 1 reports 2 of 3 charges held.
            done = "the " + gate.name + " holds " + (needed - war.gateHits) + " of " + needed + " charges again.";
        } else {
            gate = plan.gates.get(war.gateStage - 1);
            // The last fallen gate becomes current again with all but one charge spent: 3 needed
            // gives gateHits 2, 1 needed gives 0.
            war.gateStage--;
            war.gateHits = Math.max(0, needed - 1);
            done = "the " + gate.name + " stands again (1 of " + needed + " charges).";
        }
        // Resetting gateCrumbled lets the repaired gate crumble again later.
        war.gateCrumbled = -1;
        restoreGate(level, war, gate);
        clearCracks(level, gate);
        showCracks(level, war, plan);
        WarManager.setDirty();
        var at = front(gate);
        level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 1.5f, 0.8f);
        level.playSound(null, BlockPos.containing(at), SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.5f, 0.8f);
        return done;
    }

    /** Places the missing closed blocks of a gate again. */
    private static void restoreGate(ServerLevel level, War war, SettlementPlan.Gate gate) {
        var placed = new ArrayList<BlockPos>();
        // Anyone in a gate block is moved behind the gate, inside, unlike closeGates which moves
        // them out front.
        var inside = through(gate);
        for (int i = 0; i < gate.blocks.size(); i++) {
            if (!gate.breachable(i)) {
                continue;
            }
            var pos = pos(gate.blocks.get(i));
            if (!level.isLoaded(pos)) {
                continue;
            }
            var closed = BlockStrings.parse(gate.closed.get(i));
            var now = level.getBlockState(pos);
            // Same skip rules as closeGates, but unloaded blocks are skipped without being retried
            // later.
            if (now == closed) {
                continue;
            }
            boolean door = closed.getBlock() instanceof DoorBlock;
            if (!door && !now.canBeReplaced() && now.getBlock() != closed.getBlock()) {
                continue;
            }
            if (!door) {
                // Whoever still stands here is moved behind the gate.
                for (var stander : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos),
                        LivingEntity::isAlive)) {
                    stander.teleportTo(inside.x, inside.y, inside.z);
                }
            }
            WorldRestore.set(level, war, pos, closed, door ? 2 : 3);
            placed.add(pos);
        }
        // Shapes are fitted after the whole gate stands, as in closeGates.
        for (var pos : placed) {
            var state = level.getBlockState(pos);
            var fixed = Block.updateFromNeighbourShapes(state, level, pos);
            if (fixed != state && !fixed.isAir()) {
                level.setBlock(pos, fixed, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    private static List<BlockPos> standingBlocks(ServerLevel level, SettlementPlan.Gate gate) {
        var blocks = new ArrayList<BlockPos>();
        // Standing means loaded and of the closed block type; blocks in unloaded chunks are left
        // out.
        for (int i = 0; i < gate.blocks.size(); i++) {
            if (!gate.breachable(i)) {
                continue;
            }
            var pos = pos(gate.blocks.get(i));
            if (level.isLoaded(pos)
                    && level.getBlockState(pos).getBlock() == BlockStrings.parse(gate.closed.get(i)).getBlock()) {
                blocks.add(pos);
            }
        }
        return blocks;
    }

    private static void tickGates(ServerLevel level, War war, SettlementPlan plan) {
        // Nothing falls until the gates have closed at the start.
        if (!war.gatesClosed) {
            return;
        }
        // The loop lets several gates fall in one tick if each is already broken down.
        while (war.gateStage < plan.gates.size()) {
            var gate = plan.gates.get(war.gateStage);
            int total = 0;
            int standing = 0;
            for (int i = 0; i < gate.blocks.size(); i++) {
                if (!gate.breachable(i)) {
                    continue;
                }
                var pos = pos(gate.blocks.get(i));
                if (!level.isLoaded(pos)) {
                    // One unloaded block stops the check for this tick, since its state is
                    // unknown.
                    return; // not loaded: wait
                }
                total++;
                if (level.getBlockState(pos).getBlock() == BlockStrings.parse(gate.closed.get(i)).getBlock()) {
                    standing++;
                }
            }
            // Example: 10 breachable blocks hold while 3 or more stand and fall at 2. A gate with
            // no breachable blocks falls at once.
            if (total > 0 && standing >= total * GATE_FALLS_BELOW) {
                return;
            }
            // Doors still standing are removed so the passage is open.
            openGate(level, war, gate, true);
            clearCracks(level, gate);
            war.gateStage++;
            war.gateHits = 0;
            // The fall time that updateWard's clear limit counts from.
            war.gateFellTick = level.getGameTime();
            WarManager.setDirty();
            SiegeManager.onAttackerBrokeBlock(level, war);
            // The gate that just fell was the last one when gateStage now equals the gate count.
            announceGate(level, war, gate, war.gateStage >= plan.gates.size());
        }
    }

    private static void announceGate(ServerLevel level, War war, SettlementPlan.Gate gate, boolean finalGate) {
        var center = Vec3.atCenterOf(war.center);
        // Gates with those names get their own title; any other name gets the generic one.
        String title = switch (gate.name) {
            case "inner gate" -> "INNER GATE BREACHED";
            case "keep door" -> "THE HALL IS BREACHED";
            default -> "GATE BREACHED";
        };
        Notices.send(level, center, null, Notices.Kind.SIEGE,
                Component.literal(title).withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                player -> WarManager.factionName(war, 1)
                        .append(Component.literal(finalGate ? " are coming for the lord"
                                : " pour through the " + gate.name).withStyle(ChatFormatting.GRAY)), false);
        String order = switch (gate.name) {
            case "inner gate" -> "They broke through the inner gate! Fall back to the hall!";
            case "keep door" -> "They're in the hall! Protect me!";
            default -> finalGate ? "The gate is down! Protect me!" : "The gate is down! Hold them in the streets!";
        };
        Notices.radio(level, center, null, order);
    }

    // ---- the clock -------------------------------------------------------------------------

    static void tick(ServerLevel level, War war, long now) {
        // A war whose settlement is gone ends with no winner.
        var settlement = settlement(level, war);
        if (settlement == null) {
            WarManager.finish(level, war, War.NO_WINNER, now);
            return;
        }
        var plan = Settlements.plan(settlement);
        if (!war.gatesClosed) {
            // From the first wave on, or within a second of it, move blockers out of the gates.
            closeGates(level, war, plan, war.wave >= 1 || war.nextWaveTick >= 0 && now >= war.nextWaveTick - 20);
        }
        // Gates close first, then fall, then the street is computed, so each step sees the
        // previous one's result.
        tickGates(level, war, plan);
        // After the gates, so the street matches the current gate stage.
        updateWard(level, war, plan, settlement);
        // Refresh the cracks now and then.
        if (now % 300 < 20) {
            // True for 20 consecutive ticks out of every 300.
            showCracks(level, war, plan);
        }
        if (now % 100 < 20) {
            // True for 20 consecutive ticks out of every 100; repeating the offer reaches players
            // who came within reach since the last one.
            hideVillagers(level, settlement);
            offerChoice(level, war, settlement);
        }
    }

    /** Makes the villagers of the settlement (not the leader) hide as if they heard the bell. */
    private static void hideVillagers(ServerLevel level, Settlement settlement) {
        for (Mob mob : Residents.residents(level, settlement)) {
            // The leader is left out; setting the heard-bell memory to now is what makes vanilla
            // villagers go into hiding.
            if (mob instanceof Villager villager && Residents.role(mob) != Residents.Role.LEADER) {
                villager.getBrain().setMemory(MemoryModuleType.HEARD_BELL_TIME, level.getGameTime());
            }
        }
    }

    // ---- wave spawns -----------------------------------------------------------------------

    /**
     * Where a new wave may approach from: beyond the outer radius, around the direction the
     * gate faces ({@link Settlement#gateDirX}). Only loaded, entity-ticking columns outside
     * all settlements.
     *
     * @return {@code null} if no such spot was found
     */
    static Vec3 waveAnchor(ServerLevel level, War war) {
        var settlement = settlement(level, war);
        if (settlement == null) {
            return null;
        }
        var random = level.getRandom();
        // Angle of the settlement's gate direction in radians.
        double base = Math.atan2(settlement.gateDirZ, settlement.gateDirX);
        for (int attempt = 0; attempt < 24; attempt++) {
            // Close to the gate direction first, then wider, then all around; farther out every 8 tries.
            double spread = attempt < 8 ? 0.35 : attempt < 16 ? 0.9 : Math.PI;
            double angle = base + (random.nextDouble() * 2 - 1) * spread;
            double distance = settlement.outerRadius + SPAWN_MARGIN + random.nextInt(8) + (attempt / 8) * 8;
            int x = (int) Math.floor(settlement.centerX + 0.5 + Math.cos(angle) * distance);
            int z = (int) Math.floor(settlement.centerZ + 0.5 + Math.sin(angle) * distance);
            var column = new BlockPos(x, settlement.groundY, z);
            // Loading and entity ticking are checked at the settlement's ground height; spots
            // inside any settlement are skipped.
            if (!level.isLoaded(column) || !level.isPositionEntityTicking(column)
                    || Settlements.at(level, column) != null) {
                continue;
            }
            // The spawn height is the top motion-blocking, non-leaf block of that column.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            return new Vec3(x + 0.5, y, z + 0.5);
        }
        // Null after 24 failed attempts.
        return null;
    }

    // ---- choosing a side -------------------------------------------------------------------

    public enum Choice {DEFEND, ATTACK, STAY_OUT}

    /**
     * Per war id: players already sent the side offer, so each gets it at most once per siege.
     */
    private static final Map<Integer, Set<UUID>> OFFERED = new HashMap<>();

    private static boolean inReach(ServerPlayer player, Settlement settlement) {
        // The reach grows with the settlement: outer radius plus CHOICE_RANGE, compared squared.
        double range = settlement.outerRadius + CHOICE_RANGE;
        return player.level().dimension() == settlement.dimension
                && settlement.distanceSqr(player.getX(), player.getZ()) <= range * range;
    }

    private static boolean chose(War war, UUID player) {
        // A player has chosen once they are in either side's hostile list or among the bystanders.
        return war.side(1).hostilePlayers.contains(player)
                || war.side(0).hostilePlayers.contains(player)
                || war.bystanders.contains(player);
    }

    /** Offers the side choice once to every player nearby who hasn't chosen yet. */
    private static void offerChoice(ServerLevel level, War war, Settlement settlement) {
        var offered = OFFERED.computeIfAbsent(war.id, i -> new HashSet<>());
        MutableComponent buttons = null;
        for (var player : level.players()) {
            var uuid = player.getUUID();
            // add is tried last, so players out of reach or already decided are not marked and can
            // still get the offer once they come near.
            if (player.isSpectator() || !inReach(player, settlement) || chose(war, uuid) || !offered.add(uuid)) {
                continue;
            }
            // Built for the first player who needs it and shared by the rest of this pass.
            if (buttons == null) {
                buttons = Component.empty()
                        .append(button("[Defend]", ChatFormatting.GREEN, "/siege defend " + war.id,
                                "Fight for the " + plainName(war, 0)
                                        + ". Their enemies attack you. Protect the lord!"))
                        .append(Component.literal(" "))
                        .append(button("[Attack]", ChatFormatting.RED, "/siege attack " + war.id,
                                "Fight with the " + plainName(war, 1)
                                        + ". The guards fight you. Kill the lord to take the settlement."))
                        .append(Component.literal(" "))
                        .append(button("[Stay out]", ChatFormatting.GRAY, "/siege stayout " + war.id,
                                "Nobody attacks you, as long as you don't attack anyone."));
            }
            player.sendSystemMessage(prefix()
                    .append(WarManager.factionName(war, 1))
                    .append(Component.literal(" besiege the ").withStyle(ChatFormatting.GRAY))
                    .append(describe(settlement))
                    .append(Component.literal(". Pick a side: ").withStyle(ChatFormatting.GRAY))
                    .append(buttons));
        }
    }

    private static String plainName(War war, int side) {
        var faction = FactionRegistry.get(war.side(side).faction);
        // A faction missing from the registry is named by its raw id.
        return faction == null ? war.side(side).faction : faction.name();
    }

    private static MutableComponent button(String text, ChatFormatting color, String command, String hover) {
        // Clicking runs /siege <choice> <war id>, which the commands registered below handle.
        return Component.literal(text).withStyle(style -> style.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    public static Component choose(ServerPlayer player, int warId, Choice choice) {
        var war = WarManager.get(warId);
        // Choices apply only to running sieges of a settlement.
        if (war == null || !war.isSiege() || !war.isRunning() || war.settlement == 0) {
            return Component.literal("That siege is over.").withStyle(ChatFormatting.RED);
        }
        var uuid = player.getUUID();
        // Sides are final: side 1's list holds defending players, side 0's list attacking ones,
        // and bystanders are checked as well, so no choice replaces an earlier one.
        if (war.side(1).hostilePlayers.contains(uuid)) {
            return Component.literal("You already fight for the defenders. No changing sides.")
                    .withStyle(ChatFormatting.YELLOW);
        }
        if (war.side(0).hostilePlayers.contains(uuid)) {
            return Component.literal("You already fight with the attackers. No changing sides.")
                    .withStyle(ChatFormatting.YELLOW);
        }
        if (war.bystanders.contains(uuid)) {
            return Component.literal("You chose to stay out of this siege.").withStyle(ChatFormatting.YELLOW);
        }
        var settlement = settlement(player.serverLevel(), war);
        // Same reach as the offer; a player in another dimension is out of reach.
        if (settlement == null || !inReach(player, settlement)) {
            return Component.literal("You are too far away from that siege.").withStyle(ChatFormatting.RED);
        }
        // Every case below changes one of the war's sets, so it is marked dirty before the switch.
        WarManager.setDirty();
        return switch (choice) {
            case DEFEND -> {
                war.side(1).hostilePlayers.add(uuid);
                yield Component.literal("You stand with the ").withStyle(ChatFormatting.GREEN)
                        .append(WarManager.factionName(war, 0))
                        .append(Component.literal(". The attackers will come for you too."
                                + " Hold the walls and protect the lord!").withStyle(ChatFormatting.GREEN));
            }
            case ATTACK -> {
                war.side(0).hostilePlayers.add(uuid);
                yield Component.literal("You join the ").withStyle(ChatFormatting.RED)
                        .append(WarManager.factionName(war, 1))
                        .append(Component.literal(". The guards will fight you."
                                + " Kill the lord and the settlement falls.").withStyle(ChatFormatting.RED));
            }
            case STAY_OUT -> {
                war.bystanders.add(uuid);
                yield Component.literal("You stay out of it. Both sides leave you alone"
                        + " as long as you don't attack them.").withStyle(ChatFormatting.GRAY);
            }
        };
    }

    // ---- command ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /siege with the three side choices and the perk and war chest openers, each
        // taking a war id of at least 1.
        event.getDispatcher().register(Commands.literal("siege")
                .then(choice("defend", Choice.DEFEND))
                .then(choice("attack", Choice.ATTACK))
                .then(choice("stayout", Choice.STAY_OUT))
                // Open the perk offer or the war chest of a war by id.
                .then(Commands.literal("perk").then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            // A null message means nothing is sent to the caller, and the command
                            // still succeeds.
                            var msg = WarPerks.openCommand(ctx.getSource().getPlayerOrException(),
                                    IntegerArgumentType.getInteger(ctx, "id"));
                            if (msg != null) {
                                ctx.getSource().sendSuccess(() -> msg, false);
                            }
                            return 1;
                        })))
                .then(Commands.literal("warchest").then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            var err = WarChest.openCommand(ctx.getSource().getPlayerOrException(),
                                    IntegerArgumentType.getInteger(ctx, "id"));
                            // An error is reported as failure and the command returns 0.
                            if (err != null) {
                                ctx.getSource().sendFailure(err);
                                return 0;
                            }
                            return 1;
                        }))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> choice(String name, Choice choice) {
        // The id argument rejects values below 1.
        return Commands.literal(name).then(Commands.argument("id", IntegerArgumentType.integer(1))
                .executes(ctx -> {
                    var player = ctx.getSource().getPlayerOrException();
                    int warId = IntegerArgumentType.getInteger(ctx, "id");
                    var result = choose(player, warId, choice);
                    ctx.getSource().sendSuccess(() -> result, false);
                    // Only defenders get the war chest offer after choosing.
                    if (choice == Choice.DEFEND) {
                        WarChest.offerAfterChoice(player, warId);
                    }
                    return 1;
                }));
    }

    // ---- end of siege ----------------------------------------------------------------------

    /** The siege stopped without a result: release the commander, open the gates, schedule the refill. */
    static void onStopped(ServerLevel level, War war) {
        // The commander is released before the gates open.
        SiegeManager.releaseCommander(level, war);
        openAll(level, war);
        var settlement = settlement(level, war);
        if (settlement != null) {
            // lastSiege starts the natural-siege cooldown again.
            settlement.lastSiege = level.getGameTime();
            scheduleRefill(level, settlement);
            Settlements.data(level.getServer()).setDirty();
        }
        OFFERED.remove(war.id);
    }

    static void onFinish(ServerLevel level, War war) {
        OFFERED.remove(war.id);
        WARD.remove(war.id);
        WARD_ANNOUNCED.remove(war.id);
        SiegeManager.releaseCommander(level, war);
        openAll(level, war);
        var settlement = settlement(level, war);
        if (settlement == null) {
            return;
        }
        settlement.lastSiege = level.getGameTime();
        // A takeover needs an attacker win, the takeover option and a still-registered attacker
        // faction.
        boolean takeover = war.winner == 1
                && Config.FW_SETTLE_SIEGE_TAKEOVER.get()
                && FactionRegistry.get(war.side(1).faction) != null;
        // After a takeover, the settlement is not refilled.
        if (!takeover) {
            scheduleRefill(level, settlement);
        }
        Settlements.data(level.getServer()).setDirty();

        var center = Vec3.atCenterOf(war.center);
        var defenders = FactionRegistry.get(war.side(0).faction);
        var attackers = FactionRegistry.get(war.side(1).faction);
        int reward = Config.REP_SIEGE_WON.get();
        if (war.winner == 0) {
            Notices.send(level, center, null, Notices.Kind.SIEGE,
                    Component.literal("SIEGE BROKEN").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                    viewer -> Component.literal("The ").withStyle(ChatFormatting.GRAY)
                            .append(WarManager.factionName(war, 1))
                            .append(Component.literal(" were driven off from the ")
                                    .withStyle(ChatFormatting.GRAY))
                            .append(describe(settlement)), false);
            boolean helped = false;
            // Side 1's list holds the defending players; anyone also in the attackers' list gets
            // nothing, and offline players are skipped.
            for (var uuid : war.side(1).hostilePlayers) {
                var player = level.getServer().getPlayerList().getPlayer(uuid);
                if (player != null && !war.side(0).hostilePlayers.contains(uuid)) {
                    Reputation.add(player, defenders, reward);
                    Coins.reward(player, Config.COINS_SIEGE_WON.get(), "siege won");
                    helped = true;
                }
            }
            // A reward chest only if at least one defending player was paid.
            boolean chest = helped && Config.FW_SIEGE_REWARD.get()
                    && SiegeManager.placeRewardChest(level, war);
            Notices.radio(level, center, null, chest
                    ? "We held! Thank you, friends. Take what you need from the chest beside me."
                    : "We held! They're running!");
        } else if (war.winner == 1) {
            // The same condition as the takeover above, given that the attackers won.
            boolean takenOver = Config.FW_SETTLE_SIEGE_TAKEOVER.get() && attackers != null;
            Notices.send(level, center, null, Notices.Kind.SIEGE,
                    Component.literal(takenOver ? "SETTLEMENT FALLEN" : "SETTLEMENT PLUNDERED")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    viewer -> WarManager.factionName(war, 1)
                            .append(Component.literal(takenOver ? " took the " : " plundered the ")
                                    .withStyle(ChatFormatting.GRAY))
                            .append(describe(settlement)), true);
            boolean helped = false;
            // Side 0's list holds the attacking players; anyone also among the defenders gets
            // nothing.
            for (var uuid : war.side(0).hostilePlayers) {
                var player = level.getServer().getPlayerList().getPlayer(uuid);
                if (player != null && attackers != null
                        && !war.side(1).hostilePlayers.contains(uuid)) {
                    Reputation.add(player, attackers, reward);
                    Coins.reward(player, Config.COINS_SIEGE_WON.get(), "settlement taken");
                    helped = true;
                }
            }
            // Plunder: a chest where the lord fell.
            var fallen = war.commander != null && level.getEntity(war.commander) instanceof LivingEntity l
                    ? l : null;
            // The chest goes where the commander's entity is, if it is still loaded, otherwise at
            // the war center.
            boolean plunder = helped && Config.FW_SIEGE_REWARD.get()
                    && SiegeManager.placeRewardChest(level, fallen != null ? fallen.blockPosition() : war.center) != null;
            if (plunder) {
                // Every online attacking player is told, whether or not they were paid.
                for (var uuid : war.side(0).hostilePlayers) {
                    var player = level.getServer().getPlayerList().getPlayer(uuid);
                    if (player != null) {
                        player.sendSystemMessage(prefix().append(Component.literal(
                                "Your share of the plunder waits in a chest where the lord fell.")
                                .withStyle(ChatFormatting.GOLD)));
                    }
                }
            }
            // The takeover runs after rewards and plunder are settled.
            if (takenOver) {
                takeOver(level, war, settlement, attackers);
            }
        } else {
            // Any other winner, such as no winner, is told as a withdrawal.
            Notices.send(level, center, null, Notices.Kind.SIEGE,
                    Component.literal("Siege over").withStyle(ChatFormatting.GRAY),
                    viewer -> Component.literal("The ").withStyle(ChatFormatting.GRAY)
                            .append(WarManager.factionName(war, 1))
                            .append(Component.literal(" withdrew").withStyle(ChatFormatting.GRAY)), false);
        }
    }

    /** Schedules the settlement's refill after the configured delay (negative = never). */
    private static void scheduleRefill(ServerLevel level, Settlement settlement) {
        // Example: 600 seconds gives refillAt = now + 12000 ticks; a negative setting leaves
        // refillAt unchanged. Math.max keeps the value at least 1.
        int seconds = Config.FW_SETTLE_SIEGE_REFILL_SECONDS.get();
        if (seconds >= 0) {
            settlement.refillAt = Math.max(1, level.getGameTime() + seconds * 20L);
        }
    }

    /**
     * Takeover: all residents are killed, the settlement passes to the attackers, and the
     * surviving attackers (not engineers) settle in as guards; the leader moves to the leader spot.
     */
    private static void takeOver(ServerLevel level, War war, Settlement settlement, Faction attackers) {
        int killed = 0;
        // Every resident is killed and counted for the log line.
        for (Mob resident : Residents.residents(level, settlement)) {
            resident.kill();
            killed++;
        }
        settlement.faction = attackers.id();
        // The settlement gets a new generation, loses its upgrades and counts as not populated.
        settlement.generation++;
        SettlementUpgrades.reset(settlement);
        settlement.populated = false;
        Settlements.data(level.getServer()).setDirty();
        var plan = Settlements.plan(settlement);
        var posts = Residents.posts(plan);
        int adopted = 0;
        boolean leaderTaken = false;
        // Iterates a copy because adopted mobs are removed from the member set inside the loop.
        for (var uuid : new ArrayList<>(war.side(1).members)) {
            if (!(level.getEntity(uuid) instanceof Mob mob) || !mob.isAlive() || war.engineers.contains(uuid)) {
                continue; // gone, dead or an engineer
            }
            // Only the war's leader becomes lord, at most once, and only if the plan has a leader
            // spot.
            boolean lord = uuid.equals(war.leader) && !leaderTaken && plan.leader != null;
            // No longer an attacker.
            MobData.set(mob, MobData.WAR_MEMBER, WarMember.NONE);
            mob.setTarget(null);
            war.side(1).members.remove(uuid);
            war.fleeing.remove(uuid);
            // Example with 3 posts: if the lord is adopted first (count 0), guards get posts 1, 2,
            // 0, 1 in turn, since the lord also advances the count. Without posts a guard's home
            // is where it stands.
            BlockPos home = lord ? Residents.leaderSpot(plan)
                    : posts.isEmpty() ? mob.blockPosition() : posts.get(adopted % posts.size());
            if (lord) {
                // Placed in the middle of the leader spot, a sixteenth of a block above its floor.
                mob.teleportTo(home.getX() + 0.5, home.getY() + 0.0625, home.getZ() + 0.5);
                leaderTaken = true;
            }
            Residents.adopt(mob, settlement, attackers,
                    lord ? Residents.Role.LEADER : Residents.Role.GUARD, home);
            adopted++;
        }
        WarManager.setDirty();
        LorviLor.LOGGER.info("Settlement #{} taken by {}: {} resident(s) killed, {} attacker(s) stay",
                settlement.id, attackers.id(), killed, adopted);
    }

    // ---- natural sieges --------------------------------------------------------------------

    /** Is a player near the settlement busy with another natural event? */
    private static boolean playerBusy(ServerLevel level, Settlement settlement) {
        double range = settlement.outerRadius + NATURAL_PLAYER_RANGE;
        for (var player : level.players()) {
            // Creative players can still make a settlement busy; only spectators are ignored.
            if (!player.isSpectator() && settlement.distanceSqr(player.getX(), player.getZ()) < range * range
                    && NaturalEvents.busy(player)) {
                return true;
            }
        }
        return false;
    }

    private static boolean playerNear(ServerLevel level, Settlement settlement) {
        double range = settlement.outerRadius + NATURAL_PLAYER_RANGE;
        for (var player : level.players()) {
            // Creative and spectator players don't count as near.
            if (!player.isSpectator() && !player.isCreative()
                    && settlement.distanceSqr(player.getX(), player.getZ()) < range * range) {
                return true;
            }
        }
        return false;
    }

    /** Now and then starts a siege of a populated settlement near a player, after its cooldown. */
    public static void tickNatural(MinecraftServer server) {
        if (server.getTickCount() % NATURAL_CHECK_TICKS != 0 || !enabled()
                || !Config.FW_SETTLE_SIEGES.get()) {
            return;
        }
        // While any settlement siege runs, no natural siege starts.
        for (var war : WarManager.all()) {
            if (war.isSiege() && war.isRunning() && war.settlement != 0) {
                return; // only one settlement siege at a time
            }
        }
        // Example: 3 days give 72000 ticks since the last siege, or since creation for a
        // settlement never besieged.
        long cooldown = Config.FW_SETTLE_SIEGE_COOLDOWN_DAYS.get() * 24000L;
        double chance = Config.FW_SETTLE_SIEGE_CHANCE.get();
        for (var settlement : List.copyOf(Settlements.data(server).all())) {
            if (settlement.state != Settlement.State.ACTIVE || !settlement.populated) {
                continue;
            }
            var level = server.getLevel(settlement.dimension);
            if (level == null) {
                continue;
            }
            long since = level.getGameTime() - (settlement.lastSiege > 0 ? settlement.lastSiege : settlement.created);
            if (since < cooldown || !playerNear(level, settlement) || playerBusy(level, settlement)) {
                continue;
            }
            // Each eligible settlement rolls on its own: with a chance of 0.1 it is besieged in
            // about one check in ten.
            if (level.getRandom().nextDouble() >= chance) {
                continue;
            }
            // No attackers and no initiator: start picks a hostile faction and the siege counts as
            // natural.
            var result = start(level, settlement, null, true, null);
            if (result.war() != null) {
                return; // one natural siege per check
            }
            // A failed start is only logged, and the loop goes on to the next settlement.
            LorviLor.LOGGER.debug("Natural siege of settlement #{} did not start: {}",
                    settlement.id, result.error());
        }
    }
}
