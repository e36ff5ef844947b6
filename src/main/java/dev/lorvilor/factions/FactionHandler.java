package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.ai.GunGoal;
import dev.lorvilor.diplomacy.Fixer;
import dev.lorvilor.diplomacy.Peace;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.events.Bases;
import dev.lorvilor.factions.events.NaturalEvents;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.settlement.GuardAlert;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.teams.Teams;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server lifecycle and entity event hooks for the faction system: load/reset,
 * tag validation, the periodic war tick, and war mob AI, damage and death rules.
 */
public final class FactionHandler {

    /** Target scan interval, in ticks, for war members. */
    private static final int WAR_SCAN_EVERY = 5;

    /** Target scan interval, in ticks, for natural-faction mobs (slower than wars). */
    private static final int NATURAL_SCAN_EVERY = 20;

    /** Priority of FactionTargetGoal. */
    private static final int TARGET_PRIORITY = 1;

    /** GunGoal shares the slot. */
    private static final int GUN_GOAL_PRIORITY = 1;

    /** March sits below role AI. */
    private static final int MARCH_PRIORITY = 4;
    /**
     * Role goals sit between the priority-1 target and gun goals and the priority-4 march.
     */
    private static final int ROLE_GOAL_PRIORITY = 2;

    private FactionHandler() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // State from the previous world is cleared before the registry loads. Peace, Fixer,
        // BlockDamage, Bases and NaturalEvents are reset only when the server stops.
        WarManager.reset();
        NaturalFactions.reset();
        Teams.reset();
        Reputation.reset();
        FactionRegistry.load();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Tag checks run once the server has fully started, after the load in
        // onServerAboutToStart.
        FactionRegistry.validateTags();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        WarManager.reset();
        NaturalFactions.reset();
        Teams.reset();
        Reputation.reset();
        Peace.reset();
        Fixer.reset();
        BlockDamage.reset();
        Bases.reset();
        NaturalEvents.reset();
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Faction tags can change with the datapack - drop the resolved mappings.
        FactionRegistry.clearCache();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // At 20 ticks a second this runs the war tick and block damage once per second.
        if (event.getServer().getTickCount() % 20 == 0) {
            WarManager.tick(event.getServer());
            for (ServerLevel level : event.getServer().getAllLevels()) {
                // Runs for every level, not just the overworld.
                dev.lorvilor.factions.BlockDamage.tick(level);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Goals and war state are server-side only.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Mercenaries serve their owner, not a faction.
        if (Mercenaries.isMercenary(mob)) return;
        WarMember member = Factions.member(mob);
        // A saved member whose war no longer exists: drop it, unless it is a resident.
        if (member != null && WarManager.data() != null && WarManager.get(member.war()) == null) {
            if (!Residents.isResident(mob)) {
                // Cancelling the join keeps the mob out of the level.
                event.setCanceled(true);
                return;
            }
            // Residents stay, detached from the war.
            SiegeManager.stripCommander(mob);
            member = null;
        }
        // Non-members may belong to a natural faction.
        if (member == null && event.getLevel() instanceof ServerLevel sl) {
            NaturalFactions.onJoin(mob, sl);
        }
        // Natural faction mobs are hostile, not neutral, and have a registry entry for their type.
        boolean natural = member == null && mob instanceof Enemy && !(mob instanceof NeutralMob)
                && FactionRegistry.of(mob.getType()) != null;

        if (member == null && !natural) return;
        // Don't stack the goal.
        for (WrappedGoal g : mob.targetSelector.getAvailableGoals()) {
            // A mob that already has the goal has been set up before, so all setup below is
            // skipped, not just the target goal.
            if (g.getGoal() instanceof FactionTargetGoal) return;
        }
        if (member != null) {
            CaravanManager.onLoaded(mob, member);
            extendWarRange(mob);
            addGunAi(mob);
            if (mob instanceof net.minecraft.world.entity.PathfinderMob pm) {
                // The spell goal shares priority 1 with the gun and target goals.
                dev.lorvilor.compat.IronSpells.addSpellGoal(pm, 1);
            }
            addMarchGoal(mob);
            addSiegeRoleGoals(mob, member);
            // The 5 and 20 match WAR_SCAN_EVERY and NATURAL_SCAN_EVERY.
            mob.targetSelector.addGoal(TARGET_PRIORITY, new FactionTargetGoal(mob, 5));
        } else {
            mob.targetSelector.addGoal(TARGET_PRIORITY, new FactionTargetGoal(mob, 20));
        }
    }

    /**
     * Role AI for settlement-siege attackers: block breakers as the config
     * chooses, and the engineer's own goal.
     */
    private static void addSiegeRoleGoals(Mob mob, WarMember member) {
        // Only side 1 (the attackers) gets role goals, and only if the mob can pathfind.
        if (member.side() != 1 || !(mob instanceof PathfinderMob pm)) return;
        for (WrappedGoal g : mob.goalSelector.getAvailableGoals()) {
            if (g.getGoal() instanceof BreakBuildGoal
                    || g.getGoal() instanceof EngineerGoal) return;
        }
        boolean engineer = "Engineer".equals(member.role());
        boolean leader = "Leader".equals(member.role());
        // Each branch adds at most one BreakBuildGoal per mob. The duplicate check above covers
        // later joins.
        switch (Config.FW_SIEGE_BREAKERS.get()) {
            case LEADER_AND_ENGINEERS -> {
                if (leader) mob.goalSelector.addGoal(ROLE_GOAL_PRIORITY,
                        new BreakBuildGoal(pm, true, false));
                else if (engineer) mob.goalSelector.addGoal(ROLE_GOAL_PRIORITY,
                        new BreakBuildGoal(pm, false, true));
                else mob.goalSelector.addGoal(ROLE_GOAL_PRIORITY,
                        new BreakBuildGoal(pm, false, false));
            }
            case ALL_ATTACKERS -> {
                // The engineer gets its own goal below instead.
                if (!engineer) mob.goalSelector.addGoal(ROLE_GOAL_PRIORITY,
                        new BreakBuildGoal(pm, true, true));
            }
            // Any other setting adds no breaker goal, but engineers still get EngineerGoal.
            default -> { }
        }
        if (engineer) {
            // Engineers never pick a fight.
            mob.goalSelector.addGoal(0, new EngineerGoal(pm));
            mob.setTarget(null);
        }
    }

    /**
     * Adds the march goal to goal-driven pathfinder mobs; brain-driven mobs
     * are skipped.
     */
    private static void addMarchGoal(Mob mob) {
        // Brain-driven mobs ignore goal selectors, so a march goal would never run.
        if (!(mob instanceof PathfinderMob pm) || FactionTargetGoal.usesBrain(mob)) return;
        for (WrappedGoal g : mob.goalSelector.getAvailableGoals()) {
            if (g.getGoal() instanceof MarchGoal) return;
        }
        mob.goalSelector.addGoal(MARCH_PRIORITY, new MarchGoal(pm));
    }

    /**
     * Adds gun AI to mobs holding a gun. Guard villagers already have their
     * own, so they get none.
     */
    private static void addGunAi(Mob mob) {
        if (!(mob instanceof PathfinderMob pm)) return;
        if (dev.lorvilor.compat.GuardVillagers.isGuard(mob)) return;
        if (!dev.lorvilor.weapons.Guns.isGun(mob.getMainHandItem())) return;
        for (WrappedGoal g : mob.goalSelector.getAvailableGoals()) {
            if (g.getGoal() instanceof GunGoal) return;
        }
        Goal goal = dev.lorvilor.weapons.Guns.attackGoal(pm);
        // attackGoal may return null, and then no gun goal is added.
        if (goal != null) mob.goalSelector.addGoal(GUN_GOAL_PRIORITY, goal);
    }

    /** Lower bound of the war follow range. */
    private static final double WAR_MIN_FOLLOW_RANGE = 48.0;
    /** Upper bound of the war follow range. */
    private static final double WAR_MAX_FOLLOW_RANGE = 64.0;
    private static final net.minecraft.resources.ResourceLocation WAR_RANGE_ID =
            dev.lorvilor.platform.Ids.of("lorvilor", "war_follow_range");

    /**
     * Gives a war mob a longer follow range, based on the configured side gap
     * and clamped to the bounds; a mob already above it keeps its own.
     */
    private static void extendWarRange(Mob mob) {
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (range == null) return;
        double base = range.getBaseValue();
        // The range is the side gap plus 16, clamped to 48..64. A gap of 40 gives 56, a gap of 20
        // gives 48, and a gap of 60 gives 64.
        double desired = Math.min(WAR_MAX_FOLLOW_RANGE,
                Math.max(WAR_MIN_FOLLOW_RANGE, Config.FW_WAR_SIDE_GAP.get() + 16.0));
        // A mob whose base range already reaches the target is left unchanged.
        if (base >= desired) return; // already far enough
        // The modifier adds only the shortfall, so base plus modifier equals desired. For example,
        // base 16 and desired 56 give +40. It is transient and has a fixed ID, and it is applied
        // again on each join.
        Modifiers.setTransient(range, WAR_RANGE_ID, desired - base, Modifiers.Op.ADD);
        // The path search budget grows with the range ratio, e.g. 56/16 = 3.5. The max(1, base)
        // keeps a tiny or zero base from blowing up the ratio.
        mob.getNavigation().setMaxVisitedNodesMultiplier((float) (desired / Math.max(1.0, base)));
    }

    /**
     * Vetoes forbidden targets (and any target for engineers); a resident
     * turning on a player is reported to Peace.
     */
    @SubscribeEvent
    public static void onChangeTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob self) || self.level().isClientSide()) return;
        LivingEntity next = event.getNewAboutToBeSetTarget();
        // Clearing a target (null) is never vetoed. Any new target is vetoed for engineers.
        if (next != null && (SiegeManager.isEngineer(self) || Factions.isForbiddenTarget(self, next))) {
            event.setCanceled(true);
            return;
        }
        // A resident turning on a player.
        if (next instanceof net.minecraft.server.level.ServerPlayer player
                && self.getTarget() != player && Factions.enabled()
                && Residents.isResident(self) && !Factions.isWarMob(self)) {
            Peace.onResidentTargets(self, player);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || !Factions.enabled()) return;
        // Caravan protection is checked before everything else, including engineer rules and
        // perks.
        if (CaravanManager.blocksDamage(target)) {
            event.setCanceled(true);
            return;
        }
        // The engineer can only be hurt by players allowed to, and never by its own side.
        if (SiegeManager.isEngineer(target)) {
            Entity hurter = event.getSource().getEntity();
            // Non-player damage and players not allowed to hurt the engineer are always cancelled.
            // Allowed players on the engineer's own side are also cancelled and told why.
            if (hurter instanceof Player hurterP && SiegeManager.canHurtEngineer(hurterP, target)) {
                if (SettlementSieges.sameSide(hurter, target)) {
                    event.setCanceled(true);
                    if (hurter instanceof net.minecraft.server.level.ServerPlayer sp) {
                        SettlementSieges.notifyFriendly(sp);
                    }
                }
            } else {
                event.setCanceled(true);
            }
            // Engineers skip all perks and multipliers below.
            return;
        }
        // Rank perks can soak or fully veto a hit on a player.
        float soakMul = WarPerks.onPlayerHurt(target, event.getSource());
        // Perks run before the attacker check, so hits with no attacking entity are also soaked or
        // vetoed.
        if (soakMul <= 0.0f) {
            event.setCanceled(true);
            return;
        }
        if (soakMul != 1.0f) event.setAmount(event.getAmount() * soakMul);
        Entity attacker = event.getSource().getEntity();
        // A hit with no attacking entity, or self-inflicted, keeps only the perk scaling.
        if (attacker == null || attacker == target) return;
        if (CaravanManager.blocksAttack(target, attacker)) {
            event.setCanceled(true);
            return;
        }
        // No hits between members of the same siege side.
        if (SettlementSieges.sameSide(attacker, target)) {
            event.setCanceled(true);
            if (attacker instanceof net.minecraft.server.level.ServerPlayer sp) {
                SettlementSieges.notifyFriendly(sp);
            }
            return;
        }
        // Runs only after the same-side veto, so cancelled friendly hits never reach the caravan.
        CaravanManager.onAttacked(target, attacker);
        // A player hitting a non-member mob affects reputation and settlement sieges.
        WarMember member = Factions.member(target);
        if (member == null && target instanceof Mob mobTarget
                && attacker instanceof net.minecraft.server.level.ServerPlayer sp
                && !sp.isSpectator()) {
            Reputation.onPlayerHit(sp, mobTarget);
            // Reputation and siege hooks fire before the parry check, so a parried hit still
            // counts.
            SettlementSieges.onResidentHit(sp, mobTarget);
        }
        if (dev.lorvilor.settlement.Residents.isResident(target)) {
            // Guards are alerted even if the knight then parries.
            GuardAlert.onAttacked(target, attacker);
        }
        if (dev.lorvilor.settlement.HeavyKnights.tryParry(target, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // Unless configured otherwise, players can only hurt a commander when
        // they are hostile to its settlement war.
        if (attacker instanceof Player && SiegeManager.isCommander(target)
                && !Config.FW_SIEGE_COMMANDER_PLAYER_DAMAGE.get()) {
            War w = SiegeManager.warOf(target);
            // A player is an outsider with no war, with settlement 0, or when not hostile to side
            // 0.
            boolean outsider = w == null || w.settlement == 0
                    || !w.side(0).hostilePlayers.contains(attacker.getUUID());
            if (outsider) {
                event.setCanceled(true);
                return;
            }
        }
        // Only war mobs hitting a commander notify the siege. Player hits do not.
        if (SiegeManager.isCommander(target) && Factions.isWarMob(attacker)
                && target.level() instanceof net.minecraft.server.level.ServerLevel csl) {
            War cw = SiegeManager.warOf(target);
            if (cw != null) SiegeManager.onCommanderDamaged(csl, cw);
        }
        // A player's hit on a member, directly or through a summon, counts as a player attack.
        if (member != null && attacker instanceof net.minecraft.server.level.ServerPlayer hit
                && !hit.isSpectator()) {
            WarManager.onPlayerAttack(hit, member);
        } else if (member != null
                && dev.lorvilor.compat.IronSpells.summoner(attacker)
                        instanceof net.minecraft.server.level.ServerPlayer summoner
                && !summoner.isSpectator()) {
            WarManager.onPlayerAttack(summoner, member);
        }
        // No friendly fire between allied non-player attackers unless enabled.
        if (!Config.FW_FRIENDLY_FIRE.get() && attacker instanceof LivingEntity la
                && !(attacker instanceof Player)
                && Factions.relation(la, target) == Relation.ALLY) {
            event.setCanceled(true);
            return;
        }
        // Multipliers stack in order: war chest, then perks on the already scaled amount, then the
        // player or war multiplier. For example, 10 × 1.5 = 15, × 0.8 = 12, and × 2 = 24 against a
        // player.
        float warChestMul = WarChest.onHit(target, attacker, event.getSource());
        if (warChestMul != 1.0f) event.setAmount(event.getAmount() * warChestMul);
        float perkMul = WarPerks.onHit(target, attacker, event.getSource(),
                event.getAmount());
        if (perkMul != 1.0f) event.setAmount(event.getAmount() * perkMul);
        // War mobs hitting a player: the attacker's war's adaptive multiplier,
        // or the configured one when it has no war.
        if (target instanceof Player && Factions.isWarMob(attacker)) {
            WarMember attackerMember = Factions.member(attacker);
            War pw = attackerMember == null ? null : WarManager.get(attackerMember.war());
            double playerMul = pw != null
                    ? Adaptive.playerDamage(pw.power)
                    : Config.FW_PLAYER_DAMAGE_MULTIPLIER.get();
            if (playerMul != 1.0) event.setAmount((float) (event.getAmount() * playerMul));
            // The war damage multiplier below is not applied on top.
            return;
        }
        // War mobs hitting a member: the configured war damage multiplier.
        double mul = Config.FW_WAR_DAMAGE_MULTIPLIER.get();
        // Applies only to war mobs hitting war members.
        if (mul != 1.0 && member != null && Factions.isWarMob(attacker)) {
            event.setAmount((float) (event.getAmount() * mul));
        }
    }

    /**
     * Coin reward for a kill: war members pay the event rates (leaders more,
     * commanders nothing) to hostile players; other monsters that are neither
     * residents nor mercenaries pay the normal rate. Player deaths pay nothing.
     */
    private static void rewardKill(LivingEntity entity, WarMember member,
                                   net.minecraft.world.damagesource.DamageSource source) {
        if (!dev.lorvilor.coins.Coins.enabled() || entity instanceof Player) return;
        // Credit goes to a player who hit directly, else the player whose summon did.
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer kp
                ? kp : dev.lorvilor.compat.IronSpells.creditedSummoner(source.getEntity());
        // Optionally credit a mercenary's owner.
        if (killer == null && Config.MERC_KILLS_COUNT.get()) {
            Mob merc = dev.lorvilor.mercenary.Mercenaries.mercOf(source.getEntity());
            killer = merc == null ? null
                    : dev.lorvilor.mercenary.Mercenaries.owner(merc);
        }
        // Spectators are never paid.
        if (killer == null || killer.isSpectator()) return;
        if (member != null) {
            // Commanders pay nothing, whatever the killer's hostility.
            if ("Commander".equals(member.role())) return; // not a coin mob
            // Only players hostile to the war get paid.
            if (!WarManager.isHostile(member, killer)) return;
            boolean leader = "Leader".equals(member.role());
            dev.lorvilor.coins.Coins.reward(killer,
                    leader ? Config.COINS_EVENT_LEADER.get() : Config.COINS_EVENT_MOB.get(),
                    leader ? "enemy leader" : "event enemy");
        } else if (entity instanceof Enemy && !Residents.isResident(entity)
                && !dev.lorvilor.mercenary.Mercenaries.isMercenary(entity)) {
            // No reward for killing residents or mercenaries.
            dev.lorvilor.coins.Coins.reward(killer,
                    Config.COINS_NORMAL_MOB.get(), "monster");
        }
    }

    /**
     * Explosions caused by war mobs: affected blocks are removed through
     * WorldRestore instead of breaking normally, and large fireballs may leave
     * restorable fire when event fire is enabled.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Factions.enabled()) return;
        var explosion = event.getExplosion();
        Entity origin = explosion.getIndirectSourceEntity() != null
                ? explosion.getIndirectSourceEntity() : explosion.getDirectSourceEntity();
        War war = origin == null ? null : SiegeManager.warOf(origin);
        if (war == null) return;
        boolean fire = Config.FW_EVENT_FIRE.get();
        // With restore off and event fire on, the explosion is left to break blocks normally.
        if (!WorldRestore.enabled() && fire) return;
        // The list is copied before clearing, so the explosion itself breaks nothing and the copy
        // drives removal.
        List<BlockPos> touched = new ArrayList<>(event.getAffectedBlocks());
        event.getAffectedBlocks().clear();
        for (BlockPos pos : touched) {
            BlockState target = level.getBlockState(pos);
            // Air and any block holding fluid, including waterlogged ones, are left alone.
            if (target.isAir() || !target.getFluidState().isEmpty()) continue;
            WorldRestore.removeSilently(level, war, pos, true);
        }
        if (fire && explosion.getDirectSourceEntity() instanceof net.minecraft.world.entity.projectile.LargeFireball) {
            for (BlockPos pos : touched) {
                // Each position that is now air gets fire with a 1 in 3 chance, and only on top of
                // a solid block.
                if (level.getRandom().nextInt(3) != 0 || !level.getBlockState(pos).isAir()) continue;
                if (level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    WorldRestore.place(level, war, pos, net.minecraft.world.level.block.BaseFireBlock.getState(level, pos));
                }
            }
        }
    }

    /** Small fireballs from war mobs: dropped when event fire is off, otherwise
     *  the fire they light is registered with WorldRestore. */
    @SubscribeEvent
    public static void onProjectileImpact(net.neoforged.neoforge.event.entity.ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof net.minecraft.world.entity.projectile.SmallFireball)
                || !(event.getProjectile().level() instanceof ServerLevel level)
                || !(event.getRayTraceResult() instanceof net.minecraft.world.phys.BlockHitResult hit)
                || !Factions.enabled()) return;
        // A fireball with no owner is left to vanilla.
        War war = event.getProjectile().getOwner() == null ? null
                : SiegeManager.warOf(event.getProjectile().getOwner());
        if (war == null) return;
        if (!Config.FW_EVENT_FIRE.get()) {
            event.setCanceled(true);
            // The fireball is both cancelled and discarded, so it neither lands nor stays in
            // flight.
            event.getProjectile().discard();
        } else {
            // Fire appears on the face that was hit, so the neighbouring block is the one
            // registered.
            WorldRestore.expectFire(level, war, hit.getBlockPos().relative(hit.getDirection()));
        }
    }

    /** Commanders and passive caravan mobs can't be interacted with; a main-hand
     *  interaction is passed on to the caravan. */
    @SubscribeEvent
    public static void onInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (SiegeManager.isCommander(event.getTarget())
                || CaravanManager.isPassive(event.getTarget())) {
            event.setCanceled(true);
            // Reporting SUCCESS consumes the click so nothing else handles it.
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            // Interact fires once per hand, so the main-hand check calls the caravan once per
            // click.
            if (event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                    && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) {
                CaravanManager.onInteract(sp, event.getTarget());
            }
        }
    }

    @SubscribeEvent
    public static void onInteractSpecific(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific event) {
        if (SiegeManager.isCommander(event.getTarget())
                || CaravanManager.isPassive(event.getTarget())) {
            // Specific (hit-position) interactions are blocked too, with no caravan call.
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        }
    }

    /** Siege commanders are immune to lightning. */
    @SubscribeEvent
    public static void onLightning(EntityStruckByLightningEvent event) {
        if (SiegeManager.isCommander(event.getEntity())) event.setCanceled(true);
    }

    /** War mobs and mercenaries never convert. */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        if (Factions.isWarMob(event.getEntity()) || Mercenaries.isMercenary(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Kills of residents, natural-faction mobs and war members change the
     *  killer's reputation with their faction; kills also pay coins. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;
        WarMember tag = Factions.member(dead);
        // Residents: the killing player, or the player whose summon killed.
        Faction resident = tag == null
                ? dev.lorvilor.settlement.Residents.factionOf(dead) : null;
        if (resident != null) {
            net.minecraft.server.level.ServerPlayer credited =
                    dev.lorvilor.compat.IronSpells.creditedSummoner(event.getSource().getEntity());
            // A spectator who killed directly falls through to the summoner credit. Residents have
            // no mercenary credit.
            if (event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer killer
                    && !killer.isSpectator()) {
                Reputation.onKill(killer, resident);
            } else if (credited != null) {
                Reputation.onKill(credited, resident);
            }
        } else if (tag == null && Config.NAT_KILLS_REP.get()) {
            // Natural-faction mobs: player, summoner, or optionally a mercenary's owner.
            Faction nat = NaturalFactions.of(dead);
            if (nat != null) {
                net.minecraft.server.level.ServerPlayer natCredit =
                        dev.lorvilor.compat.IronSpells.creditedSummoner(event.getSource().getEntity());
                if (event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer killer
                        && !killer.isSpectator()) {
                    Reputation.onKill(killer, nat);
                } else if (natCredit != null) {
                    Reputation.onKill(natCredit, nat);
                } else {
                    Mob natMerc = dev.lorvilor.mercenary.Mercenaries.mercOf(event.getSource().getEntity());
                    net.minecraft.server.level.ServerPlayer natOwner = natMerc == null ? null
                            : dev.lorvilor.mercenary.Mercenaries.owner(natMerc);
                    if (natOwner != null && Config.MERC_KILLS_COUNT.get()) {
                        Reputation.onKill(natOwner, nat);
                    }
                }
            }
        }
        // Coins are paid for every death, whether or not reputation changed.
        rewardKill(dead, tag, event.getSource());
        if (tag != null) {
            // The war is told about the death before reputation is handed out.
            WarManager.onMemberDeath(dead, tag);
            // War members: player, summoner, or optionally a mercenary's owner.
            net.minecraft.server.level.ServerPlayer credited =
                    dev.lorvilor.compat.IronSpells.creditedSummoner(event.getSource().getEntity());
            if (event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer killer
                    && !killer.isSpectator()) {
                Reputation.onKill(killer, FactionRegistry.get(tag.faction()));
            } else if (credited != null) {
                Reputation.onKill(credited, FactionRegistry.get(tag.faction()));
            } else {
                Mob killerMerc = dev.lorvilor.mercenary.Mercenaries.mercOf(event.getSource().getEntity());
                // A mercenary's kill counts for its owner only when enabled.
                net.minecraft.server.level.ServerPlayer mercOwner = killerMerc == null ? null
                        : dev.lorvilor.mercenary.Mercenaries.owner(killerMerc);
                if (mercOwner != null && Config.MERC_KILLS_COUNT.get()) {
                    Reputation.onKill(mercOwner, FactionRegistry.get(tag.faction()));
                }
            }
        }
    }
}
