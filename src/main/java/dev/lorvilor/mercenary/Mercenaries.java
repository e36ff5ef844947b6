/*
 * Runs the mercenary feature as static helpers and game-event handlers. hire() checks config,
 * faction, reputation and roster size, then spawns and equips a mob, tags it with MercData, adds
 * it to the world and records it in MercRegistry; onJoin later rebuilds its AI, team label and
 * roster entry whenever it loads. relationOf() decides ally, neutral or enemy for another entity,
 * and validTarget() and the damage handlers both rely on it, so changing it changes both targeting
 * and which hits are cancelled. Shared state lives in static maps (PENDING for mercs waiting to
 * follow across a dimension change or teleport, USABLE as a per-id type cache, LINKING for
 * container linking) plus the workVictim marker, and onServerStarted clears all of it. Dismissal,
 * conversion to a villager and death each remove the roster entry and empty the pouch.
 */
package dev.lorvilor.mercenary;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.ai.EatFromPouchGoal;
import dev.lorvilor.ai.GoalNames;
import dev.lorvilor.ai.GunGoal;
import dev.lorvilor.ai.ResupplyRunGoal;
import dev.lorvilor.ai.VanillaRangedGoal;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.BreakBuildGoal;
import dev.lorvilor.factions.CaravanManager;
import dev.lorvilor.factions.EngineerGoal;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionArmor;
import dev.lorvilor.factions.FactionEvents;
import dev.lorvilor.factions.FactionPick;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.FactionTargetGoal;
import dev.lorvilor.factions.FactionWeapons;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.MarchGoal;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.factions.WarManager;
import dev.lorvilor.factions.WarMember;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Menus;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.pouch.GuardPouch;
import dev.lorvilor.teams.Teams;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Core of the mercenary system: hiring, ownership, relations, AI setup,
 * containers, dismissal and the related game events.
 */
public final class Mercenaries {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Mercenaries() {
    }

    /**
     * Goal class name fragments that are removed from a merc's goal selector.
     */
    private static final List<String> STRIPPED_GOALS = List.of(
            "Stroll", "Wander", "Panic", "Avoid",
            "Caravan", "RunAround", "RandomStand",
            "Breed", "Tempt", "FollowParent",
            "Restriction", "MoveThroughVillage", "MoveBackToVillage",
            "CheckPoint",
            "FollowHero", "RunToEat",
            "Raid", "Patrol", "Banner", "OfferFlower", "RemoveBlock", "UseItem");

    /** Following mercs waiting to be brought along after a dimension change or teleport. */
    private record Pending(java.util.UUID owner, List<java.util.UUID> mercs, long tick) {}
    /**
     * Keyed by owner UUID, so each player has at most one batch at a time, and a new non-empty
     * remember() replaces the old one. bringAlong() removes the entry before it acts, so a batch
     * is handled at most once.
     */
    private static final Map<java.util.UUID, Pending> PENDING = new HashMap<>();
    /** Reach of the silent follow-along transport. */
    private static final double FOLLOW_ALONG_RANGE = 48;

    // ── Availability ──
    public static boolean enabled() {
        // The loaded-check comes first, so the enabled flag is read only once the config is
        // loaded; before that the feature counts as off.
        return Config.SPEC.isLoaded() && Config.MERC_ENABLED.get();
    }

    /**
     * All three checks must pass: a non-mob, or a mob whose MERCENARY data is present but not
     * flagged as a mercenary, is not a merc.
     */
    public static boolean isMercenary(Entity entity) {
        return entity instanceof Mob
                && MobData.has(entity, MobData.MERCENARY)
                && MobData.get(entity, MobData.MERCENARY).isMercenary();
    }

    /**
     * Returns MercData.NONE instead of null, so callers can read owner, mode or faction of any
     * entity without a null check.
     */
    public static MercData data(Entity entity) {
        return MobData.has(entity, MobData.MERCENARY) ? MobData.get(entity, MobData.MERCENARY) : MercData.NONE;
    }

    /** The merc itself, or the merc that owns a summoned vex. */
    public static Mob mercOf(Entity entity) {
        // A null entity gives null, so damage handlers can pass a missing attacker straight in.
        if (entity == null) {
            return null;
        }
        if (isMercenary(entity)) {
            return (Mob) entity;
        }
        // A vex summoned by a merc counts as that merc, so its hits get the same ally and
        // stray-hit rules as the merc's own.
        if (entity instanceof Vex vex && vex.getOwner() != null && isMercenary(vex.getOwner())) {
            return (Mob) vex.getOwner();
        }
        return null;
    }

    public static boolean isOwner(Player player, Entity merc) {
        // The mercenary check runs first, so a non-merc entity never matches, even one that has
        // leftover data.
        return isMercenary(merc) && player.getUUID().equals(data(merc).owner());
    }

    /** May the player command the merc? Owner,
     *  or a teammate of the owner when team commands are enabled. */
    public static boolean canCommand(Player player, Entity merc) {
        // The owner always may; a teammate may only when team commands are switched on in the
        // config and Teams reports both on one team.
        return isOwner(player, merc)
                || (isMercenary(merc)
                && Config.TEAMS_MERC_COMMANDS.get()
                && Teams.sameTeam(data(merc).owner(), player.getUUID()));
    }

    /** Same side: same player, or both on one team. */
    public static boolean sameSide(java.util.UUID owner, java.util.UUID other) {
        return Teams.sameSide(owner, other);
    }

    public static ServerPlayer owner(Mob merc) {
        // Returns null when there is no server, when the merc has the NO_OWNER marker, or when the
        // owner is offline; the relation and war code then treat the merc as having no player
        // behind it.
        if (merc.level().getServer() == null) {
            return null;
        }
        java.util.UUID owner = data(merc).owner();
        return MercData.NO_OWNER.equals(owner) ? null : merc.level().getServer().getPlayerList().getPlayer(owner);
    }

    public static Faction faction(Mob merc) {
        return FactionRegistry.get(data(merc).faction());
    }

    // ── Relations (NEUTRAL = no interference, the mob shoots at its own discretion) ──

    /** The relation between two entities when at least one is a merc, or null. */
    public static Relation relation(Entity a, Entity b) {
        // The first argument takes precedence: when both are mercs, the relation is judged from
        // a's merc toward b. Null means neither side is a merc, and callers fall back to their own
        // rules.
        Mob merc = mercOf(a);
        if (merc != null) {
            return relationOf(merc, b);
        }
        merc = mercOf(b);
        return merc != null ? relationOf(merc, a) : null;
    }

    /**
     * Checks run in a fixed order and the first match wins: self, players, other mercs, pets of
     * the owner, war members, then hostile monsters. A wolf tamed by the owner is ALLY before any
     * faction rule is looked at.
     */
    private static Relation relationOf(Mob merc, Entity other) {
        if (other == merc) {
            return Relation.ALLY;
        }
        java.util.UUID owner = data(merc).owner();
        if (other instanceof Player player) {
            if (sameSide(owner, player.getUUID())) {
                return Relation.ALLY;
            }
            ServerPlayer ownerPlayer = owner(merc);
            // A player on no shared Teams side can still be an ally through the vanilla scoreboard
            // team of the owner, but only while the owner is online.
            return ownerPlayer != null && player.isAlliedTo(ownerPlayer) ? Relation.ALLY : Relation.NEUTRAL;
        }
        Mob otherMerc = mercOf(other);
        if (otherMerc != null) {
            return sameSide(owner, data(otherMerc).owner()) ? Relation.ALLY : Relation.NEUTRAL;
        }
        // Tamed animals whose owner UUID equals the merc's owner are allies, so mercs ignore and
        // protect their master's pets.
        if (other instanceof OwnableEntity ownable && owner.equals(ownable.getOwnerUUID())) {
            return Relation.ALLY;
        }
        // War members are enemies only while the owner is online and WarManager says that member
        // is hostile to him; otherwise they stay neutral.
        WarMember member = Factions.member(other);
        if (member != null) {
            ServerPlayer ownerPlayer = owner(merc);
            return ownerPlayer != null && WarManager.isHostile(member, ownerPlayer)
                    ? Relation.ENEMY : Relation.NEUTRAL;
        }
        // NeutralMob and piglin types are left neutral even though they are Enemy, so mercs don't
        // start fights with them on sight.
        if (other instanceof Enemy && !(other instanceof NeutralMob) && !(other instanceof AbstractPiglin)) {
            Faction mine = faction(merc);
            Faction theirs = Factions.factionOf(other);
            // Monsters count as enemies, unless both belong to allied factions.
            return (mine != null && theirs != null && mine.relationTo(theirs) == Relation.ALLY)
                    ? Relation.NEUTRAL : Relation.ENEMY;
        }
        return Relation.NEUTRAL;
    }

    /**
     * The mob's attack target: the brain memory for brain-driven mobs,
     * otherwise the mob's own target.
     */
    public static LivingEntity target(Mob mob) {
        // Brain-driven mobs keep their target in the ATTACK_TARGET memory and may leave
        // getTarget() stale, so the source is picked per mob.
        return FactionTargetGoal.usesBrain(mob)
                ? mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null)
                : mob.getTarget();
    }

    public static void setTarget(Mob mob, LivingEntity target) {
        // The plain target is always set, even for brain-driven mobs; the brain memory is written
        // or erased as well, so both agree after the call.
        mob.setTarget(target);
        if (FactionTargetGoal.usesBrain(mob)) {
            if (target == null) {
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            } else {
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
            }
        }
    }

    // ── Recruitment ──

    public static EntityType<?> pickType(ServerLevel level, Faction faction, RandomSource random) {
        // Prefers the faction's event spawns tagged "mercenary"; when none of them is usable, it
        // falls back to the faction's general spawn list.
        List<Faction.SpawnEntry> entries = FactionEvents.spawns(faction, "mercenary");
        List<Faction.SpawnEntry> usable = usableEntries(level, entries);
        if (usable.isEmpty()) {
            usable = usableEntries(level, faction.spawns());
        }
        // Sums the weights of usable entries only, so entries removed as unusable do not skew the
        // odds.
        int total = 0;
        for (Faction.SpawnEntry entry : usable) {
            total += entry.weight();
        }
        if (total <= 0) {
            return null;
        }
        // Weighted roll: with weights 3 and 1, total is 4 and pick is 0 to 3; picks 0, 1 and 2
        // drop below zero at the first entry, pick 3 becomes 0 there and -1 at the second.
        int pick = random.nextInt(total);
        for (Faction.SpawnEntry entry : usable) {
            pick -= entry.weight();
            if (pick < 0) {
                return BuiltInRegistries.ENTITY_TYPE.get(entry.entity());
            }
        }
        return null;
    }

    /**
     * Drops entries with zero or negative weight as well as types that can't produce a pathfinding
     * mob.
     */
    private static List<Faction.SpawnEntry> usableEntries(ServerLevel level, List<Faction.SpawnEntry> entries) {
        List<Faction.SpawnEntry> result = new ArrayList<>();
        for (Faction.SpawnEntry entry : entries) {
            if (entry.weight() > 0 && usable(level, entry.entity())) {
                result.add(entry);
            }
        }
        return result;
    }

    private static final Map<ResourceLocation, Boolean> USABLE = new HashMap<>();

    /** Whether the entity type creates a pathfinding mob; cached per id. */
    public static boolean usable(ServerLevel level, ResourceLocation id) {
        // The answer is computed once per id and kept until the next server start, so each type is
        // created at most once for this test.
        return USABLE.computeIfAbsent(id, key -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
            if (type == null) {
                return false;
            }
            // A throwaway instance is created only to inspect its class; it is discarded right
            // away and never added to the level.
            Entity test = type.create(level);
            boolean ok = test instanceof PathfinderMob;
            if (test != null) {
                test.discard();
            }
            return ok;
        });
    }

    /**
     * Fresh recruit with no saved NBT; see the five-argument overload.
     */
    public static Mob hire(ServerPlayer player, Vec3 where, String factionId, ResourceLocation typeId) {
        return hire(player, where, factionId, typeId, null);
    }

    /**
     * Recruits a mercenary. typeId null = rolled from the faction spawns;
     * stored = saved NBT of the mob to restore, null = freshly equipped
     * spawn mob.
     */
    public static Mob hire(ServerPlayer player, Vec3 where, String factionId, ResourceLocation typeId,
                           CompoundTag stored) {
        // Checks run cheapest first (config, faction, reputation, roster size) before any entity
        // is created, so a refusal has no side effects on the world.
        ServerLevel level = player.serverLevel();
        if (!enabled()) {
            fail(player, "Mercenaries are disabled on this server.");
            return null;
        }
        Faction faction = FactionRegistry.get(factionId);
        if (faction == null) {
            fail(player, "This contract is from an unknown faction ('" + factionId + "').");
            return null;
        }
        // Hiring requires at least friendly reputation with the faction.
        if (Reputation.enabled()) {
            // Tiers are compared by ordinal, so any tier declared after FRIENDLY also qualifies.
            Reputation.Tier tier = Reputation.tier(player, faction);
            if (tier.ordinal() < Reputation.Tier.FRIENDLY.ordinal()) {
                player.displayClientMessage(Component.empty()
                        .append(faction.displayName())
                        .append(Component.literal(" won't work for you. You need ").withStyle(ChatFormatting.RED))
                        .append(Component.literal(Reputation.Tier.FRIENDLY.label)
                                .withStyle(Reputation.Tier.FRIENDLY.color))
                        .append(Component.literal(" reputation (now ").withStyle(ChatFormatting.RED))
                        .append(Component.literal(tier.label).withStyle(tier.color))
                        .append(Component.literal(").").withStyle(ChatFormatting.RED)), false);
                return null;
            }
        }
        // The current count is compared with >=, so with a limit of 5 a player who already leads 5
        // is refused.
        int max = Config.MERC_MAX.get();
        if (MercRegistry.count(player.getUUID()) >= max) {
            fail(player, "You already have " + max + " mercenaries. That's all you can lead.");
            return null;
        }
        // If the contract references the Guard Villagers guard but the mod isn't
        // installed, substitute the native guard.
        if (typeId != null && typeId.toString().equals("guardvillagers:guard")
                && !dev.lorvilor.compat.GuardVillagers.INSTALLED) {
            // Substitutes this mod's own guard type, so old contracts still produce a soldier when
            // the other mod is missing.
            typeId = Ids.of("lorvilor", "guard");
        }
        // An explicit type from the contract wins; only a null typeId triggers the weighted
        // faction roll.
        EntityType<?> type = typeId != null
                ? BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElse(null)
                : pickType(level, faction, level.getRandom());
        // Explicit ids are checked here too, so a contract naming an unknown or non-pathfinding
        // type fails with a message instead of spawning something unusable.
        if (type == null || !usable(level, BuiltInRegistries.ENTITY_TYPE.getKey(type))) {
            fail(player, "No soldier of this faction can be hired (check its spawns in factions.json).");
            return null;
        }
        // Done before creating the mob, so a spot with no room costs nothing.
        BlockPos pos = spawnPos(level, type, where);
        if (pos == null) {
            fail(player, "There's no room for your mercenary here.");
            return null;
        }
        // Only PathfinderMob instances are accepted; the goals installed later need a walking mob.
        if (!(type.create(level) instanceof PathfinderMob mob)) {
            fail(player, "This mercenary could not be created.");
            return null;
        }
        if (stored != null) {
            // Works on a copy, so the caller's saved tag is left unchanged.
            CompoundTag tag = stored.copy();
            // When an entity with the stored UUID is already in the level, the UUID is dropped so
            // the new mob keeps its freshly made one and the two don't collide.
            if (tag.hasUUID("UUID") && level.getEntity(tag.getUUID("UUID")) != null) {
                tag.remove("UUID");
            }
            // Loaded before moveTo, so the saved position and rotation are overwritten by the
            // spawn spot below.
            mob.load(tag);
        }
        // Adding 180 to the player's yaw makes the merc face back toward the player; the mob is
        // centred on the block.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot() + 180, 0);
        mob.setYHeadRot(mob.getYRot());
        // Clears any motion restored from the saved tag so the mob doesn't slide off on arrival.
        mob.setDeltaMovement(Vec3.ZERO);
        if (stored == null) {
            // Only fresh mobs get the normal spawn finalization; a restored mob keeps the gear and
            // state from its NBT.
            Compat.finalizeSpawn(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.MOB_SUMMONED);
        }

        // Written after load(), so any mercenary data in the stored tag is replaced by the new
        // owner and the contract's faction.
        MobData.set(mob, MobData.MERCENARY, MercData.create(player.getUUID(), player.getGameProfile().getName(), faction.id()));
        GuardPouch pouch = MobData.get(mob, MobData.MERC_POUCH);

        if (stored == null) {
            // War mage if possible, else a faction gun when allowed, plus the
            // faction's weapons and armour.
            boolean mage = IronSpells.tryEquipWarMage(mob, faction);
            // A gun is given only when the mob is not a war mage, isn't already holding a gun, and
            // WarManager allows this faction and mob to carry one.
            if (!mage && !Guns.isGun(mob.getMainHandItem()) && WarManager.canCarryGun(mob, faction)) {
                Guns.equip(mob, level.registryAccess(), mob.getRandom(), FactionWeapons.gunFilter(faction));
            }
            if (!mage) {
                FactionWeapons.enforceAt(mob, faction, 0.5, mob.getRandom());
            }
            FactionArmor.apply(mob, faction, false, mob.getRandom());
            // Runs after the weapon choice, so the ammo matches the gun that ends up in the main
            // hand.
            topUpAmmo(mob, pouch);
        }
        configure(mob);
        // A restored mob keeps its saved custom name; fresh mobs, or restored ones without a name,
        // get the coloured type name.
        if (stored == null || mob.getCustomName() == null) {
            mob.setCustomName(defaultName(mob, faction));
        }
        mob.setCustomNameVisible(true);
        // On failure the mob is dropped and nothing is registered, so the roster count doesn't
        // grow.
        if (!level.addFreshEntity(mob)) {
            fail(player, "Your mercenary could not join the world here.");
            return null;
        }
        // Registered only after a successful add, so a failed spawn never takes a roster slot.
        register(mob);

        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, mob.getX(), mob.getY() + 1.0, mob.getZ(), 12, 0.4, 0.6, 0.4, 0);
        level.playSound(null, mob.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1, 0.9F);
        // The count is read after register(), so the message already includes the new recruit,
        // e.g. "(3/5)".
        player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.empty().append(mob.getName()))
                .append(Component.literal(" of the ").withStyle(ChatFormatting.GRAY))
                .append(faction.displayName())
                .append(Component.literal(" now serves you (" + MercRegistry.count(player.getUUID()) + "/" + max
                        + "). Right-click him for orders.").withStyle(ChatFormatting.GRAY)));
        return mob;
    }

    /**
     * The true flag shows the text in the action bar, not in chat.
     */
    private static void fail(ServerPlayer player, String text) {
        player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Tries the target block and up to two blocks above it for a collision-free box with no fluid,
     * so a click on a slab or in a low dip still spawns in place.
     */
    private static BlockPos spawnPos(ServerLevel level, EntityType<?> type, Vec3 where) {
        BlockPos base = BlockPos.containing(where);
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos pos = base.above(dy);
            if (level.noCollision(Compat.spawnBox(type, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))
                    && level.getFluidState(pos).isEmpty()) {
                return pos;
            }
        }
        // No room right here: fall back to WarManager's spawn search.
        return WarManager.findSpawnPos(level, type, where, level.getRandom());
    }

    /**
     * Fills the pouch up to the configured starting magazines, counting
     * the ammo the mob already carries.
     */
    private static void topUpAmmo(Mob mob, GuardPouch pouch) {
        // A null ammo id means the main-hand item is not a gun, so nothing is added.
        ResourceLocation ammoId = Guns.ammoId(mob.getMainHandItem());
        if (ammoId == null) {
            return;
        }
        // Example: 30 rounds per magazine and 3 starting magazines give 90 wanted; carrying 40
        // leaves 50 missing.
        int want = Guns.ammoPerMagazine(mob.getMainHandItem()) * Config.MERC_START_MAGAZINES.get();
        int missing = want - AmmoUtil.countAmmo(mob, ammoId);
        if (missing <= 0) {
            return;
        }
        // insert() returns what didn't fit; any leftover means the pouch is full, so the remaining
        // stacks are skipped rather than dropped.
        for (ItemStack stack : AmmoUtil.createAmmoStacks(ammoId, missing)) {
            if (!pouch.insert(stack).isEmpty()) {
                return; // pouch full
            }
        }
    }

    private static void configure(Mob mob) {
        // Persistence keeps the merc from despawning, and with loot pickup off only the code here
        // decides what it carries.
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        // Hand and armour gear always drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HAND || slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                // A chance above 1 makes the drop certain, so a fallen merc always leaves its
                // weapons and armour.
                mob.setDropChance(slot, 2.0F);
            }
        }
        // Immunity stops piglin and hoglin mercs from turning into zombified forms in the
        // Overworld, which would lose their merc data and gear.
        if (mob instanceof AbstractPiglin piglin) {
            piglin.setImmuneToZombification(true);
        } else if (mob instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true);
        }
        // Keep mercs out of raids and patrols.
        if (mob instanceof Raider raider) {
            raider.setCanJoinRaid(false);
        }
        if (mob instanceof PatrollingMonster patrolling) {
            patrolling.setPatrolLeader(false);
        }
        // Golem mercs count as player-built.
        if (mob instanceof IronGolem golem) {
            golem.setPlayerCreated(true);
        }
    }

    /** The entity's own name coloured with the faction colour. */
    public static MutableComponent defaultName(Mob mob, Faction faction) {
        // A translatable name, so each client shows the type in its own language; the faction
        // colour is added only when the faction is known.
        MutableComponent name = Component.translatable(mob.getType().getDescriptionId());
        return faction == null ? name : name.withStyle(style -> style.withColor(faction.color()));
    }

    /**
     * The roster stores the name with any team label stripped, plus type id and faction, so lists
     * show the plain name.
     */
    private static void register(Mob mob) {
        MercData data = data(mob);
        MercRegistry.put(data.owner(), mob.getUUID(), new MercRegistry.Entry(
                baseName(mob.getName()).getString(),
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(),
                data.faction()));
    }

    // ── AI ──

    /**
     * (Re)installs the merc goals; does nothing if they are already
     * present.
     */
    public static void installAi(Mob mob) {
        // Non-pathfinding mobs get nothing, since every merc goal needs a PathfinderMob.
        if (!(mob instanceof PathfinderMob walker)) {
            return;
        }
        // MercLeashGoal serves as the marker that setup already ran; without this check each
        // reload would stack a second set of goals.
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof MercLeashGoal) {
                return;
            }
        }
        // Drop all target goals and the goals that would fight merc control.
        mob.targetSelector.removeAllGoals(goal -> true);
        // Every target goal is dropped, so MercTargetGoal alone decides what the merc attacks.
        mob.goalSelector.removeAllGoals(Mercenaries::stripped);
        // Leash and sleep share the top priority, so staying near the owner or sleeping outranks
        // fighting, resupply and work.
        mob.goalSelector.addGoal(0, new MercLeashGoal(walker));
        mob.goalSelector.addGoal(0, new MercSleepGoal(walker));
        mob.goalSelector.addGoal(1, new MercResupplyGoal(walker));
        mob.goalSelector.addGoal(2, new MercWorkGoal(walker));
        // The only target goal left; it picks targets using validTarget() and relationOf().
        mob.targetSelector.addGoal(1, new MercTargetGoal(walker));
        // Done before the combat goals are added, so ranged goals already see the longer follow
        // range.
        extendRange(mob);
        // Add a gun goal unless one is present.
        boolean hasGunGoal = false;
        // A GunGoal may already be in the selector, and stripped() does not remove one, so this
        // check avoids installing a second.
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            hasGunGoal |= goal.getGoal() instanceof GunGoal;
        }
        if (!hasGunGoal) {
            Goal gunGoal = Guns.attackGoal(walker);
            if (gunGoal != null) {
                mob.goalSelector.addGoal(1, gunGoal);
            }
        }
        boolean hasBowGoal = false;
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            hasBowGoal |= goal.getGoal() instanceof VanillaRangedGoal;
        }
        // Mobs with their own ranged attack keep it; others get the vanilla ranged goal.
        if (!hasBowGoal && !(mob instanceof RangedAttackMob)) {
            // Priority 1 puts the ranged goal level with the gun and resupply goals, above work at
            // 2.
            mob.goalSelector.addGoal(1, new VanillaRangedGoal(walker));
        }
        // IronSpells adds a spell goal at priority 1 when applicable.
        IronSpells.addSpellGoal(walker, 1);
        // Brain-driven mobs get basic movement, melee and look goals, and
        // lose stale anger and walk targets.
        if (FactionTargetGoal.usesBrain(mob)) {
            // Brain-driven mobs have few or no goal-selector goals, so without these they would
            // neither swim nor melee under the merc AI.
            mob.goalSelector.addGoal(0, new FloatGoal(mob));
            mob.goalSelector.addGoal(3, new MeleeAttackGoal(walker, 1.15, true));
            mob.goalSelector.addGoal(8, new LookAtPlayerGoal(mob, Player.class, 8.0F));
            mob.goalSelector.addGoal(9, new RandomLookAroundGoal(mob));
            mob.getBrain().eraseMemory(MemoryModuleType.ANGRY_AT);
            mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        // Runs on every install, so mercs loaded from disk also get persistence, certain drops and
        // the raid and zombification settings.
        configure(mob);
    }

    // ── Follow radius ──

    private static final ResourceLocation RANGE_ID =
            Ids.of("lorvilor", "merc_range");

    /** Raises the follow range to the engage radius plus 8 blocks, and the path node budget with it. */
    private static void extendRange(Mob mob) {
        // Mobs without a follow-range attribute keep their normal navigation.
        AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (follow == null) {
            return;
        }
        // Example: base 16 and an engage radius of 32 give 40 wanted, an added 24, and a node
        // budget multiplier of min(4, 40 / 16) = 2.5.
        double base = follow.getBaseValue();
        double wanted = Config.MERC_ENGAGE_RADIUS.get() + 8;
        if (base >= wanted) {
            return;
        }
        Modifiers.setTransient(follow, RANGE_ID, wanted - base, Modifiers.Op.ADD);
        // The divisor is at least 1 to avoid division by zero, and the multiplier is capped at 4
        // to bound pathfinding cost.
        mob.getNavigation().setMaxVisitedNodesMultiplier((float) Math.min(4, wanted / Math.max(1, base)));
    }

    /**
     * Used as the removal predicate for the goal selector; returning true removes the goal.
     */
    private static boolean stripped(Goal goal) {
        // Faction goals are removed, as is every goal whose class name
        // matches STRIPPED_GOALS.
        if (goal instanceof ResupplyRunGoal || goal instanceof EatFromPouchGoal
                || goal instanceof MarchGoal || goal instanceof BreakBuildGoal
                || goal instanceof EngineerGoal) {
            return true;
        }
        // Plain substring match on the goal name, so any goal whose name contains "Raid", "Panic"
        // and so on is removed.
        String name = GoalNames.of(goal);
        for (String part : STRIPPED_GOALS) {
            if (name.contains(part)) {
                return true;
            }
        }
        return false;
    }

    // ── Data changes ──

    public static void setMode(Mob merc, int mode) {
        // FOLLOW has no home point; every other mode anchors home at the merc's current block and
        // dimension.
        MercData data = data(merc);
        Optional<GlobalPos> home = mode == MercData.FOLLOW
                ? Optional.empty()
                : Optional.of(GlobalPos.of(merc.level().dimension(), merc.blockPosition()));
        MobData.set(merc, MobData.MERCENARY, data.withMode(mode, home));
        // Changing mode wakes the merc, so it can act on the new order at once.
        if (merc.isSleeping()) {
            merc.stopSleeping();
        }
        // Stops the current path so the merc doesn't finish walking toward a target from the old
        // mode.
        merc.getNavigation().stop();
    }

    /**
     * Wraps around: the last task plus one, mod TASKS, returns to task 0.
     */
    public static void cycleTask(Mob merc) {
        MercData data = data(merc);
        MobData.set(merc, MobData.MERCENARY, data.withTask((data.task() + 1) % MercData.TASKS));
    }

    /**
     * A new schedule clears the remembered bed, so it has to be found again under the new
     * schedule.
     */
    public static void cycleSchedule(Mob merc) {
        MercData data = data(merc);
        MobData.set(merc, MobData.MERCENARY, data.withSchedule((data.schedule() + 1) % MercData.SCHEDULES).withBed(Optional.empty()));
    }

    public static void changeAnimalTarget(Mob merc, int delta) {
        MercData data = data(merc);
        // Clamped to 2..64: a current target of 63 plus 4 stores 64, and 2 minus 1 stays at 2.
        int target = net.minecraft.util.Mth.clamp(MercWork.animalTarget(data) + delta, 2, 64);
        MobData.set(merc, MobData.MERCENARY, data.withAnimalTarget(target));
    }

    // ── Containers: shift+right-click registers a barrel/chest for the work ──

    private record Link(java.util.UUID merc, long until) {}

    /**
     * One pending link per player; starting a new link replaces the old one.
     */
    private static final Map<java.util.UUID, Link> LINKING = new HashMap<>();
    /**
     * At 20 ticks a second this is a 600-tick window.
     */
    private static final int LINK_SECONDS = 30;

    public static void startLinking(ServerPlayer player, Mob merc) {
        // The deadline is kept in server ticks and checked against getTickCount() on each block
        // click.
        LINKING.put(player.getUUID(), new Link(merc.getUUID(), player.server.getTickCount() + LINK_SECONDS * 20L));
        // Closes the merc menu so the player can go and click the container.
        player.closeContainer();
        player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Sneak + right-click the barrel or chest for ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.empty().append(merc.getName()))
                .append(Component.literal(" within 30 seconds.").withStyle(ChatFormatting.YELLOW)));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only sneaking clicks are considered, so plain clicks on chests behave normally even
        // while a link is pending.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isShiftKeyDown()) {
            return;
        }
        Link link = LINKING.get(player.getUUID());
        if (link == null) {
            return;
        }
        // An expired link is dropped on the first sneaking click after its deadline, and that
        // click then behaves normally.
        if (player.server.getTickCount() > link.until()) {
            LINKING.remove(player.getUUID());
            return;
        }
        BlockPos pos = event.getPos();
        // A click on a block that isn't a container leaves the pending link in place, so the
        // player can still find the right block.
        if (MercWork.handler(player.serverLevel(), pos) == null) {
            return; // not a container: normal interaction
        }
        // Cancel the interaction for both hands; only the main hand links.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The off-hand event is cancelled as well but does nothing more, so one click links
        // exactly once.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // The link is used up even if the merc turns out to be missing; the player has to start
        // again from the menu.
        LINKING.remove(player.getUUID());
        // The merc is looked up in the player's current level only, so a merc that is unloaded or
        // in another dimension counts as gone.
        if (!(player.serverLevel().getEntity(link.merc()) instanceof Mob merc) || !isOwner(player, merc)) {
            fail(player, "Your mercenary is gone or too far away.");
            return;
        }
        // The dimension is stored with the position, so the same coordinates in another dimension
        // are a different container.
        GlobalPos clicked = GlobalPos.of(player.level().dimension(), pos.immutable());
        // A mutable copy; the change is written back through withContainers, never in place.
        List<GlobalPos> containers = new ArrayList<>(data(merc).containers());
        int max = Config.MERC_MAX_CONTAINERS.get();
        // Linking an already-linked container removes it again.
        if (containers.remove(clicked)) {
            MobData.set(merc, MobData.MERCENARY, data(merc).withContainers(containers));
            player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.empty().append(merc.getName()))
                    .append(Component.literal(" no longer uses this container ("
                            + containers.size() + "/" + max + ").").withStyle(ChatFormatting.YELLOW)));
            return;
        }
        // The cap applies only to adding; removing by clicking a linked container always works.
        if (containers.size() >= max) {
            fail(player, merc.getName().getString() + " already uses " + max
                    + " containers. Link one of them again to remove it.");
            return;
        }
        containers.add(clicked);
        MobData.set(merc, MobData.MERCENARY, data(merc).withContainers(containers));
        // A merc with no home point never gets the "far" warning; otherwise the container must lie
        // within the work radius plus 8 blocks of home.
        Vec3 home = MercWork.home(merc);
        boolean far = home != null
                && !MercWork.inArea(home, Config.MERC_WORK_RADIUS.get() + 8.0, Vec3.atCenterOf(pos));
        player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.empty().append(merc.getName()))
                .append(Component.literal((far ? " will use this container, but it's far from his work point"
                        : " will use this container for his work") + " (" + containers.size() + "/" + max + ").")
                        .withStyle(far ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));
        player.serverLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0);
    }

    // ── Leaving service: return to villager, dismissal ──

    /**
     * Turns the mercenary into a villager of the local biome type, keeping
     * its name. Gear and pouch contents are dropped.
     */
    public static void toVillager(ServerPlayer player, Mob merc) {
        // Only runs on the server; on the client nothing happens.
        if (!(merc.level() instanceof ServerLevel level)) {
            return;
        }
        // The villager is created before any gear is dropped, so if creation fails the merc is
        // left untouched.
        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) {
            return;
        }
        // Drop all gear except animal armour.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = merc.getItemBySlot(slot);
            // Animal armour slots are skipped, so that gear stays on the merc and is removed with
            // it.
            if (!stack.isEmpty() && !Compat.isAnimalArmor(slot)) {
                merc.spawnAtLocation(stack.copy());
                merc.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        dropPouch(merc, null);
        // Removed by hand because discard() raises no death event, so onDeath would never free the
        // roster slot.
        MercRegistry.remove(data(merc).owner(), merc.getUUID());

        villager.moveTo(merc.getX(), merc.getY(), merc.getZ(), merc.getYRot(), merc.getXRot());
        // The villager takes the look of the biome where the merc stood.
        villager.setVillagerData(villager.getVillagerData().setType(VillagerType.byBiome(level.getBiome(merc.blockPosition()))));
        if (merc.hasCustomName() && merc.getCustomName() != null) {
            // The team label is stripped and the name rebuilt as plain text, so the villager loses
            // the faction colour and team suffix.
            villager.setCustomName(Component.literal(baseName(merc.getCustomName()).getString()));
        }
        villager.setPersistenceRequired();
        level.addFreshEntity(villager);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, merc.getX(), merc.getY() + 1.0, merc.getZ(), 20, 0.5, 0.8, 0.5, 0);
        level.playSound(null, merc.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1, 1);
        player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.empty().append(merc.getName()))
                .append(Component.literal(" lays down his arms and settles down as a villager.").withStyle(ChatFormatting.GRAY)));
        // Closes the menu, which still refers to the merc that is about to vanish.
        player.closeContainer();
        merc.discard();
    }

    /**
     * Renames the mercenary: the name is coloured in the faction colour,
     * an empty name restores the default name.
     */
    public static void rename(Mob merc, String name) {
        // Blank names fall back to the default name, long ones are cut to 32 characters.
        String clean = name == null ? "" : name.trim();
        // Example: "  Bob  " is trimmed to "Bob"; a 40-character name keeps its first 32
        // characters.
        if (clean.length() > 32) {
            clean = clean.substring(0, 32);
        }
        Faction faction = faction(merc);
        // With no faction known, the literal name keeps the default style.
        merc.setCustomName(clean.isEmpty() ? defaultName(merc, faction)
                : Component.literal(clean).withStyle(style ->
                        faction == null ? style : style.withColor(faction.color())));
        // The team suffix is re-added first; register() then strips it again, so the roster holds
        // only the plain new name.
        refreshTeamLabel(merc);
        register(merc); // keep the roster name in sync
    }

    /**
     * Dismisses the mercenary: gear and pouch contents are dropped, the
     * roster slot is freed and a poof marks the spot.
     */
    public static void dismiss(ServerPlayer player, Mob merc) {
        // Same gear handling as toVillager, but the merc simply vanishes instead of becoming a
        // villager.
        if (!(merc.level() instanceof ServerLevel level)) {
            return;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = merc.getItemBySlot(slot);
            if (!stack.isEmpty() && !Compat.isAnimalArmor(slot)) {
                merc.spawnAtLocation(stack.copy());
                merc.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        dropPouch(merc, null);
        // Needed because discard() raises no death event, so onDeath won't free the slot.
        MercRegistry.remove(data(merc).owner(), merc.getUUID());
        player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.empty().append(merc.getName()))
                .append(Component.literal(" was dismissed and leaves you his gear.").withStyle(ChatFormatting.GRAY)));
        level.sendParticles(ParticleTypes.POOF, merc.getX(), merc.getY() + 1.0, merc.getZ(), 15, 0.4, 0.6, 0.4, 0.02);
        player.closeContainer();
        merc.discard();
    }

    /** Empties the pouch into drops, or onto the ground when drops is null. */
    private static void dropPouch(Mob merc, List<ItemEntity> drops) {
        // Mobs without a pouch attachment have nothing to drop.
        if (!MobData.has(merc, MobData.MERC_POUCH)) {
            return;
        }
        GuardPouch pouch = MobData.get(merc, MobData.MERC_POUCH);
        for (int i = 0; i < pouch.getContainerSize(); i++) {
            // removeItemNoUpdate empties each slot as it goes, so the same items can't be dropped
            // twice.
            ItemStack stack = pouch.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                // On death the stacks go into the event's list as ItemEntity objects so they join
                // the normal drops; for dismissals they are spawned directly.
                if (drops != null) {
                    drops.add(new ItemEntity(merc.level(), merc.getX(), merc.getY() + 0.5, merc.getZ(), stack));
                } else {
                    merc.spawnAtLocation(stack);
                }
            }
        }
    }

    // ── Game events ──

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Static state outlives a single server in the same JVM, so rosters, pending transports,
        // the type cache, links and the work and crafting state are all cleared on each start.
        MercRegistry.reset();
        PENDING.clear();
        USABLE.clear();
        LINKING.clear();
        MercWork.reset();
        MercCrafting.reset();
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Only the full reload; a join sync (player != null) changes no recipes.
        if (event.getPlayer() == null) {
            MercCrafting.reset();
        }
    }

    /**
     * LOWEST priority and the cancel check mean setup runs only for mobs that really join after
     * every other handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || event.isCanceled() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!isMercenary(mob)) {
            return;
        }
        // Every load reinstalls merc AI, since the goals are built in code rather than kept with
        // the entity.
        installAi(mob);
        refreshTeamLabel(mob);
        MercData data = data(mob);
        // Rebuilds the roster after a restart: each merc re-enters MercRegistry as its chunk
        // loads.
        if (!MercRegistry.contains(data.owner(), mob.getUUID())) {
            register(mob);
        }
    }

    /**
     * Refreshes the team label of mercs every 100 ticks, staggered per
     * entity.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Adding the entity id spreads the work: a merc with id 37 refreshes when tickCount is 63,
        // 163, 263 and so on, so not all mercs check in the same tick.
        Entity entity = event.getEntity();
        if ((entity.tickCount + entity.getId()) % 100 != 0 || entity.level().isClientSide()) {
            return;
        }
        if (entity instanceof Mob mob && isMercenary(mob)) {
            refreshTeamLabel(mob);
        }
    }

    /** Strip a previous, synthetic team label back to the merc's own name. */
    public static Component baseName(Component name) {
        // A null name gives an empty component, so callers can call getString() safely.
        if (name == null) {
            return Component.empty();
        }
        List<Component> parts = name.getSiblings();
        // Matches only the exact shape withTeam() builds: an empty root with two children, the
        // second starting with the separator. Any other name is returned unchanged.
        if (name.getContents().equals(Component.empty().getContents())
                && parts.size() == 2
                && parts.get(1).getString().startsWith(TEAM_SEPARATOR)) {
            return parts.get(0);
        }
        return name;
    }

    /** base + " | [team]", kept separate so renames can re-strip it. */
    private static final String TEAM_SEPARATOR = " | ";

    /**
     * Builds an empty root with two children, the merc's name and a dark-grey separator carrying
     * the team name, which is the shape baseName() and refreshTeamLabel() look for.
     */
    private static Component withTeam(Component base, dev.lorvilor.teams.TeamInfo team) {
        return Component.empty()
                .append(base.copy())
                .append(Component.literal(TEAM_SEPARATOR)
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
                        .append(team.displayName()));
    }

    /** Keeps the merc's team label in its name, or clears it again. */
    public static void refreshTeamLabel(Mob merc) {
        // Mobs without a custom name keep the type name and get no team label.
        if (!merc.hasCustomName() || merc.getCustomName() == null) {
            return; // default label: never synthesize one
        }
        // Only touch the name when it actually changes.
        Component current = merc.getCustomName();
        // Starts from the stripped name, so a stale or old team label is never doubled.
        Component base = baseName(current);
        dev.lorvilor.teams.TeamInfo team = Teams.of(data(merc).owner());
        Component wanted = team == null ? base : withTeam(base, team);
        // Text is compared first; a name that already reads "Bob | Red" needs no rebuild unless
        // the colour check below fails.
        boolean same = wanted.getString().equals(current.getString());
        if (same && team != null) {
            // The label colour must follow the current team too, not just the text.
            List<Component> parts = current.getSiblings();
            // Reads the children of the separator part, which withTeam() fills with the team's
            // display name, to find the label's current colour.
            List<Component> label = parts.size() == 2
                    ? parts.get(1).getSiblings() : List.of();
            net.minecraft.network.chat.TextColor c = label.isEmpty()
                    ? null : label.get(0).getStyle().getColor();
            // A missing colour counts as a mismatch, so the name is rebuilt whenever the colour
            // can't be confirmed.
            same = c != null && c.getValue() == team.color();
        }
        // Set only on change, so unchanged names are not written again on every 100-tick check.
        if (!same) {
            merc.setCustomName(wanted);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!isMercenary(event.getTarget())) {
            return;
        }
        // Cancelled for both hands and for non-owners too, so no other interaction ever runs on a
        // merc.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Mob merc = (Mob) event.getTarget();
        if (!canCommand(player, merc)) {
            // Falls back to "someone else" when the stored owner name is empty.
            MercData data = data(merc);
            player.displayClientMessage(Component.literal("This mercenary serves "
                    + (data.ownerName().isEmpty() ? "someone else" : data.ownerName()) + ".")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Only main-hand clicks by a player who may command the merc reach the menu.
        open(player, merc);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Cancels the position-specific click as well, so clicks on part of the merc also skip
        // vanilla handling.
        if (!isMercenary(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    public static void openRecipes(ServerPlayer player, Mob merc) {
        // Only the merc's entity id is sent, so the client finds the merc by id.
        Menus.open(player, new SimpleMenuProvider(
                        (id, inventory, opener) -> new dev.lorvilor.mercenary.MercRecipesMenu(id, inventory, merc),
                        Component.literal("Recipes")),
                buf -> buf.writeVarInt(merc.getId()));
    }

    /**
     * The buffer is written in a fixed order (entity id, faction name of at most 64 characters,
     * colour, a boolean), and the client must read it back in the same order.
     */
    public static void open(ServerPlayer player, Mob merc) {
        Faction faction = faction(merc);
        // For an unknown faction, the raw stored id is shown in white.
        String factionName = faction == null ? data(merc).faction() : faction.name();
        int color = faction == null ? 0xFFFFFF : faction.color().getValue();
        Menus.open(player, new SimpleMenuProvider(
                        (id, inventory, opener) -> new MercenaryMenu(id, inventory, merc), merc.getName()),
                buf -> {
                    buf.writeVarInt(merc.getId());
                    buf.writeUtf(factionName, 64);
                    buf.writeInt(color);
                    buf.writeBoolean(false);
                });
    }

    /** Victim of the work strike in progress; merc hits on it skip the damage guards. */
    private static LivingEntity workVictim;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }
        // getEntity() is the cause, such as the shooter of an arrow, so arrows and vex hits are
        // judged by whoever fired them.
        Entity attacker = event.getSource().getEntity();
        Mob attackerMerc = mercOf(attacker);
        // Work strikes skip the guards below.
        if (attackerMerc != null && victim == workVictim) {
            // Nothing below runs for a work hit, so even allies or stray targets can be struck on
            // purpose.
            return;
        }
        Mob victimMerc = mercOf(victim);
        // Mercs never hurt their allies.
        if (attackerMerc != null && attackerMerc != victim && relationOf(attackerMerc, victim) == Relation.ALLY) {
            event.setCanceled(true);
            return;
        }
        // Untargeted hits between a merc and a non-enemy are cancelled.
        if (isStrayHit(attacker, victim, attackerMerc, victimMerc)) {
            event.setCanceled(true);
            return;
        }
        // Player hits on a merc end here in any case, so they never reach the war rule below.
        if (victimMerc != null && attacker instanceof Player player) {
            // The owner, or any teammate with team friendly fire disabled,
            // can't hurt his mercs.
            if (player.getUUID().equals(data(victimMerc).owner())
                    || (!Config.TEAMS_FRIENDLY_FIRE.get()
                    && Teams.sameTeam(data(victimMerc).owner(), player.getUUID()))) {
                event.setCanceled(true);
            }
            return;
        }
        // The hit still lands; this only reports it to WarManager on behalf of an online owner.
        if (attackerMerc != null) {
            // A merc hitting a war member counts as an attack by its owner.
            WarMember member = Factions.member(victim);
            ServerPlayer owner = owner(attackerMerc);
            if (member != null && owner != null) {
                WarManager.onPlayerAttack(owner, member);
            }
        }
    }

    /**
     * Hurts the victim with a work strike of the merc; the victim is marked
     * for the strike's duration so the damage guards let it through.
     */
    public static boolean workHit(Mob merc, LivingEntity victim, float amount) {
        // The previous victim is saved and restored, so a nested workHit inside hurt() leaves the
        // outer marker in place.
        LivingEntity before = workVictim;
        workVictim = victim;
        try {
            // hurt() sets off onIncomingDamage, which sees workVictim set and skips every guard
            // for this one hit.
            return victim.hurt(merc.damageSources().mobAttack(merc), amount);
        } finally {
            workVictim = before;
        }
    }

    /** A hit from a mob involving a merc that targets neither side and
     *  is not between enemies. */
    private static boolean isStrayHit(Entity attacker, LivingEntity victim,
                                      Mob attackerMerc, Mob victimMerc) {
        // Only hits from a mob, not on itself, and with a merc on at least one side are judged;
        // everything else is not a stray hit.
        if (!(attacker instanceof Mob shooter) || attacker == victim
                || (attackerMerc == null && victimMerc == null)) {
            return false;
        }
        // A hit on the shooter's own target, or on whatever last hurt it, is intended.
        if (target(shooter) == victim || shooter.getLastHurtByMob() == victim) {
            return false;
        }
        // A victim fighting this very shooter is no stray hit.
        if (victim instanceof Mob victimMob
                && (target(victimMob) == shooter
                        || victimMob.getLastHurtByMob() == shooter)) {
            return false;
        }
        // Judged from the merc's side: a merc shooter is asked about its victim, and otherwise the
        // merc victim is asked about the shooter.
        Relation relation = attackerMerc != null
                ? relationOf(attackerMerc, victim)
                : relationOf(victimMerc, attacker);
        // Only ENEMY hits go through: a skeleton merc's arrow that strikes a neutral villager in
        // its line of fire is cancelled.
        return relation != Relation.ENEMY;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Fires for every living death, but only server-side mercs are handled.
        if (!(event.getEntity() instanceof Mob merc) || merc.level().isClientSide() || !isMercenary(merc)) {
            return;
        }
        MercData data = data(merc);
        // Removed before the message, so the "left" count below already leaves out the dead merc.
        MercRegistry.remove(data.owner(), merc.getUUID());
        ServerPlayer owner = owner(merc);
        // Log who killed the merc.
        Entity killer = event.getSource().getEntity();
        // Logged only when there is a causing entity; environmental deaths are not logged.
        if (killer != null) {
            LorviLor.LOGGER.info(
                    "Mercenary {} ({}) of {} killed by {} ({}, mercenary of {}, war mob {}, target {})",
                    merc.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(merc.getType()),
                    data.owner(),
                    killer.getName().getString(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType()),
                    isMercenary(killer) ? data(killer).owner() : "-",
                    Factions.isWarMob(killer),
                    killer instanceof Mob m && target(m) != null
                            ? target(m).getName().getString() : "-");
        }
        // The owner hears about it only while online; the death message is the vanilla text for
        // the damage source.
        if (owner != null) {
            owner.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                    .append(event.getSource().getLocalizedDeathMessage(merc).copy().withStyle(ChatFormatting.RED))
                    .append(Component.literal(" (" + MercRegistry.count(owner.getUUID()) + "/"
                            + Config.MERC_MAX.get() + " left)").withStyle(ChatFormatting.GRAY)));
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // The pouch contents join the event's drop list, so they fall with the rest of the loot.
        if (event.getEntity() instanceof Mob merc && isMercenary(merc)) {
            List<ItemEntity> drops = new ArrayList<>();
            dropPouch(merc, drops);
            event.getDrops().addAll(drops);
        }
    }

    // ── Cross-dimension mercenaries ──

    /** Remembers following mercs near the player before a dimension change. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // LOWEST priority plus the cancel check mean only dimension changes that really happen are
        // recorded.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            remember(player, player.position());
        }
    }

    /** Long teleports bring following mercs along too. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(EntityTeleportEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only teleports longer than the configured distance record mercs; shorter ones record
        // nothing.
        if (event.getPrev().distanceTo(event.getTarget()) > Config.MERC_TELEPORT_DISTANCE.get()) {
            remember(player, event.getPrev());
        }
    }

    /**
     * Looks up the player's mercs in the level he is leaving, so only loaded mercs can be brought
     * along.
     */
    private static void remember(ServerPlayer player, Vec3 from) {
        Map<java.util.UUID, MercRegistry.Entry> mercs = MercRegistry.of(player.getUUID());
        if (mercs.isEmpty()) {
            return;
        }
        List<java.util.UUID> following = new ArrayList<>();
        for (java.util.UUID uuid : mercs.keySet()) {
            Entity entity = player.serverLevel().getEntity(uuid);
            // Only living mercs in FOLLOW mode within 48 blocks of the departure point qualify;
            // guards and workers stay behind.
            if (entity instanceof Mob mob && mob.isAlive() && data(mob).mode() == MercData.FOLLOW
                    && mob.position().distanceTo(from) <= FOLLOW_ALONG_RANGE) {
                following.add(uuid);
            }
        }
        if (!following.isEmpty()) {
            // The start tick is stored so onServerTick can wait at least one tick and give up
            // after 40.
            PENDING.put(player.getUUID(), new Pending(player.getUUID(), following, player.server.getTickCount()));
        }
    }

    /** Brings the remembered mercs over from the dimension the player left. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Uses the level the player left; if that level can't be found, bringAlong does
            // nothing.
            bringAlong(player, player.server.getLevel(event.getFrom()));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Returns at once when nothing is pending, so the per-tick cost is one map check.
        if (PENDING.isEmpty()) {
            return;
        }
        long now = event.getServer().getTickCount();
        // Wait at least one tick; give up after 40 ticks.
        for (Pending pending : new ArrayList<>(PENDING.values())) {
            if (now - pending.tick() < 1) {
                continue;
            }
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(pending.owner());
            // Entries whose owner logged off, or that are older than 40 ticks, are discarded
            // without moving anyone.
            if (player == null || now - pending.tick() > 40) {
                PENDING.remove(pending.owner());
                continue;
            }
            // For a same-dimension teleport the mercs are looked up in the player's current level,
            // where they still stand at the old spot.
            bringAlong(player, player.serverLevel());
        }
    }

    private static void bringAlong(ServerPlayer player, ServerLevel from) {
        // The entry is removed before any move, so each batch is brought along at most once even
        // when both the dimension event and the tick handler reach it.
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null || from == null) {
            return;
        }
        ServerLevel to = player.serverLevel();
        for (java.util.UUID uuid : pending.mercs()) {
            // Mercs that have died or are not loaded in the source level are skipped.
            if (!(from.getEntity(uuid) instanceof Mob mob) || !mob.isAlive()) {
                continue;
            }
            BlockPos pos = MercLeashGoal.spotNear(to, mob, player.blockPosition());
            // If no free spot is found near the player, the merc lands on the player's exact
            // position.
            Vec3 at = pos != null ? Vec3.atBottomCenterOf(pos) : player.position();
            // Clears the old path so the merc doesn't try to walk back toward where it was heading
            // in the other level.
            mob.getNavigation().stop();
            // The empty set means all coordinates are absolute, and the merc keeps its current
            // facing.
            mob.teleportTo(to, at.x, at.y, at.z, java.util.Set.of(), mob.getYRot(), mob.getXRot());
        }
    }

    // ── Contracts ──

    /**
     * Rolls the configured chance to give the player a mercenary contract
     * of the faction.
     */
    public static void maybeReward(ServerPlayer player, Faction faction, String reason) {
        // Example: with a chance of 0.25, rolls 0.0 to under 0.25 give a contract and the rest do
        // nothing.
        if (!enabled() || faction == null
                || player.getRandom().nextDouble() >= Config.MERC_CONTRACT_CHANCE.get()) {
            return;
        }
        ItemStack contract = MercContract.create(faction, null);
        // With a full inventory the contract is dropped at the player's feet, so it is never lost.
        if (!player.getInventory().add(contract)) {
            player.drop(contract, false);
        }
        player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(reason + " You received a ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("mercenary contract").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal(" from the ").withStyle(ChatFormatting.YELLOW))
                .append(faction.displayName())
                .append(Component.literal("!").withStyle(ChatFormatting.YELLOW)));
        player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    /**
     * Picks the faction of a siege contract: one offering mercenaries,
     * hostile to the attackers and, with reputation enabled, at least
     * friendly with the player.
     */
    public static Faction siegeContractFaction(ServerPlayer player, Faction attackers, RandomSource random) {
        List<Faction> candidates = new ArrayList<>();
        for (Faction faction : FactionRegistry.all()) {
            // Three filters must all pass, and the reputation filter applies only when reputation
            // is enabled.
            if (FactionEvents.available(faction, "mercenary")
                    && faction.isHostileTo(attackers)
                    && (!Reputation.enabled()
                    || Reputation.tier(player, faction).ordinal() >= Reputation.Tier.FRIENDLY.ordinal())) {
                candidates.add(faction);
            }
        }
        return FactionPick.pick(candidates, random);
    }

    // ── Target rules ──

    /** Shared target rules of the mercenary AI: no creative or spectator
     *  players, no passive, pack, shielded or engineer mobs, no allies.
     *  Proactive targeting only picks enemies. */
    static boolean validTarget(Mob merc, LivingEntity target, boolean proactive) {
        // Dead, removed and self targets fail first, before any relation lookup.
        if (target == null || target == merc || !target.isAlive() || target.isRemoved()) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // Caravan passives, pack animals, shielded mobs and siege engineers are never targets for
        // mercs, whatever their relation.
        if (CaravanManager.isPassive(target) || CaravanManager.isPack(target)
                || CaravanManager.isShielded(target) || dev.lorvilor.factions.SiegeManager.isEngineer(target)) {
            return false;
        }
        Relation relation = relationOf(merc, target);
        // Reactive targeting accepts NEUTRAL entities, such as a neutral mob that attacked first;
        // proactive targeting accepts only ENEMY.
        if (relation == Relation.ALLY || (proactive && relation != Relation.ENEMY)) {
            return false;
        }
        // The vanilla canAttack() check comes last, so mob-specific rules can still refuse a
        // target.
        return merc.canAttack(target);
    }

    /** Distance helper for the merc AI. */
    static double distance(Vec3 a, Vec3 b) {
        // Straight-line distance, e.g. points (0,0,0) and (3,4,0) are 5 apart.
        return Math.sqrt(Mth.square(a.x - b.x) + Mth.square(a.y - b.y) + Mth.square(a.z - b.z));
    }
}
