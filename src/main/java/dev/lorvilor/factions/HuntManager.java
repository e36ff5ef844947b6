/*
 * Runs a faction squad that goes after one player, the prey. start creates the war record, with
 * the prey's UUID as owner and side 1 as the squad, then spawns members and sends the opening
 * notice. tick is called repeatedly with the current tick; it ends the war or steers idle members
 * toward the prey. reinforcementSpot gives later waves a spawn point. onFinish makes the squad
 * flee and tells the prey how it ended. Winner 0 is the prey, winner 1 is the squad, and
 * War.NO_WINNER means the squad gave up.
 */
package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.factions.events.NaturalEvents;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.phys.Vec3;

/**
 * {@link War.Type#HUNT} and {@link War.Type#AMBUSH}: a faction squad goes after a single
 * player (the prey).
 * <ul>
 *   <li>{@code HUNT}: the hunters track the prey and close in.
 *   <li>{@code AMBUSH}: the ambushers target the prey as soon as they spawn.
 * </ul>
 */
public final class HuntManager {

    private HuntManager() {}

    /**
     * Spawns the squad at {@code spawn} and starts the war. If nobody could be spawned,
     * the war record is removed again and a failure is returned.
     */
    public static WarManager.StartResult start(ServerPlayer prey, Faction faction,
                                               War.Type type, Vec3 spawn, int size, float score) {
        WarData data = WarManager.data();
        if (data == null) return WarManager.StartResult.fail("World data is not ready yet.");
        // Checked before the war record is created, so this failure leaves nothing behind to
        // remove.
        if (faction.totalSpawnWeight() <= 0)
            return WarManager.StartResult.fail("Faction '" + faction.id() + "' has no mob with a spawn_weight.");
        ServerLevel level = prey.serverLevel();
        long now = WarManager.now(level.getServer());
        War war = data.create(type, level.dimension(), BlockPos.containing(spawn), now, "prey", faction.id());
        war.owner = prey.getUUID();
        war.ownerName = prey.getGameProfile().getName();
        war.natural = true;
        war.power = score;
        war.side(1).hostilePlayers.add(prey.getUUID());
        // The requested size is scaled by threat score through Adaptive.scaleSize and capped at
        // 1000; if scaling gave 1500, at most 1000 members would be requested.
        int spawned = WarManager.spawnPooled(level, war, 1, faction, spawn, prey.position(),
            Math.min(1000, Adaptive.scaleSize(size, score)), "",
            Config.FW_WAR_GUN_CHANCE.get(), null);
        // The spawned count is kept as the squad's starting strength for the "lost X of Y" line in
        // onFinish.
        war.side(1).initial = spawned;
        data.setDirty();
        if (spawned == 0) {
            // With no members spawned, the record is dropped so no empty war stays in the data.
            data.remove(war.id);
            return WarManager.StartResult.fail("Could not spawn the "
                + (type == War.Type.HUNT ? "hunters" : "ambushers") + " there.");
        }
        if (type == War.Type.AMBUSH) {
            // ambushers go for the prey right away
            for (UUID id : war.side(1).members) {
                // Only members loaded in this level are given the prey as target; ids that resolve
                // to nothing are skipped.
                if (level.getEntity(id) instanceof Mob mob) attack(mob, prey);
            }
            Notices.send(level, prey.position(), prey.getUUID(), Notices.Kind.AMBUSH,
                Component.literal("AMBUSH!").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                player -> faction.displayName().append(Component.literal(
                    " from the " + WarManager.direction(player.position(), war.center))
                    .withStyle(ChatFormatting.GRAY)), true);
        } else {
            Notices.send(level, prey.position(), prey.getUUID(), Notices.Kind.HUNT,
                Component.literal("☠ HUNTED ☠").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                player -> faction.displayName().append(Component.literal(
                    " are tracking " + (player == prey ? "you" : prey.getGameProfile().getName())
                    + " from the " + WarManager.direction(player.position(), war.center))
                    .withStyle(ChatFormatting.GRAY)), true);
        }
        return new WarManager.StartResult(war, null);
    }

    // === tick ===

    /** Squad defeated → prey wins; prey dead → squad wins; prey lost → the squad gives up. */
    static void tick(ServerLevel level, War war, long now) {
        War.Side side = war.side(1);
        // Squad defeat is checked before prey death, so if both happen in the same tick the prey
        // wins.
        if (WarManager.defeated(side)) { WarManager.finish(level, war, 0, now); return; }
        ServerPlayer prey = war.owner == null ? null
            : level.getServer().getPlayerList().getPlayer(war.owner);
        // A dying prey only counts when it is in this war's level.
        if (prey != null && prey.level() == level && prey.isDeadOrDying()) {
            WarManager.finish(level, war, 1, now); return;
        }
        // The time limit in seconds is multiplied by 20L to get ticks in long arithmetic; for
        // example, 300 seconds ends the war once 6000 ticks have passed since startTick.
        int maxSeconds = war.type == War.Type.HUNT
            ? Config.FW_HUNT_MAX_SECONDS.get() : Config.FW_AMBUSH_MAX_SECONDS.get();
        // Prey offline, in another dimension, spectating, out of time, or too far from
        // every loaded squad member (or none loaded) counts as lost.
        if (prey == null || prey.level() != level || prey.isSpectator()
                || now - war.startTick > maxSeconds * 20L
                || nearestHunterDistance(level, war, prey)
                > Config.FW_EVENTS_DESPAWN_DISTANCE.get()) {
            WarManager.finish(level, war, War.NO_WINNER, now); return;
        }
        // Only ticks where now % 40 is 0 to 19 steer the squad, so steering runs during the first
        // half of each 40-tick cycle and the rest return here.
        if (now % 40L >= 20L) return; // steer the squad only during part of each 2s cycle
        for (UUID id : side.members) {
            if (!(level.getEntity(id) instanceof Mob mob) || !mob.isAlive()
                || WarManager.isFleeing(mob)) continue;
            // Brain-driven mobs keep their target in ATTACK_TARGET memory and goal-driven mobs in
            // getTarget; a member already fighting anything keeps that fight.
            boolean targeted = FactionTargetGoal.usesBrain(mob)
                ? mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                : mob.getTarget() != null;
            if (targeted) continue;
            // within 24 blocks: attack the prey
            if (mob.distanceToSqr(prey) < 24.0 * 24.0) {
                // Squared distance is compared with 24 * 24 = 576, so no square root is needed.
                attack(mob, prey);
                continue;
            }
            // otherwise walk toward the prey
            if (FactionTargetGoal.usesBrain(mob)) {
                // For brain mobs the walk target follows the prey at speed 1.2 and counts as
                // reached within 4 blocks; goal mobs instead path to it at speed 1.1.
                mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(prey, 1.2f, 4));
            } else {
                mob.getNavigation().moveTo(prey, 1.1);
            }
        }
    }

    /**
     * Spawn spot and target for reinforcement waves, found around the prey with the
     * event's distance settings. Missing prey or prey in another level → null.
     */
    static Vec3[] reinforcementSpot(ServerLevel level, War war) {
        ServerPlayer prey = war.owner == null ? null
            : level.getServer().getPlayerList().getPlayer(war.owner);
        // Without a prey in this level there is nowhere to anchor the wave, so null is returned.
        if (prey == null || prey.level() != level) return null;
        boolean ambush = war.type == War.Type.AMBUSH;
        // Ambush and hunt waves use their own min and max distance settings, and the ambush flag
        // is passed on to the spot search.
        var settings = ambush ? Config.FW_EVENT_AMBUSH : Config.FW_EVENT_HUNT;
        Vec3 spot = NaturalEvents.findSpot(
            level, prey, settings.minDistance.get(), settings.maxDistance.get(), ambush,
            Config.FW_EVENTS_MIN_FROM_PLAYERS.get());
        // Element 0 is the spawn spot and element 1 is the prey's current position, used as the
        // wave's target.
        return spot == null ? null : new Vec3[]{spot, prey.position()};
    }

    /**
     * Uses the same brain or goal split as tick, so each kind of mob gets the prey in the place it
     * reads its target from.
     */
    private static void attack(Mob mob, ServerPlayer prey) {
        if (FactionTargetGoal.usesBrain(mob)) mob.getBrain().setMemory(
            MemoryModuleType.ATTACK_TARGET, prey);
        else mob.setTarget(prey);
    }

    /**
     * Returns a real distance rather than a squared one, because tick compares it with the despawn
     * distance from config; with no member loaded it returns Double.MAX_VALUE, which ends the war
     * as lost.
     */
    private static double nearestHunterDistance(ServerLevel level, War war, ServerPlayer prey) {
        double best = Double.MAX_VALUE;
        boolean anyLoaded = false;
        for (UUID id : war.side(1).members) {
            if (level.getEntity(id) instanceof Mob mob) {
                anyLoaded = true;
                best = Math.min(best, mob.distanceTo(prey));
            }
        }
        return anyLoaded ? best : Double.MAX_VALUE;
    }

    /** Sends the squad fleeing, rewards surviving prey and tells the prey the outcome. */
    static void onFinish(ServerLevel level, War war) {
        // putIfAbsent keeps an earlier flee time for members already fleeing; the rest flee from
        // the war's end tick.
        for (UUID id : war.side(1).members) war.fleeing.putIfAbsent(id, war.endTick);
        WarManager.setDirty();
        ServerPlayer prey = war.owner == null ? null
            : level.getServer().getPlayerList().getPlayer(war.owner);
        if (prey == null) return;
        // The coin reward below is paid for every outcome except a squad win, including a lost
        // trail, but only if the prey is alive and in this level.
        boolean hunt = war.type == War.Type.HUNT;
        // prey that survived gets the coin reward
        if (war.winner != 1 && prey.isAlive() && prey.level() == level)
            Coins.reward(prey,
                Config.COINS_HUNT.get(), hunt ? "hunt survived" : "ambush survived");
        Notices.Kind kind = hunt ? Notices.Kind.HUNT : Notices.Kind.AMBUSH;
        Component title;
        Component subtitle;
        if (war.winner == 0) {
            title = Component.literal(hunt ? "Hunters defeated" : "Ambush repelled")
                .withStyle(ChatFormatting.GREEN);
            subtitle = WarManager.factionName(war, 1).append(Component.literal(
                " lost " + war.side(1).losses + " of " + war.side(1).initial)
                .withStyle(ChatFormatting.GRAY));
        } else if (war.winner == 1 && war.surrendered) {
            // A surrender is also a squad win, so it must be tested before the plain winner 1
            // branch.
            title = Component.literal("You surrendered").withStyle(ChatFormatting.YELLOW);
            subtitle = WarManager.factionName(war, 1).append(Component.literal(
                " took your weapons and leave").withStyle(ChatFormatting.GRAY));
        } else if (war.winner == 1) {
            title = Component.literal(hunt ? "The hunters got you" : "The ambush got you")
                .withStyle(ChatFormatting.DARK_RED);
            subtitle = WarManager.factionName(war, 1).append(Component.literal(" are leaving")
                .withStyle(ChatFormatting.GRAY));
        } else {
            title = Component.literal(hunt ? "The hunters lost your trail" : "The ambushers gave up")
                .withStyle(ChatFormatting.GRAY);
            subtitle = WarManager.factionName(war, 1).append(Component.literal(" withdraw")
                .withStyle(ChatFormatting.GRAY));
        }
        // subtitle is assigned in several branches and so is not effectively final; this copy lets
        // the lambda capture it.
        var finalSubtitle = subtitle; // lambda capture
        Notices.send(level, prey.position(), prey.getUUID(), kind, title,
            player -> finalSubtitle, false);
    }
}
