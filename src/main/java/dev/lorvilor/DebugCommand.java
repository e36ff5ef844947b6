/*
 * Registers the permission-gated /armedmobs command tree and holds every handler it calls.
 * Brigadier routes each subcommand to one static method: debug reports on the nearest guard, the
 * extra handlers read and rewrite the four entity lists through the ExtraList enum, and
 * refreshGuards reequips or replaces Armed Guards around the caller. ExtraList hides which config
 * option and save call belongs to each list, so the command code treats all four alike. The small
 * header, line and info helpers produce the coloured chat output, and findGoal reads a mob's goal
 * selector through the MobAccessor mixin.
 */
package dev.lorvilor;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.lorvilor.ai.CombatProfile;
import dev.lorvilor.ai.GunGoal;
import dev.lorvilor.ai.ResupplyRunGoal;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.guard.ArmedGuardConfig;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.mixin.MobAccessor;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /armedmobs} command tree.
 *
 * <ul>
 *   <li>{@code debug} -- shows the state of the nearest guard within 32
 *       blocks: AI attached, ammo counts, bell found, config toggles.</li>
 *   <li>{@code extra list} -- shows {@code [extra_mobs]} from all four
 *       entity-list configs with an [AI]/[EQUIP ONLY] tag.</li>
 *   <li>{@code extra add|remove <list> <entity>} -- edits a list in-game and
 *       writes the config to disk right away (tab-completes known mobs for
 *       {@code add}, currently active entries for {@code remove}).</li>
 *   <li>{@code guards reequip} -- gives every Armed Guard within a radius a
 *       fresh gun roll. Mercenaries and faction members are skipped.</li>
 *   <li>{@code guards respawn} -- replaces every Armed Guard within a radius
 *       with a freshly created one at the same spot, keeping its home.
 *       Mercenaries and faction members are skipped.</li>
 * </ul>
 * Permission level 2 on all of them.
 */
public final class DebugCommand {
    /**
     * Half-width of the cube around the player's bounding box that debug searches. Distance is not
     * checked against a sphere, so a guard in a corner of the cube can be about 55 blocks away
     * rather than 32.
     */
    private static final double SEARCH_RADIUS = 32.0;

    /** Default radius for {@code guards reequip/respawn}. */
    private static final int DEFAULT_RADIUS = 64;

    /** Tab completion for {@code extra add <list> <mob>}: every known mob. */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_MOBS =
        (context, builder) -> SharedSuggestionProvider.suggestResource(EntityListHandler.knownMobs(), builder);

    /**
     * Only static members are used, so no instance is ever made.
     */
    private DebugCommand() {}

    /**
     * The four {@code [extra_mobs]} entity lists, mapped to their config
     * options.
     */
    private enum ExtraList {
        /**
         * The first argument doubles as the literal in the command path, for example /armedmobs
         * extra add standard <mob>, and as the label in every message about that list.
         */
        STANDARD("standard", "common.toml", "vanilla weapons"),
        GUNS("guns", "guns.toml", "guns"),
        MAGIC("magic", "magic.toml", "mages"),
        MEDIEVAL("medieval", "medieval.toml", "medieval weapons");

        final String name;
        final String file;
        final String what;

        ExtraList(String name, String file, String what) {
            this.name = name;
            this.file = file;
            this.what = what;
        }

        /**
         * Gates every handler and suggestion for this list: when false, the list is neither shown,
         * suggested, edited nor read. STANDARD is always usable.
         */
        boolean available() {
            return switch (this) {
                case STANDARD -> true;
                case GUNS -> Guns.available();
                case MAGIC -> IronSpells.active();
                case MEDIEVAL -> Medieval.active();
            };
        }

        /**
         * Only asked after available() returned false, so the default branch is in practice
         * reached only by MAGIC, since STANDARD never reports unavailable.
         */
        String missing() {
            return switch (this) {
                case GUNS -> "needs a gun mod (TaCZ)";
                case MEDIEVAL -> "needs a medieval mod (Epic Knights, Fantasy Armor ...)";
                default -> "needs Iron's Spells";
            };
        }

        /**
         * Returns the live config value. Callers that edit it first copy it into an ArrayList and
         * pass the whole new list to set.
         */
        List<? extends String> get() {
            return switch (this) {
                case STANDARD -> Config.VANILLA_EXTRA_ENTITIES.get();
                case GUNS -> Config.EXTRA_ENTITIES.get();
                case MAGIC -> Config.IRON.extraEntities.get();
                case MEDIEVAL -> Config.MEDIEVAL.extraEntities.get();
            };
        }

        /**
         * Writes a new set of entries and saves the config file.
         */
        void set(List<String> entries) {
            // Each branch stores the value before saving so the file reflects the new list. GUNS
            // does both in its single setAndSave call.
            switch (this) {
                case STANDARD -> {
                    Config.VANILLA_EXTRA_ENTITIES.set(entries);
                    Config.VANILLA_EXTRA_ENTITIES.save();
                }
                case GUNS -> Config.EXTRA_ENTITIES.setAndSave(entries);
                case MAGIC -> {
                    Config.IRON.extraEntities.set(entries);
                    Config.IRON.extraEntities.save();
                }
                case MEDIEVAL -> {
                    Config.MEDIEVAL.extraEntities.set(entries);
                    Config.MEDIEVAL.extraEntities.save();
                }
            }
        }

        /**
         * Tab completion for {@code remove}: only the entries currently active
         * in this configuration.
         */
        SuggestionProvider<CommandSourceStack> suggestActive() {
            // Suggests nothing while the list is unavailable. Entries that do not parse as a
            // resource location are dropped from suggestions rather than failing the completion.
            return (context, builder) -> SharedSuggestionProvider.suggestResource(
                available() ? get().stream().map(ResourceLocation::tryParse).filter(Objects::nonNull) : Stream.empty(),
                builder);
        }
    }

    /**
     * Listener for the command registration event.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand below it needs level
        // 2. Each guards subcommand has two forms: without an argument it uses DEFAULT_RADIUS,
        // with one it takes an integer limited to 1..512.
        event.getDispatcher().register(
            Commands.literal("armedmobs")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("debug")
                    .executes(DebugCommand::debug))
                .then(Commands.literal("extra")
                    .then(Commands.literal("list").executes(DebugCommand::extraList))
                    .then(extraBranch("add", true))
                    .then(extraBranch("remove", false)))
                .then(Commands.literal("guards")
                    .then(Commands.literal("reequip")
                        .executes(c -> refreshGuards(c, false, DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                            .executes(c -> refreshGuards(c, false,
                                IntegerArgumentType.getInteger(c, "radius")))))
                    .then(Commands.literal("respawn")
                        .executes(c -> refreshGuards(c, true, DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                            .executes(c -> refreshGuards(c, true,
                                IntegerArgumentType.getInteger(c, "radius")))))));
    }

    /** {@code add}/{@code remove} with one branch per list. */
    private static LiteralArgumentBuilder<CommandSourceStack> extraBranch(String verb, boolean add) {
        // Builds verb, then one literal per ExtraList, then a resource location argument named
        // mob. The example path is /armedmobs extra remove magic <mob>.
        LiteralArgumentBuilder<CommandSourceStack> branch = Commands.literal(verb);
        for (ExtraList list : ExtraList.values()) {
            // The lambdas capture both list and add, so one loop body serves both verbs. add picks
            // the suggestion source (all known mobs versus this list's active entries) and also
            // the handler.
            branch.then(Commands.literal(list.name)
                .then(Commands.argument("mob", ResourceLocationArgument.id())
                    .suggests(add ? SUGGEST_MOBS : list.suggestActive())
                    .executes(c -> add ? extraAdd(c, list) : extraRemove(c, list))));
        }
        return branch;
    }

    /**
     * {@code /armedmobs guards reequip|respawn [radius]}. Only touches Armed
     * Guards; guards of Guard Villagers are left alone.
     */
    private static int refreshGuards(CommandContext<CommandSourceStack> context, boolean respawn, int radius) {
        // Both the search centre and the level come from the command source, so this also works
        // from a command block or console at its position.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Vec3 center = source.getPosition();
        // The box is a cube of half-width radius, and the predicate then cuts it to a sphere. With
        // radius 64, a guard offset by 60 on each axis is inside the box but sqrt(10800) ≈ 104
        // blocks away, so it is excluded. The square is computed in double.
        List<ArmedGuard> guards = level.getEntitiesOfClass(ArmedGuard.class,
            new AABB(center, center).inflate(radius),
            g -> g.distanceToSqr(center) <= (double) radius * radius);
        int done = 0;
        int skippedOwned = 0;
        int failed = 0;
        for (ArmedGuard guard : guards) {
            // Mercenaries and faction members are left alone.
            if (Mercenaries.isMercenary(guard) || Factions.member(guard) != null) {
                skippedOwned++;
                continue;
            }
            // The boolean picks the operation per guard, and its result feeds only the done and
            // failed counters.
            boolean ok = respawn ? respawnGuard(level, guard) : reequipGuard(level, guard);
            if (ok) {
                done++;
            } else {
                failed++;
            }
        }
        // An effectively final copy is needed because the supplier below captures it.
        int doneFinal = done;
        String verb = respawn ? "Respawned" : "Re-equipped";
        // Passing true broadcasts the summary to other operators, unlike the detail lines sent
        // through info.
        source.sendSuccess(() -> Component.literal(verb + " " + doneFinal + " guard(s) within " + radius + " blocks.")
            .withStyle(ChatFormatting.GREEN), true);
        if (skippedOwned > 0) {
            info(source, "Skipped " + skippedOwned + " mercenaries and event mobs.");
        }
        if (failed > 0) {
            info(source, failed + " guard(s) could not be "
                + (respawn ? "respawned." : "equipped (no gun mod, or no gun passes the filters?)."));
        }
        if (respawn) {
            info(source, "New guards roll gun_chance (guns.toml [armed_guard]) like naturally spawned ones.");
        }
        if (GuardVillagers.INSTALLED) {
            info(source, "Guards of Guard Villagers are not touched: this mod no longer equips them (since 1.2.0).");
        }
        // Brigadier's result is the number of guards handled, so a run that changes nothing
        // returns 0.
        return done;
    }

    /**
     * Empties the pouch and the offhand, then rolls a new gun for the same
     * entity.
     */
    private static boolean reequipGuard(ServerLevel level, ArmedGuard guard) {
        // The pouch and offhand are emptied first so that items from the previous loadout do not
        // stay next to the new gun. Guns.equip's result is the success value counted by
        // refreshGuards.
        guard.pouch().clearContent();
        guard.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        return Guns.equip(guard, level.registryAccess(), guard.getRandom());
    }

    /**
     * Replaces the guard with a freshly created one at the same position and
     * rotation, keeping its home.
     */
    private static boolean respawnGuard(ServerLevel level, ArmedGuard old) {
        // create is given the block position, so moveTo afterwards restores the exact coordinates
        // and the yaw and pitch. A null result counts as a failure and leaves the old guard
        // untouched.
        ArmedGuard fresh = ArmedGuard.create(level, old.blockPosition(), MobSpawnType.COMMAND);
        if (fresh == null) {
            return false;
        }
        fresh.moveTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
        // The home is copied only when the old guard has one, so a guard without a home keeps
        // whatever create gave the new one.
        if (old.home() != null) {
            fresh.setHome(old.home());
        }
        // The new guard is added before the old one is discarded. If the level refuses the entity,
        // the old guard survives and the call reports failure instead of leaving nothing behind.
        if (!level.addFreshEntity(fresh)) {
            return false;
        }
        old.discard();
        return true;
    }

    /**
     * Prints every list, available or not, and always returns 1.
     */
    private static int extraList(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        for (ExtraList list : ExtraList.values()) {
            header(source, "[extra_mobs] " + list.name + " (" + list.file + ", " + list.what + ")");
            // An unavailable list shows only its header and the reason, without reading its config
            // value.
            if (!list.available()) {
                info(source, "  (" + list.missing() + ")");
                continue;
            }
            if (list.get().isEmpty()) {
                info(source, "  (empty)");
            }
            for (String entry : list.get()) {
                // An entry that fails to parse, or whose support lookup returns null, gets the [?]
                // tag instead of [AI] or [EQUIP ONLY].
                ResourceLocation id = ResourceLocation.tryParse(entry);
                EntityListHandler.Support support = id == null ? null : EntityListHandler.support(id);
                String marker = support == EntityListHandler.Support.AI ? "[AI]"
                    : support == EntityListHandler.Support.EQUIP_ONLY ? "[EQUIP ONLY]" : "[?]";
                info(source, "  " + marker + " " + entry);
            }
        }
        info(source, "A mob in several lists is rolled once and gets at most one of them.");
        info(source, "Full list of all mobs: config/lorvilor/entities.txt");
        return 1;
    }

    /**
     * Adds a mob to a chosen list and saves that config. Only mobs spawning
     * from now on are affected.
     */
    private static int extraAdd(CommandContext<CommandSourceStack> context, ExtraList list) {
        // The checks run in order: list availability, registry membership, the guard-entity
        // rejection, the mob check, then duplicates. The first one that fails ends the command
        // with 0.
        CommandSourceStack source = context.getSource();
        ResourceLocation id = ResourceLocationArgument.getId(context, "mob");
        if (!list.available()) {
            source.sendFailure(Component.literal("[extra_mobs] " + list.name + " " + list.missing() + "."));
            return 0;
        }
        // Only entity types in the registry can be added. An unparseable argument is already
        // rejected by the argument type.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown entity: " + id));
            return 0;
        }
        // Guard Villagers guards keep their own loadout, so an entry for them
        // would never do anything.
        if (id.toString().equals("guardvillagers:guard")) {
            source.sendFailure(Component.literal(
                "Guards of Guard Villagers keep their own gear, this mod no longer equips them (since 1.2.0)."));
            return 0;
        }
        // A null support means the type cannot hold items, as the failure message says. Any
        // non-null value is accepted, and EQUIP_ONLY only adds a warning.
        EntityListHandler.Support support = EntityListHandler.support(id);
        if (support == null) {
            source.sendFailure(Component.literal(id + " is not a mob and can't hold anything."));
            return 0;
        }
        ArrayList<String> entries = new ArrayList<>(list.get());
        // A duplicate is reported as information and returns 1 without touching the config or the
        // file.
        if (entries.contains(id.toString())) {
            info(source, id + " is already in [extra_mobs] " + list.name + ".");
            return 1;
        }
        entries.add(id.toString());
        // The config is saved before entities.txt is regenerated, so the file is written from the
        // updated list.
        list.set(entries);
        // Rewrite entities.txt right away.
        EntityListHandler.writeFile();

        source.sendSuccess(() -> Component.literal("Added " + id + " to [extra_mobs] " + list.name + " ("
            + list.file + ").").withStyle(ChatFormatting.GREEN), true);
        // This second success message is not broadcast, while the confirmation above it is.
        if (support == EntityListHandler.Support.EQUIP_ONLY) {
            source.sendSuccess(() -> Component.literal("Warning: this mob can't use the AI (it flies, swims or doesn't"
                + " pathfind). It will only hold the item.").withStyle(ChatFormatting.YELLOW), false);
        }
        info(source, "Applies to newly spawned mobs.");
        return 1;
    }

    /**
     * Removes a mob from the chosen list. Living entities keep whatever they
     * spawned with.
     */
    private static int extraRemove(CommandContext<CommandSourceStack> context, ExtraList list) {
        // Unlike extraAdd, there is no registry check here, so entries for entity types that are
        // no longer registered can still be removed.
        CommandSourceStack source = context.getSource();
        ResourceLocation id = ResourceLocationArgument.getId(context, "mob");
        if (!list.available()) {
            source.sendFailure(Component.literal("[extra_mobs] " + list.name + " " + list.missing() + "."));
            return 0;
        }
        ArrayList<String> entries = new ArrayList<>(list.get());
        // ArrayList.remove(Object) drops only the first matching string and returns false when
        // none matches. An entry not in the list therefore gives a failure and 0.
        if (!entries.remove(id.toString())) {
            source.sendFailure(Component.literal(id + " is not in [extra_mobs] " + list.name + "."));
            return 0;
        }
        list.set(entries);
        // Same as on the way in: write entities.txt right away.
        EntityListHandler.writeFile();
        source.sendSuccess(() -> Component.literal("Removed " + id + " from [extra_mobs] " + list.name + ".")
            .withStyle(ChatFormatting.GREEN), true);
        info(source, "Mobs that already got something keep it.");
        return 1;
    }

    private static int debug(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        // getPlayerOrException throws when the source is not a player, which turns console or
        // command block use into a plain failure message.
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("Must be run by a player."));
            return 0;
        }
        ServerLevel level = player.serverLevel();
        // Prefer an Armed Guard, fall back to guards of Guard Villagers.
        List<Mob> guards = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(SEARCH_RADIUS),
            m -> m instanceof ArmedGuard);
        // The fallback search runs only when no ArmedGuard is in the cube, so an Armed Guard
        // farther away wins over a closer guard matched by GuardVillagers.isGuard.
        if (guards.isEmpty()) {
            guards = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(SEARCH_RADIUS),
                GuardVillagers::isGuard);
        }
        // The nearest guard is chosen by squared distance, which keeps the same order as true
        // distance without a square root.
        Optional<Mob> nearest = guards.stream()
            .min(Comparator.comparingDouble(g -> g.distanceToSqr(player)));
        if (nearest.isEmpty()) {
            source.sendFailure(Component.literal("No guard within " + (int) SEARCH_RADIUS + " blocks."));
            return 0;
        }
        Mob guard = nearest.get();
        BlockPos pos = guard.blockPosition();

        // For a non-ArmedGuard only the location, distance and faction are printed, and the
        // command still returns 1.
        if (!(guard instanceof ArmedGuard)) {
            header(source, "Guard (Guard Villagers) at " + pos.toShortString()
                + " (" + (int) guard.distanceTo(player) + " blocks away)");
            info(source, "This mod only recognizes these guards (village attacks, white flag, lowering your weapon,"
                + " village guard");
            info(source, "count). They fight with the AI and gear of Guard Villagers, not with the gun AI of this mod.");
            info(source, "  faction: " + (Factions.factionOf(guard) != null ? Factions.factionOf(guard).id() : "none"));
            return 1;
        }

        // All config values are read once up front and reused by the checks and labels below.
        ArmedGuardConfig armed = Config.ARMED_GUARD;
        int walkBelow = armed.walkBelowMagazines.get();
        int bellRadius = Config.RESUPPLY_BELL_RADIUS.get();
        List<? extends String> structures = Config.RESUPPLY_STRUCTURES.get();
        boolean anywhere = Config.RESUPPLY_ANYWHERE.get();
        int searchRadius = armed.bellSearchRadius.get();
        boolean resupplyEnabled = Config.RESUPPLY_ARMED_GUARDS.get();
        boolean walkToBell = armed.walkToBell.get();

        header(source, "Armed Guard at " + pos.toShortString()
            + " (" + (int) guard.distanceTo(player) + " blocks away)");

        // Which of this mod's AI goals are attached.
        boolean hasAttackGoal = hasGoal(guard, GunGoal.class);
        // A missing ResupplyRunGoal gives an empty Optional, and its debugState line is printed
        // only when the goal exists.
        Optional<ResupplyRunGoal> runGoal = findGoal(guard, ResupplyRunGoal.class);
        line(source, "Gun AI attached", hasAttackGoal);
        line(source, "Walk-to-bell goal attached", runGoal.isPresent());
        runGoal.ifPresent(goal -> info(source, "  " + goal.debugState()));

        // Weapon and ammo of the currently held weapon.
        ItemStack gun = guard.getMainHandItem();
        boolean holdsGun = Guns.isGun(gun);
        line(source, Guns.available() ? "Holds a gun" : "Holds a gun (no gun mod installed)", holdsGun);
        ResourceLocation ammoId = Guns.ammoId(gun);
        // Ammo details need both a recognized gun and an ammo id. Without either, this block and
        // the range profile are skipped entirely.
        if (holdsGun && ammoId != null) {
            int inMagazine = AmmoUtil.loadedAmmoUnits(gun);
            int carried = AmmoUtil.countAmmo(guard, ammoId);
            int magazine = Guns.ammoPerMagazine(gun);
            // The threshold is measured in magazines. With a 30-round magazine and walkBelow 2,
            // lowAt is 60, so 25 loaded plus 30 carried (55) reports Low on ammo YES.
            int lowAt = magazine * walkBelow;
            info(source, "  gun " + Guns.gunId(gun) + ", ammo " + ammoId);
            info(source, "  " + Guns.debugDetails(gun)
                + (AmmoUtil.isInventoryFed(gun) ? ", fires from inventory (no magazine)" : "")
                + (AmmoUtil.isFuelFed(gun) ? ", uses fuel (1 item refills the magazine, counted in items)" : ""));
            info(source, "  rounds: " + inMagazine + " in gun + " + carried + " carried = " + (inMagazine + carried)
                + " (magazine " + magazine + ", walks below " + lowAt + ")");
            line(source, "Low on ammo", inMagazine + carried < lowAt);
            // Range profile of the current gun.
            CombatProfile profile = CombatProfile.forGun(gun);
            info(source, "  profile " + profile.name() + ": range " + (int) profile.maxRange()
                + ", keeps " + (int) profile.preferredDistance() + ", retreats below " + (int) profile.retreatDistance());
        }
        // Spell details, if the guard has any.
        String spells = IronSpells.debugLine(guard);
        if (spells != null) {
            info(source, "  " + spells);
        }
        // Reads a boolean flag from the entity's persistent data, which is false when the key is
        // absent.
        line(source, "Equipped by this mod", guard.getPersistentData().getBoolean("lorvilor:equipped"));

        line(source, "Eligible for resupply", ResupplyHandler.isEligible(guard));

        line(source, "Has no target", guard.getTarget() == null);
        if (guard.getTarget() != null) {
            info(source, "  target: " + guard.getTarget().getName().getString() + " ("
                + BuiltInRegistries.ENTITY_TYPE.getKey(guard.getTarget().getType()) + ", "
                + (int) guard.distanceTo(guard.getTarget()) + " blocks away)");
        }
        info(source, "  faction: " + (Factions.factionOf(guard) != null ? Factions.factionOf(guard).id() : "none"));

        // Periodic resupply applies anywhere, near a bell or inside a
        // configured structure.
        boolean nearBell = bellRadius > 0 && ResupplyHandler.isNearBell(level, pos, bellRadius);
        boolean inStructure = ResupplyHandler.isInConfiguredStructure(level, pos, structures);
        // Periodic resupply is reported true if any one of the three conditions holds. The
        // anywhere toggle alone is enough.
        info(source, "  periodic resupply here: "
            + (anywhere || nearBell || inStructure)
            + " (within " + bellRadius + " blocks of a bell: " + nearBell
            + ", inside configured structure: " + inStructure + ")");

        // Bell search for walking to the bell (MEETING poi).
        Optional<BlockPos> bell = level.getPoiManager().findClosest(
            holder -> holder.is(PoiTypes.MEETING), pos, searchRadius, PoiManager.Occupancy.ANY);
        line(source, "Bell within " + searchRadius + " blocks", bell.isPresent());
        // The distance is truncated to whole blocks. A bell offset by (3, 0, 4) shows as 5 blocks.
        bell.ifPresent(b -> info(source, "  nearest bell at " + b.toShortString()
            + " (" + (int) Math.sqrt(b.distSqr(pos)) + " blocks)"));

        // Config toggles
        line(source, "guns.toml [resupply] armed_guards", resupplyEnabled);
        line(source, "guns.toml [armed_guard.resupply] walk_to_bell", walkToBell);
        info(source, "  guns.toml [resupply] anywhere: " + anywhere);

        // Always 1 once a guard has been found, whatever the individual checks said.
        return 1;
    }

    private static void header(CommandSourceStack source, String text) {
        // Gold heading, sent only to the caller. The false flag keeps it from being broadcast to
        // operators.
        source.sendSuccess(() -> Component.literal("=== " + text + " ===").withStyle(ChatFormatting.GOLD), false);
    }

    private static void line(CommandSourceStack source, String label, boolean ok) {
        // YES is shown in green and NO in red after a grey label, so the good case is always the
        // one that reads true.
        Component status = Component.literal(ok ? "YES" : "NO")
            .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED);
        source.sendSuccess(() -> Component.literal(label + ": ").withStyle(ChatFormatting.GRAY).append(status), false);
    }

    private static void info(CommandSourceStack source, String text) {
        // Dark grey detail line, sent only to the caller.
        source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.DARK_GRAY), false);
    }

    private static boolean hasGoal(Mob guard, Class<?> type) {
        return findGoal(guard, type).isPresent();
    }

    /**
     * {@code goalSelector} is not public; it is read through the
     * {@link MobAccessor} mixin.
     */
    private static <T> Optional<T> findGoal(Mob guard, Class<T> type) {
        // The cast through MobAccessor works only because the mixin is applied to Mob. The loop
        // returns the first goal of the requested type in the selector's iteration order, or empty
        // when none matches.
        for (WrappedGoal wrapped : ((MobAccessor) guard).lorvilor$getGoalSelector().getAvailableGoals()) {
            if (type.isInstance(wrapped.getGoal())) {
                return Optional.of(type.cast(wrapped.getGoal()));
            }
        }
        return Optional.empty();
    }
}
