/*
 * Adds operator commands under "/armedmobs merc" to inspect and manage player mercenaries. Each
 * command needs permission level 2. list reports and clear wipes one player's entries in
 * MercRegistry. debug examines the mercenary nearest the caller, and give hands out contracts for
 * a faction. Each handler returns a number as the command result: list, clear and give return how
 * many entries or contracts they handled, while debug returns 1 or 0.
 */
package dev.lorvilor.mercenary;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.lorvilor.Config;
import dev.lorvilor.factions.FactionRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;

/** Admin tooling under {@code /armedmobs merc} (operator level 2). */
public final class MercCommand {

    private MercCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        // give has three ways to run: with the faction alone, which means no mob type and one
        // contract; with a mob, which gives one contract; and with a mob and a count from 1 to 64.
        event.getDispatcher().register(Commands.literal("armedmobs")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("merc")
                        .then(Commands.literal("list")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(MercCommand::list)))
                        .then(Commands.literal("debug")
                                .executes(MercCommand::debug))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(MercCommand::clear)))
                        .then(Commands.literal("give")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .suggests((context, builder) ->
                                                        SharedSuggestionProvider.suggest(
                                                                dev.lorvilor.factions.FactionRegistry.ids(), builder))
                                                .executes(context -> give(context, null, 1))
                                                .then(Commands.argument("mob", ResourceLocationArgument.id())
                                                        // Suggests the mob types the faction spawns.
                                                        .suggests((context, builder) -> {
                                                            // Reads the faction typed so far. An unknown faction
                                                            // gives an empty suggestion list instead of an
                                                            // error.
                                                            dev.lorvilor.factions.Faction faction =
                                                                    dev.lorvilor.factions.FactionRegistry.get(
                                                                            StringArgumentType.getString(context, "faction"));
                                                            return faction == null ? builder.buildFuture()
                                                                    : SharedSuggestionProvider.suggestResource(
                                                                            faction.spawns().stream()
                                                                                    .map(dev.lorvilor.factions.Faction.SpawnEntry::entity),
                                                                            builder);
                                                        })
                                                        .executes(context -> give(context,
                                                                net.minecraft.commands.arguments.ResourceLocationArgument.getId(context, "mob"), 1))
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                                                .executes(context -> give(context,
                                                                        net.minecraft.commands.arguments.ResourceLocationArgument.getId(context, "mob"),
                                                                        IntegerArgumentType.getInteger(context, "count"))))))))));
    }

    /**
     * Sends a header with the entry count against the configured maximum, then one line per entry.
     * For example, two entries with a maximum of 5 reads "2/5".
     */
    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        java.util.Map<java.util.UUID, MercRegistry.Entry> entries = MercRegistry.of(player.getUUID());
        context.getSource().sendSuccess(() -> Component.literal(
                "Mercenaries of " + player.getGameProfile().getName() + ": "
                        + entries.size() + "/" + Config.MERC_MAX.get())
                .withStyle(ChatFormatting.GOLD), false);
        for (var entry : entries.entrySet()) {
            // If the faction can't be found, the line shows the raw faction id instead of its
            // display name.
            var faction = FactionRegistry.get(entry.getValue().faction());
            net.minecraft.network.chat.MutableComponent line = Component
                    .literal("  " + entry.getValue().name() + " ")
                    .withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("(" + entry.getValue().type() + ", ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(faction != null ? faction.displayName() : Component.literal(entry.getValue().faction()))
                    .append(Component.literal(")")
                            .withStyle(ChatFormatting.GRAY));
            // sendSuccess with false shows the line only to the caller and does not broadcast it
            // to other operators.
            context.getSource().sendSuccess(() -> line, false);
        }
        return entries.size();
    }

    /** Diagnostics for the closest mercenary within 16 blocks of the caller. */
    private static int debug(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws when the source is not a player, such as the server console, because the search
        // is centred on the caller.
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Inflating the bounding box by 16 gives a box, not a sphere. So a mercenary near a corner
        // can be about 27 blocks away. The nearest is picked by squared distance.
        Mob merc = player.serverLevel().getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(16), Mercenaries::isMercenary)
                .stream().min(java.util.Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (merc == null) {
            context.getSource().sendFailure(Component.literal("No mercenary within 16 blocks."));
            return 0;
        }
        MercData data = Mercenaries.data(merc);
        // Only running goals are listed, each as its name followed by its priority, such as
        // "Name(3) ", with a trailing space that trim removes later.
        StringBuilder goals = new StringBuilder();
        merc.goalSelector.getAvailableGoals().stream()
                .filter(net.minecraft.world.entity.ai.goal.WrappedGoal::isRunning)
                .forEach(goal -> goals.append(dev.lorvilor.ai.GoalNames.of(goal.getGoal()))
                        .append("(").append(goal.getPriority()).append(") "));
        LivingEntity target = Mercenaries.target(merc);
        // The report has four lines: identity, mode, home, bed and target, and running goals. Any
        // unset value shows "-". The target distance is rounded to whole metres. Only the first
        // MercWorkGoal found adds a "work:" line.
        String report = merc.getName().getString() + " ["
                + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(merc.getType()) + "]\n"
                + " mode " + data.mode() + ", task " + MercData.taskName(data.task())
                + ", schedule " + MercData.scheduleName(data.schedule()) + ", on duty " + MercWork.onDuty(merc)
                + ", sleeping " + merc.isSleeping() + "\n"
                + " home " + data.home().map(pos -> pos.pos().toShortString()).orElse("-")
                + ", barrels " + (data.containers().isEmpty() ? "-" : data.containers().stream()
                        .map(pos -> pos.pos().toShortString()).collect(java.util.stream.Collectors.joining(" / ")))
                + ", bed " + data.bed().map(net.minecraft.core.Vec3i::toShortString).orElse("-") + "\n"
                + " target " + (target == null ? "-" : target.getName().getString()
                        + " (" + Math.round(merc.distanceTo(target)) + " m)")
                + ", free pouch slots " + MercWork.freeSlots(MercWork.pouch(merc)) + "\n"
                + " running: " + (goals.isEmpty() ? "-" : goals.toString().trim())
                + merc.goalSelector.getAvailableGoals().stream().map(net.minecraft.world.entity.ai.goal.WrappedGoal::getGoal)
                        .filter(goal -> goal instanceof MercWorkGoal)
                        .map(goal -> "\n work: " + ((MercWorkGoal) goal).debugState()).findFirst().orElse("");
        context.getSource().sendSuccess(
                () -> Component.literal(report).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * The command result is the number of entries removed, and it is 0 when the player had none.
     */
    private static int clear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        int removed = MercRegistry.clear(player.getUUID());
        // Passing true also broadcasts this change to other operators.
        context.getSource().sendSuccess(() -> Component.literal("Cleared "
                + removed + " mercenary entries of " + player.getGameProfile().getName()
                + ". Living mercenaries add themselves again when loaded."), true);
        return removed;
    }

    /**
     * A null type means the mob argument was left out.
     */
    private static int give(CommandContext<CommandSourceStack> context,
                            net.minecraft.resources.ResourceLocation type, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        String id = StringArgumentType.getString(context, "faction");
        // An unknown faction fails the command and lists every known id, so the operator can
        // retype it.
        var faction = FactionRegistry.get(id);
        if (faction == null) {
            context.getSource().sendFailure(Component.literal(
                    "Unknown faction '" + id + "'. Known: " + String.join(", ", FactionRegistry.ids())));
            return 0;
        }
        // Without a mob argument the contracts are created with no mob type.
        net.minecraft.world.entity.EntityType<?> mobType = null;
        if (type != null) {
            mobType = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .getOptional(type).orElse(null);
            // Fails both for an id with no entity type and for a type that Mercenaries.usable
            // rejects in the player's level.
            if (mobType == null || !Mercenaries.usable(player.serverLevel(), type)) {
                context.getSource().sendFailure(Component.literal(
                        "'" + type + "' can't be a mercenary (unknown or not a walking mob)."));
                return 0;
            }
        }
        // Each contract is a separate stack from MercContract.create. Whatever doesn't fit in the
        // inventory is dropped at the player's feet, so nothing is lost when the inventory is
        // full.
        for (int i = 0; i < count; i++) {
            var contract = MercContract.create(faction, mobType);
            if (!player.getInventory().add(contract)) {
                player.drop(contract, false);
            }
        }
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " mercenary contract(s) of ")
                .append(faction.displayName()).append(Component.literal(" to " + player.getGameProfile().getName() + ".")), true);
        // Returns the requested count even when some contracts were dropped rather than put in the
        // inventory.
        return count;
    }
}
