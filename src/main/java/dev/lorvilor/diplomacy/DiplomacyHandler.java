package dev.lorvilor.diplomacy;

import dev.lorvilor.Config;
import dev.lorvilor.Messages;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.guard.ArmedGuard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Keeps hostile mobs - illagers, zombies, and anything else - off the players
 *  these rules have spared, and gives feedback when a flag is flying or a
 *  disguise is up. */
public final class DiplomacyHandler {

    private DiplomacyHandler() {
    }

    /** Ticks between checks, staggered per entity by its id. */
    private static final int CHECK_INTERVAL = 10;

    /**
     * inflate grows the box by this amount on every side. The search area therefore spans the
     * player's box plus 64 blocks per axis.
     */
    private static final double FEEDBACK_RADIUS = 32.0;

    /** State last reported per player so the message fires on change, not tick. */
    private static final Map<UUID, Boolean> LAST_TRUCE_STATE = new ConcurrentHashMap<>();

    /**
     * Last reported Ominous Banner disguise state per player, for the same change-only messages.
     */
    private static final Map<UUID, Boolean> LAST_DISGUISE_STATE = new ConcurrentHashMap<>();

    /** Faction id each player last wore, so the banner message fires only on change. */
    private static final Map<UUID, String> LAST_BANNER_STATE = new ConcurrentHashMap<>();

    /**
     * Should this attacker be called off this player?
     *
     * <p>Guards spare players under a truce, players standing down without a
     * disguise, and their own dropped disguise targets. Raiders spare disguised
     * players. Any mob spares a player wearing the banner of an allied faction.
     */
    public static boolean isProtectedFrom(LivingEntity attacker, Player player) {
        // Guards return from this branch. They are never spared by a faction banner or by the
        // raider rule.
        if (attacker instanceof Mob guard
                && (guard instanceof ArmedGuard || GuardVillagers.isGuard(guard))) {
            // Standing down does not shield a player who is also disguised.
            if (Diplomacy.hasTruce(player)
                    || (Diplomacy.isStoodDown(player) && !Diplomacy.isDisguised(player))) {
                return true;
            }
            return droppedDisguise(guard, player);
        }
        if (attacker instanceof Raider && Diplomacy.isDisguised(player)) {
            return true;
        }
        // Faction banner disguise: both the real and the disguise relation must be allied.
        if (attacker instanceof Mob mob
                && Diplomacy.bannerDisguise(player) != null
                && Factions.relation(mob, player) == Relation.ALLY
                && Factions.disguiseRelation(mob, player) == Relation.ALLY) {
            return true;
        }
        return false;
    }

    /** The guard's disguise target has dropped the disguise and is not an enemy. */
    private static boolean droppedDisguise(Mob guard, Player player) {
        // An ENEMY relation keeps the guard on the player even after the disguise is dropped.
        return Diplomacy.isDisguiseTarget(guard, player)
                && !Diplomacy.isDisguised(player)
                && Factions.relation(guard, player) != Relation.ENEMY;
    }

    /** Stops a mob from targeting a player it should spare. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!Config.SPEC.isLoaded()) {
            return;
        }
        // Only cancels when the new target is a player. Clearing a target (null) is never blocked.
        if (event.getNewAboutToBeSetTarget() instanceof Player player
                && isProtectedFrom(event.getEntity(), player)) {
            event.setCanceled(true);
        }
    }

    /** Periodically clears targets that were set before the player became protected. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) {
            return;
        }
        // This is true for mobs that are neither guards nor raiders, for any mob off its stagger
        // tick, or when the config is not loaded.
        if ((!GuardVillagers.isGuard(mob) && !(mob instanceof ArmedGuard) && !(mob instanceof Raider))
                || (mob.tickCount + mob.getId()) % CHECK_INTERVAL != 0 || !Config.SPEC.isLoaded()) {
            // After this test, only "other" mobs on their check tick remain in this branch.
            if ((mob.tickCount + mob.getId()) % CHECK_INTERVAL != 0
                    || !Config.SPEC.isLoaded()) {
                return;
            }
            // Any other mob.
            if (mob.getTarget() instanceof Player player && isProtectedFrom(mob, player)) {
                mob.setTarget(null);
            }
            return;
        }
        // Guards are checked before raiders, so a mob that is both goes down the guard path.
        if (GuardVillagers.isGuard(mob) || mob instanceof ArmedGuard) {
            if (mob.getTarget() instanceof Player player) {
                if (isProtectedFrom(mob, player)) {
                    // Checked before the target is cleared.
                    boolean disguiseDropped = droppedDisguise(mob, player);
                    mob.setTarget(null);
                    GuardVillagers.stopBeingAngry(mob);
                    // Once the record is gone, droppedDisguise reads false for this pair. That is
                    // why its result was taken earlier.
                    Diplomacy.clearDisguiseTarget(mob);
                    if (disguiseDropped) {
                        Messages.guard(player, "disguise_dropped",
                                "Huh. Must have been a trick of the light.");
                    }
                }
            } else {
                // No player target: nothing to remember.
                Diplomacy.clearDisguiseTarget(mob);
            }
            return;
        }
        // Raiders.
        if (mob.getTarget() instanceof Player player && isProtectedFrom(mob, player)) {
            mob.setTarget(null);
        }
    }

    /** Logs strikes against the village side and breaks truces and disguises
     *  when the player harms those who trusted them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Tested against the causing entity, so a player's projectile counts as the player.
        // Creative and spectator players never log strikes. LOWEST priority runs this after other
        // handlers. A cancelled event is not delivered here, so blocked hits do not count.
        if (!Config.SPEC.isLoaded()
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Villagers and iron golems count as the village side along with guards.
        boolean villageSide = GuardVillagers.isGuard(victim)
                || victim instanceof ArmedGuard
                || victim instanceof AbstractVillager
                || victim instanceof IronGolem;
        if (villageSide) {
            // Every hit adds a strike, including hits made under a truce flag.
            Diplomacy.registerStrike(player);
            Diplomacy.cancelStandDown(player);
            Diplomacy.clearDisguiseTargetsOf(player);
            // Only a flag held at the moment of the hit breaks the truce.
            if (Config.TRUCE_ENABLED.get()
                    && Diplomacy.holdsTruceFlag(player)
                    && !Diplomacy.isTruceBroken(player)) {
                Diplomacy.breakTruce(player);
                // Recording false means "truce_active" fires again once the truce is restored.
                LAST_TRUCE_STATE.put(player.getUUID(), false);
                Messages.guard(player, "truce_broken",
                        "Treachery! They attacked under a white flag!");
                Messages.info(player, "truce_broken_info",
                        "The guards won't trust a white flag from you for %s seconds.",
                        Config.TRUCE_BREAK_SECONDS.get());
            }
        }
        // Attacking a raider while carrying the Ominous Banner blows the disguise.
        if (victim instanceof Raider
                && Config.DISGUISE_ENABLED.get()
                && Diplomacy.carriesOminousBanner(player)
                && !Diplomacy.isDisguiseBroken(player)) {
            // The broken window is shared, so this also blocks faction banner disguises.
            Diplomacy.breakDisguise(player);
            LAST_DISGUISE_STATE.put(player.getUUID(), false);
            Messages.info(player, "disguise_broken",
                    "Your cover is blown! The illagers will recognize you for %s seconds.",
                    Config.DISGUISE_BREAK_SECONDS.get());
        }

        // Attacking a mob the faction banner disguise makes an ally blows that disguise.
        Faction worn = Diplomacy.bannerDisguise(player);
        // If the Ominous Banner disguise broke just above, the cache was cleared and worn is
        // already null here.
        if (worn != null && victim instanceof Mob
                && Factions.disguiseRelation(victim, player) == Relation.ALLY) {
            Diplomacy.breakDisguise(player);
            // Removing the state makes the banner message fire again once the disguise returns.
            LAST_BANNER_STATE.remove(player.getUUID());
            Messages.info(player, "banner_disguise_broken",
                    "Your cover is blown! The %s will recognize you for %s seconds.",
                    worn.name(), Config.DISGUISE_BREAK_SECONDS.get());
        }
    }

    /** Tells the player when their flag or disguise starts working, rather than
     *  leaving them guessing. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Staggered by entity id so players are not all checked on the same tick.
        if (player.level().isClientSide()
                || (player.tickCount + player.getId()) % CHECK_INTERVAL != 0
                || !Config.SPEC.isLoaded()) {
            return;
        }

        // A truce only counts as active with guards nearby.
        boolean truce = Diplomacy.hasTruce(player)
                && (isNear(player, ArmedGuard.class)
                || (GuardVillagers.INSTALLED && isNear(player, LivingEntity.class, GuardVillagers::isGuard)));
        // changed is called first so the state is recorded even when false. Swapping the operands
        // would skip recording through short-circuit.
        if (changed(LAST_TRUCE_STATE, player, truce) && truce) {
            Messages.guard(player, "truce_active", "A white flag. Hold your fire!");
        }

        boolean disguise = Diplomacy.isDisguised(player) && isNear(player, Raider.class);
        if (changed(LAST_DISGUISE_STATE, player, disguise) && disguise) {
            Messages.info(player, "disguise_active", "The illagers take you for one of their own.");
        }

        Faction worn = Diplomacy.bannerDisguise(player);
        // An empty id stands for "no banner", because ConcurrentHashMap rejects null values.
        String wornId = worn == null ? "" : worn.id();
        String before = LAST_BANNER_STATE.put(player.getUUID(), wornId);
        // Also fires when the player switches directly from one faction's banner to another's.
        if (worn != null && !wornId.equals(before)) {
            // An active Ominous Banner disguise is already reported above.
            if (!Config.DISGUISE_ENABLED.get() || !Diplomacy.carriesOminousBanner(player)) {
                if (Config.DISGUISE_ENEMIES_ATTACK.get()) {
                    Messages.info(player, "banner_disguise_active_enemies",
                            "Under this banner the %s and their allies take you for one of their own - and their enemies for a foe.",
                            worn.name());
                } else {
                    Messages.info(player, "banner_disguise_active",
                            "Under this banner the %s and their allies take you for one of their own.",
                            worn.name());
                }
            }
        }
    }

    private static boolean isNear(Player player, Class<? extends LivingEntity> type) {
        return !player.level().getEntitiesOfClass(type,
                player.getBoundingBox().inflate(FEEDBACK_RADIUS)).isEmpty();
    }

    private static <T extends LivingEntity> boolean isNear(Player player, Class<T> type,
                                                           Predicate<? super T> filter) {
        return !player.level().getEntitiesOfClass(type,
                player.getBoundingBox().inflate(FEEDBACK_RADIUS), filter).isEmpty();
    }

    /** Records the new state and returns whether it differs from the last
     *  reported one; on the first check it counts as a change only when true. */
    private static boolean changed(Map<UUID, Boolean> map, Player player, boolean now) {
        Boolean before = map.put(player.getUUID(), now);
        // On the first check, true counts as a change and false does not, so a player starting
        // unprotected gets no message.
        return before == null ? now : before != now;
    }
}
