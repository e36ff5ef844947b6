package dev.lorvilor.diplomacy;

import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.factions.SiegeManager;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.Settlements;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps peace between players and settlements: unaimed, stray or area damage
 * against residents and local allies is cancelled, a first stray projectile
 * is forgiven with a warning, and players are told why residents fight them.
 */
public final class Peace {

    /** Length of the look ray used to decide whether a melee hit was aimed. */
    private static final double AIM_RANGE = 8.0;
    /** Slack added around the target's bounding box when checking aim. */
    private static final double AIM_TOLERANCE = 0.6;
    /** Further strays this soon after a forgiven one belong to the same volley and are forgiven too. */
    private static final long STRAY_VOLLEY_TICKS = 20;
    /** After a forgiven stray, later strays inside this window count as hits. */
    private static final long STRAY_MEMORY_TICKS = 300;
    /** How long a spared resident is shielded from unattributed fire damage. */
    private static final long SPARED_FIRE_TICKS = 100;
    /** Re-warn about the same settlement no more often than this. */
    private static final long NOTICE_TICKS = 600;

    /** player -> settlement id -> tick of the last forgiven stray projectile hit. */
    private static final Map<UUID, Map<Integer, Long>> STRAY = new HashMap<>();
    /** player -> settlement id -> tick we last told them they were hostile to it. */
    private static final Map<UUID, Map<Integer, Long>> NOTICES = new HashMap<>();
    /** Mobs whose damage was cancelled, with the tick it happened. */
    private static final Map<UUID, Long> SPARED = new HashMap<>();

    private Peace() { }

    /**
     * Clears all forgiveness, notice throttling and spared-fire memory.
     */
    public static void reset() {
        STRAY.clear();
        NOTICES.clear();
        SPARED.clear();
    }

    /** Cancels damage between players and residents that does not count as a deliberate attack. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Runs on the server only, and only while factions are enabled.
        if (victim.level().isClientSide() || !Factions.enabled()) {
            return;
        }
        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();

        // With no responsible entity, only fire on a recently spared mob is handled. All other
        // unattributed damage passes.
        if (attacker == null) {
            // Unattributed fire: a recently spared mob does not keep burning.
            if (source.is(DamageTypeTags.IS_FIRE) && victim instanceof Mob mob && sparedRecently(mob)) {
                event.setCanceled(true);
                mob.clearFire();
            }
            return;
        }
        // Self-inflicted damage is never touched.
        if (attacker == victim) {
            return;
        }

        // A mob that is not targeting this player, and may not, does not hurt them.
        if (victim instanceof Player player
                && attacker instanceof Mob militia
                && militia.getTarget() != player
                && !SiegeManager.isEngineer(militia)
                && Factions.isForbiddenTarget(militia, player)) {
            // Engineers are excluded above, so their damage still reaches a player they may not
            // target.
            event.setCanceled(true);
            return;
        }

        // A resident the player may not target is only hurt by a hit that counts.
        if (attacker instanceof ServerPlayer aggressor && victim instanceof Mob mob
                && (Residents.isResident(mob) && !aggressor.isSpectator()
                && Factions.member(mob) == null
                && Factions.isForbiddenTarget(mob, aggressor))) {
            // Faction members skip this branch. The local-ally check below can still cover them.
            if (counts(source, aggressor, mob)) {
                return; // aimed at them: they get to fight back
            }
            event.setCanceled(true);
            // Records the tick so any burning left from this hit is cancelled for the next 100
            // ticks.
            spare(mob);
            return;
        }

        // A local ally of a settlement the player is at peace with.
        if (attacker instanceof ServerPlayer aggressor && victim instanceof Mob ally
                && !aggressor.isSpectator()
                && aggressor.level() instanceof ServerLevel level) {
            // The settlement is found from the ally's own position, so allies are shielded only
            // while inside one.
            Settlement here = Settlements.at(level, ally.blockPosition());
            if (here != null && Residents.localAlly(here, ally)
                    && atPeaceWith(aggressor, here)) {
                if (counts(source, aggressor, ally)) {
                    return; // a deliberate, aimed strike: the village may answer it
                }
                event.setCanceled(true);
                spare(ally);
                return;
            }
        }
    }

    /**
     * At peace unless the player is an aggressor, joined a siege on this
     * settlement, or has reputation at or below hostile with its faction.
     */
    private static boolean atPeaceWith(ServerPlayer player, Settlement settlement) {
        // Aggressors and siege attackers are never at peace, whatever their reputation.
        if (Diplomacy.isAggressor(player) || SettlementSieges.joinedAttackers(settlement.id, player)) {
            return false;
        }
        Faction faction = FactionRegistry.get(settlement.faction);
        // With no registered faction, or reputation turned off, peace is the default.
        if (faction == null || !Reputation.enabled()) {
            return true;
        }
        // Requires a tier strictly above HOSTILE. This depends on the declaration order of Tier.
        return Reputation.tier(player, faction).ordinal() > Reputation.Tier.HOSTILE.ordinal();
    }

    /**
     * Whether the damage counts as a deliberate attack: never for area damage,
     * for direct hits only when aimed, for projectiles unless forgiven as a stray.
     */
    private static boolean counts(DamageSource source, ServerPlayer player, Mob resident) {
        // Checked first, so an aimed explosion or spell still does not count.
        if (collateral(source)) {
            return false;
        }
        Entity direct = source.getDirectEntity();
        // A direct entity equal to the player means a melee hit.
        if (direct == player) {
            return aimsAt(player, resident);
        }
        if (direct instanceof Projectile) {
            return !forgiveStray(player, resident);
        }
        // Damage whose direct entity is neither the player nor a projectile never counts.
        return false;
    }

    /** Magic, fire, explosion and lightning damage, which never counts against a player. */
    static boolean collateral(DamageSource source) {
        // Magic damage is matched through the WITCH_RESISTANT_TO tag.
        return source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_LIGHTNING);
    }

    private static void spare(Mob resident) {
        // Put out the fire and remember the mob, pruning old entries once the map grows.
        resident.clearFire();
        long now = resident.level().getGameTime();
        // Pruning starts only above 256 entries, and the map can stay larger while every entry is
        // fresh.
        if (SPARED.size() > 256) {
            SPARED.values().removeIf(tick -> now - tick > SPARED_FIRE_TICKS);
        }
        SPARED.put(resident.getUUID(), now);
    }

    private static boolean sparedRecently(Mob mob) {
        Long tick = SPARED.get(mob.getUUID());
        // Inclusive: a mob spared exactly 100 ticks ago still counts as recent.
        return tick != null && mob.level().getGameTime() - tick <= SPARED_FIRE_TICKS;
    }

    /** Whether the player's look ray hits the target's slightly enlarged bounding box. */
    static boolean aimsAt(Player player, Entity target) {
        Vec3 eye = player.getEyePosition();
        AABB box = target.getBoundingBox().inflate(AIM_TOLERANCE);
        // The clip below only finds where the ray enters the box, so an eye already inside needs
        // this case.
        if (box.contains(eye)) {
            return true; // point-blank counts
        }
        // Uses an 8-block ray. The 0.6 inflation applies on every side, so a box 0.6 wide becomes
        // 1.8 wide.
        Vec3 end = eye.add(player.getViewVector(1f).scale(AIM_RANGE));
        return box.clip(eye, end).isPresent();
    }

    private static boolean forgiveStray(ServerPlayer player, Mob resident) {
        int settlement = Residents.settlementId(resident);
        long now = player.level().getGameTime();
        Map<Integer, Long> forgiven = STRAY.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
        Long last = forgiven.get(settlement);
        // Example: a stray forgiven at tick 1000 means a hit at 1015 is forgiven silently. A hit
        // at 1100 counts. A hit at 1300 is forgiven again with a fresh warning. Volley hits do not
        // refresh the timestamp.
        if (last != null && now - last < STRAY_VOLLEY_TICKS) {
            return true;
        }
        if (last != null && now - last < STRAY_MEMORY_TICKS) {
            return false; // a second lapse: that is policy, not an accident
        }
        forgiven.put(settlement, now);
        player.displayClientMessage(Component.literal("Careful! You hit a resident of ")
                .withStyle(ChatFormatting.GOLD)
                .append(owner(player, settlement))
                .append(Component.literal(". Hit them again and they fight back.")
                .withStyle(ChatFormatting.GOLD)), true);
        return true;
    }

    /**
     * Tells the player why a settlement's residents target them, throttled per
     * settlement and player.
     */
    public static void onResidentTargets(Mob mob, ServerPlayer player) {
        int settlement = Residents.settlementId(mob);
        // Settlement id 0 is skipped. Creative and spectator players get no notice.
        if (settlement == 0 || player.isCreative() || player.isSpectator()) {
            return;
        }
        long now = player.level().getGameTime();
        Map<Integer, Long> sent = NOTICES.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
        Long last = sent.get(settlement);
        // At most one notice per settlement every 600 ticks, which is 30 s.
        if (last != null && now - last < NOTICE_TICKS) {
            return;
        }
        Component reason = reason(mob, player);
        if (reason == null) {
            return; // enemies having a go at us is not news
        }
        // Stamped only once a reason exists, so a null reason does not start the throttle.
        sent.put(settlement, now);
        player.sendSystemMessage(Component.literal("[Settlement] ").withStyle(ChatFormatting.GOLD)
                .append(owner(player, settlement))
                .append(Component.literal(" fight you: ").withStyle(ChatFormatting.RED))
                .append(reason)
                .append(Component.literal(".").withStyle(ChatFormatting.RED)));
    }

    /** Why they fight you. Null: not worth a message. */
    private static Component reason(Mob mob, ServerPlayer player) {
        // Open enemies are not worth a message.
        if (Factions.relation(mob, player) == Relation.ENEMY) {
            return null;
        }
        Reputation.Hostility hostility = Reputation.hostility(mob, player);
        if (hostility == null) {
            return Component.literal("no reason found (please report this)").withStyle(ChatFormatting.GRAY);
        }
        Faction faction = Factions.factionOf(mob);
        return switch (hostility) {
            case AGGRESSOR -> red("you attacked villagers, their guards or golems ("
                    + Diplomacy.aggressorSeconds(player) + " s)");
            case PROVOKED -> red("you attacked one of them (" + Reputation.provokedSeconds(mob, player) + " s)");
            case HIT -> red("you attacked them");
            case REPUTATION -> {
                Reputation.Tier tier = Reputation.tier(player, faction);
                yield red("your reputation with them is ")
                        .append(Component.literal(tier.label).withStyle(tier.color));
            }
            case NATURAL, NONE -> null;
        };
    }

    private static MutableComponent red(String text) {
        return Component.literal(text).withStyle(ChatFormatting.RED);
    }

    /** Name of the faction owning the settlement, with the settlement type. */
    private static MutableComponent owner(ServerPlayer player, int id) {
        // The settlement is read from server data by id. If it is missing, the text falls back to
        // "this settlement".
        Settlement settlement = player.level() instanceof ServerLevel level
                ? Settlements.data(level.getServer()).get(id) : null;
        if (settlement == null) {
            return Component.literal("this settlement").withStyle(ChatFormatting.GOLD);
        }
        Faction faction = FactionRegistry.get(settlement.faction);
        // An unregistered faction is shown by its raw id.
        MutableComponent name = faction == null
                ? Component.literal(settlement.faction)
                : faction.displayName();
        return Component.literal("the ").withStyle(ChatFormatting.GOLD).append(name)
                .append(Component.literal(" (" + settlement.type.id + ")").withStyle(ChatFormatting.GRAY));
    }
}
