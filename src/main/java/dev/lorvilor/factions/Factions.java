package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.diplomacy.Diplomacy;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.weapons.Guns;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Entry point for the faction layer; {@link #relation} resolves spell
 * summons onto their summoner.
 */
public final class Factions {
    private Factions() {
    }

    /**
     * Whether the faction feature is on; {@code false} until the config is loaded.
     */
    public static boolean enabled() {
        // isLoaded is checked first so the value is never read from an unloaded spec.
        return Config.SPEC.isLoaded() && Config.FW_ENABLED.get();
    }

    /** The mob's war membership, or {@code null} for players and mobs outside a war. */
    public static WarMember member(Entity entity) {
        if (entity instanceof Player) return null;
        if (!MobData.has(entity, MobData.WAR_MEMBER)) return null;
        WarMember member = MobData.get(entity, MobData.WAR_MEMBER);
        // Data may remain on a mob that is no longer a member; such a mob counts as outside any
        // war.
        return member.isMember() ? member : null;
    }

    public static boolean isWarMob(Entity entity) {
        return member(entity) != null;
    }

    /**
     * @return the faction whose relations govern this entity, or {@code null} when
     *     it belongs to none.
     */
    public static Faction factionOf(Entity entity) {
        return factionOf(entity, member(entity));
    }

    private static Faction factionOf(Entity entity, WarMember member) {
        if (entity instanceof Player) return null;
        if (member != null) {
            // A membership naming an unregistered faction falls through to the natural and type
            // lookups.
            Faction faction = FactionRegistry.get(member.faction());
            if (faction != null) return faction;
        }
        // Natural factions before the type-only fallback.
        Faction natural = NaturalFactions.of(entity);
        if (natural != null) return natural;
        // Fall back to the faction registered for the entity type.
        return FactionRegistry.of(entity.getType());
    }

    /**
     * A summon takes its summoner's side.
     *
     * @param a One of the two entities being compared.
     * @param b the other entity.
     * @return the side: ally, enemy, or neutral.
     */
    public static Relation relation(Entity a, Entity b) {
        if (a == b) return Relation.ALLY;
        Entity summonerA = IronSpells.summoner(a);
        Entity summonerB = IronSpells.summoner(b);
        // Each summon stands in for its summoner, so two summons of one caster are allies; owners
        // are compared recursively.
        if (summonerA != null || summonerB != null) {
            Entity ownerA = summonerA != null ? summonerA : a;
            Entity ownerB = summonerB != null ? summonerB : b;
            return ownerA == ownerB ? Relation.ALLY : relation(ownerA, ownerB);
        }
        // Mercenary relations come first and apply even with factions off.
        Relation merc = Mercenaries.relation(a, b);
        if (merc != null) return merc;
        if (!enabled()) return Relation.NEUTRAL;
        WarMember warA = member(a);
        WarMember warB = member(b);
        // Members of different wars skip this check and fall through to the faction relations.
        if (warA != null && warB != null && warA.war() == warB.war()) {
            // Members of the same war: same side allies, opposing sides enemies.
            return warA.side() == warB.side() ? Relation.ALLY : Relation.ENEMY;
        }
        // Players are judged separately from the faction tree.
        if (b instanceof Player player) return playerRelation(a, warA, player);
        if (a instanceof Player player) return playerRelation(b, warB, player);
        // Settlement sieges decide before faction relations.
        Relation siege = SettlementSieges.relation(a, warA, b, warB);
        if (siege != null) {
            return siege;
        }
        // Outside events, mobs without a war are neutral unless configured otherwise.
        if (warA == null && warB == null && !Config.FW_RELATIONS_OUTSIDE_EVENTS.get()) return Relation.NEUTRAL;
        Faction factionA = factionOf(a, warA);
        Faction factionB = factionOf(b, warB);
        if (factionA != null && factionB != null) return factionA.relationTo(factionB);
        return Relation.NEUTRAL;
    }

    /**
     * What a mob owes a player: hostility from its war first, then a
     * settlement siege, then a worn banner disguise.
     */
    private static Relation playerRelation(Entity mob, WarMember member, Player player) {
        // Order: war hostility, then siege standing, then the banner disguise, then neutral.
        if (member != null && WarManager.isHostile(member, player)) return Relation.ENEMY;
        // Siege standing only applies to mobs outside a war.
        Relation siege = member != null ? null : SettlementSieges.residentVsPlayer(mob, player);
        if (siege != null) {
            return siege;
        }
        Relation disguise = disguiseRelation(mob, member, player);
        if (disguise != null) {
            return disguise;
        }
        return Relation.NEUTRAL;
    }

    /**
     * How {@code mob} reads a {@code player} who is wearing a faction's banner.
     *
     * @param mob    the entity doing the reading.
     * @param player the player.
     * @return {@link Relation#ALLY} or {@link Relation#ENEMY}, or {@code null} when the disguise
     *     does not decide.
     */
    public static Relation disguiseRelation(Entity mob, Player player) {
        return disguiseRelation(mob, member(mob), player);
    }

    private static Relation disguiseRelation(Entity mob, WarMember member, Player player) {
        // Creative and spectator players are never read through a disguise.
        if (!enabled() || player.isCreative() || player.isSpectator()) return null;
        Faction worn = Diplomacy.bannerDisguise(player);
        if (worn == null) return null;
        Faction own = factionOf(mob, member);
        if (own == null) return null;
        Relation relation = own.relationTo(worn);

        if (relation == Relation.ALLY) return Relation.ALLY;
        // An enemy banner only provokes when the config allows it; a neutral relation never
        // decides.
        if (relation == Relation.ENEMY && Config.DISGUISE_ENEMIES_ATTACK.get()) return Relation.ENEMY;
        return null;
    }

    /**
     * True means the mob must not target it. The enderman and summon checks apply even with the
     * feature off.
     */
    public static boolean isForbiddenTarget(Mob mob, LivingEntity target) {
        if (target != null && Guns.avoidsEnderman(mob, target)) return true;
        if (target != null && isProtectedSummon(mob, target)) return true;
        // Without the feature nothing else is forbidden.
        if (target == null || !enabled()) return false;
        if (SettlementSieges.behindGate(mob, target)) return true;
        // Passive caravan mobs, pack animals and shielded targets are left out of fights.
        if (CaravanManager.isPassive(mob) || CaravanManager.isPack(target) || CaravanManager.isShielded(target)) return true;
        if (WarManager.isFleeing(mob)) return true;
        if (SiegeManager.isEngineer(mob) || SiegeManager.isEngineer(target)) return true;
        // Residents and caravan members only fight each other after being hurt by the other.
        if (((Residents.isResident(mob) && CaravanManager.isCaravanMember(target))
                || (CaravanManager.isCaravanMember(mob) && Residents.isResident(target)))
                && mob.getLastHurtByMob() != target) {
            return true;
        }
        Relation relation = relation(mob, target);
        // Allies are never targets.
        if (relation == Relation.ALLY) return true;
        // Non-mercenaries only attack a mercenary that is an enemy or has hurt them.
        if (Mercenaries.mercOf(target) != null && Mercenaries.mercOf(mob) == null)
            return relation != Relation.ENEMY && mob.getLastHurtByMob() != target;
        // Outside wars and mercenary contracts, mobs at peace with a player leave them alone
        // unless they are enemies.
        if (target instanceof Player player && relation != Relation.ENEMY && !isWarMob(mob) && Mercenaries.mercOf(mob) == null
                && Reputation.isAtPeace(mob, player))
            return true;
        // War mobs leave neutral players alone.
        return target instanceof Player && relation == Relation.NEUTRAL && isWarMob(mob);
    }

    /**
     * @return whether {@code target} is a player's summon the mob must not
     *     attack for the owner's doing.
     */
    public static boolean isProtectedSummon(Mob mob, Entity target) {
        LivingEntity summoner = IronSpells.summoner(target);
        // Only player summons are protected, and never from their own summoner.
        if (!(summoner instanceof Player player) || mob == summoner) return false;

        // Retaliation is always allowed against a summon, or its player, that last hurt the mob.
        if (mob.getLastHurtByMob() == target || mob.getLastHurtByMob() == player) return false;
        Relation relation = relation(mob, player);
        // At war with the player: the summon may be hunted.
        if (relation == Relation.ENEMY) return false;
        // On the player's side: the summon must be spared.
        if (relation == Relation.ALLY) return true;
        // Neutral: an aggressor's summon is fair game.
        if (Diplomacy.isAggressor(player)) return false;
        // Otherwise hostile mobs may attack the summon and others spare it.
        return !(mob instanceof Enemy);
    }

    /**
     * @return whether the warfare would stop this shooter hitting {@code other};
     *     {@code null} means it doesn't decide and vanilla rules apply.
     */
    public static Boolean avoidHitting(LivingEntity shooter, LivingEntity other) {
        // A summon the shooter must not target must not be shot either.
        if (shooter instanceof Mob mob && isProtectedSummon(mob, other)) return true;
        if (!enabled()) return null;
        Relation relation = relation(shooter, other);
        if (relation == Relation.ALLY) return true;
        if (relation == Relation.ENEMY) return false;
        // War mobs do not shoot players they are not at war with.
        if (other instanceof Player && isWarMob(shooter)) return true;
        return null;
    }
}
