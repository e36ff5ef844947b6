package dev.lorvilor.compat;

import dev.lorvilor.Config;
import dev.lorvilor.compat.irons.IronSpellsImpl;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.guard.ArmedGuard;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.neoforged.fml.ModList;

/** Entry point for Iron's Spells support. Calls into {@link IronSpellsImpl} only behind the
 *  {@link #INSTALLED} or {@link #active()} checks. */
@SuppressWarnings("JavadocBlankLines")
public final class IronSpells {
    public static final String MOD_ID = "irons_spellbooks";
    public static final boolean INSTALLED = ModList.get() != null && ModList.get().isLoaded(MOD_ID);

    private IronSpells() {}

    /** True when Iron's Spells is installed, the magic config is loaded and it is enabled. */
    public static boolean active() {
        IronSpellsConfig config = Config.IRON;
        // Config.IRON is null until the config is registered. Short-circuiting means enabled.get()
        // is read only after the spec is known to be loaded.
        return INSTALLED && config != null && Config.MAGIC_SPEC.isLoaded()
                && config.enabled.get();
    }

    /** Adds the spell AI when Iron's Spells is active and its AI is enabled. */
    public static void addSpellGoal(PathfinderMob mob, int priority) {
        // aiEnabled is read only after active() has confirmed the config is loaded.
        if (active() && Config.IRON.aiEnabled.get()) IronSpellsImpl.addSpellGoal(mob, priority);
    }

    /** Whether the mob has spells, when Iron's Spells is active. */
    public static boolean hasSpells(Mob mob) { return active() && IronSpellsImpl.hasSpells(mob); }

    /** Whether the entity casts spells through Iron's Spells on its own. */
    public static boolean isNativeCaster(Entity entity) {
        // Only the install check applies here, so native casters are recognised even when the
        // magic feature is disabled or its config is not loaded.
        return INSTALLED && IronSpellsImpl.isNativeCaster(entity);
    }

    /** Mana as a percentage, or -1 when it does not apply. */
    public static int manaPercent(Mob mob) {
        // Non-casters also get -1.
        return active() && IronSpellsImpl.hasSpells(mob) ? IronSpellsImpl.manaPercent(mob) : -1;
    }

    /** Restores the player's mana when Iron's Spells is installed. */
    public static void refillMana(ServerPlayer player) { if (INSTALLED) IronSpellsImpl.refillMana(player); }

    /** A one-line debug readout, or null when Iron's Spells is not active. */
    public static String debugLine(Mob mob) {
        return active() ? IronSpellsImpl.debugLine(mob) : null;
    }

    /** Rolls the configured armed-guard mage chance and, on success, equips the guard as a
     *  mage with the configured armed-guard schools. Reports whether it was equipped. */
    public static boolean tryEquipArmedGuardMage(Mob guard) {
        // nextDouble() is in [0, 1). With a chance of 0.25, rolls below 0.25 equip, about 1 in 4.
        // A chance of 0 never equips and 1.0 always does.
        if (!active() || guard.getRandom().nextDouble() >= Config.IRON.armedGuardMageChance.get())
            return false;
        return IronSpellsImpl.equipMage(guard, Config.IRON.armedGuardSchools.get());
    }

    /** Equips the guard as a mage with the armed-guard schools, without a chance roll. */
    public static boolean equipCourtMage(Mob guard) {
        return active() && IronSpellsImpl.equipMage(guard, Config.IRON.armedGuardSchools.get());
    }

    /** The configured extra mage chance for this mob: zero unless it can hold a staff, is not
     *  a native caster and is a configured magic extra entity. */
    public static double extraMageChance(Mob mob) {
        // Because active() is checked first, canHoldStaff can read the extra-entity list.
        return active() && canHoldStaff(mob) && !isNativeCaster(mob)
                && Config.isMagicExtraEntity(mob.getType())
                ? Config.IRON.extraMageChance.get() : 0.0;
    }

    /** Equips the mob as a mage with the configured extra schools. Reports whether it was
     *  equipped. */
    public static boolean equipExtraMage(Mob mob) {
        return active() && IronSpellsImpl.equipMage(mob, Config.IRON.extraSchools.get());
    }

    /** Equips a faction mob as a mage with the faction's schools, after rolling the configured
     *  faction mage chance. Reports whether it was equipped. */
    public static boolean tryEquipWarMage(Mob mob, Faction faction) {
        // The random roll comes last, so the mob's random is drawn from only when every other
        // check passes.
        if (!active() || faction == null || faction.schools().isEmpty()
                || !Config.IRON.factionsEnabled.get() || isNativeCaster(mob)
                || !canHoldStaff(mob)
                || mob.getRandom().nextDouble() >= Config.IRON.factionMageChance.get())
            return false;
        return IronSpellsImpl.equipMage(mob, faction.schools());
    }

    /** True for mobs that can hold a staff: armed guards, zombies, skeletons, illagers,
     *  piglins, and the configured extra entities while Iron's Spells is active. */
    public static boolean canHoldStaff(Mob mob) {
        // Extra entities are matched by registry id string in namespace:path form, such as
        // "minecraft:villager".
        return mob instanceof ArmedGuard
                || mob instanceof Zombie || mob instanceof AbstractSkeleton
                || mob instanceof AbstractIllager || mob instanceof AbstractPiglin
                || active()
                        && Config.IRON.extraEntities.get().contains(
                                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
    }

    /** Persistent-data tag marking a mob that was equipped as a mage. */
    public static final String MAGE_TAG = "lorvilor:mage";

    /**
     * This reads only the tag, with no active() check, so it stays true after the magic feature is
     * turned off.
     */
    public static boolean isMage(Mob mob) {
        return mob.getPersistentData().getBoolean(MAGE_TAG);
    }

    /** The living summoner of this entity through Iron's Spells, when summons count as owners,
     *  or null. The entity itself is never returned. */
    public static LivingEntity summoner(Entity entity) {
        if (entity == null || !active() || !Config.IRON.summonsAsOwner.get()) return null;
        Entity owner = IronSpellsImpl.summoner(entity);
        // An entity reported as its own summoner gives null.
        return owner instanceof LivingEntity living && living != entity ? living : null;
    }

    /** The non-spectator player who summoned the killer through Iron's Spells, when summon
     *  kills count, or null. */
    public static ServerPlayer creditedSummoner(Entity killer) {
        if (killer == null || !active() || !Config.IRON.summonKillsCount.get()) return null;
        Entity owner = IronSpellsImpl.summoner(killer);
        // Spectators are never credited.
        return owner instanceof ServerPlayer player && !player.isSpectator() ? player : null;
    }
}
