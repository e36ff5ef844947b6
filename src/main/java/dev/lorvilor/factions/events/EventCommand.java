package dev.lorvilor.factions.events;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Adaptive;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.War;
import dev.lorvilor.factions.WarManager;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Base management and the natural event controls.
 *
 * For every player:
 *   /base set       mark your current position as your base
 *   /base remove    remove it
 *   /base info      what protects you here
 *
 * Under {@code /armedmobs} (guarded by {@code hasPermission(2)}):
 *   /armedmobs base set|remove|info
 *   /armedmobs event trigger <battle|hunt|ambush|siege|caravan> [player]    start an event
 *   /armedmobs event status [player]    event status of the player
 *   /armedmobs event score [player]     gear score breakdown and which events that power unlocks
 *
 * Player names come via {@link EntityArgument#player()} autocomplete.
 */
public final class EventCommand {

    /**
     * Holds only static command handlers and is never instantiated.
     */
    private EventCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The dispatcher takes each root literal once; the base sub-tree is built twice below, so
        // each root gets its own nodes.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /base on its own, for every player.
        dispatcher.register(baseCommand(Commands.literal("base")));

        // /armedmobs, operators only: the base sub-tree again plus the event controls.
        dispatcher.register(
                Commands.literal("armedmobs")
                        .requires(src -> src.hasPermission(2))
                        .then(baseCommand(Commands.literal("base")))
                        .then(Commands.literal("event")
                                .then(Commands.literal("trigger")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                        Arrays.stream(NaturalEvents.Kind.values())
                                                                .map(k -> k.name().toLowerCase(Locale.ROOT)),
                                                        builder))
                                                .executes(ctx -> trigger(ctx, ctx.getSource().getPlayerOrException()))
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(ctx -> trigger(ctx, EntityArgument.getPlayer(ctx, "player"))))))
                                .then(Commands.literal("status")
                                        .executes(ctx -> status(ctx, ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> status(ctx, EntityArgument.getPlayer(ctx, "player")))))
                                .then(Commands.literal("score")
                                        .executes(ctx -> score(ctx, ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> score(ctx, EntityArgument.getPlayer(ctx, "player"))))))
        );
    }

    /**
     * The {@code base} sub-tree, once for the plain literal and once for the variant under /armedmobs.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> baseCommand(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Each call adds fresh child nodes to the root it is given. Under /armedmobs the base
        // commands therefore also sit behind the permission-2 requirement.
        return root
                .then(Commands.literal("set")
                        .executes(EventCommand::baseSet))
                .then(Commands.literal("remove")
                        .executes(EventCommand::baseRemove))
                .then(Commands.literal("info")
                        .executes(EventCommand::baseInfo));
    }

    // ---------------------------------------------------------------------------------------
    // Base
    // ---------------------------------------------------------------------------------------

    private static int baseSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Bases.set(player);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Base set here. No natural Faction Wars events start within "
                        + Config.FW_BASE_RADIUS.get() + " blocks."
        ).withStyle(ChatFormatting.GREEN), false);
        // Returning 1 reports one success to the command system.
        return 1;
    }

    private static int baseRemove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        boolean removed = Bases.remove(player);
        ctx.getSource().sendSuccess(() -> Component.literal(
                removed ? "Base removed." : "You have no base set."
        ).withStyle(removed ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        // A result of 0 marks the command as having had no effect when no base existed.
        return removed ? 1 : 0;
    }

    private static int baseInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.getPlayerOrException();

        GlobalPos base = Bases.base(player.getUUID());
        // With no personal base, the text depends on whether FTB Chunks claims stand in as bases.
        String baseLine = base != null
                ? base.pos().toShortString() + " in " + base.dimension().location()
                : (Bases.ftbChunksActive() ? "your team's FTB claims (no /base set needed)" : "not set (/base set)");
        src.sendSuccess(() -> Component.literal(
                "Your base: " + baseLine
        ).withStyle(ChatFormatting.YELLOW), false);

        // A team member's base counts as the player's own.
        if (base == null && Bases.teamBaseAt(player) != null) {
            src.sendSuccess(() -> Component.literal(
                    "You are standing in a team member's base: it counts as yours."
            ).withStyle(ChatFormatting.GRAY), false);
        }

        // With FTB Chunks, only your own team's claims count, without /base set.
        if (Bases.ftbChunksActive()) {
            boolean own = Bases.inOwnClaim(player);
            src.sendSuccess(() -> Component.literal(own
                    ? "You are standing in your team's claim: a natural siege can target this place."
                    : "You are not standing in your team's claim.").withStyle(ChatFormatting.GRAY), false);
        }

        // Here and now: are you protected or can events start around you?
        String reason = Bases.describe(player.serverLevel(), player.blockPosition());
        // A null reason from Bases.describe means no protection applies at this position.
        src.sendSuccess(() -> Component.literal(reason == null
                ? "Here: NOT protected, natural events can start around you."
                : "Here: protected (" + reason + ").").withStyle(reason == null ? ChatFormatting.RED : ChatFormatting.GREEN), false);

        src.sendSuccess(() -> Component.literal("FTB Chunks claims: "
                + (Bases.ftbChunksActive() ? "used" : "not used")).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // Admin
    // ---------------------------------------------------------------------------------------

    /**
     * Immediately starts an event of the given type. Only the {@link NaturalEvents.Kind}
     * names (battle, hunt, ambush, siege, caravan) are accepted, everything else is
     * rejected, and tab autocomplete suggests the names.
     */
    private static int trigger(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        CommandSourceStack src = ctx.getSource();
        if (!Factions.enabled()) {
            src.sendFailure(Component.literal("Faction Wars is disabled ([faction_wars] enabled = false)."));
            return 0;
        }

        // StringArgumentType.word() admits no spaces, so the argument is a single token to match
        // against the enum names.
        NaturalEvents.Kind kind;
        try {
            // Locale.ROOT keeps the upper-casing independent of the server locale, so "hunt"
            // always becomes "HUNT". Any other text makes valueOf throw, which is handled below.
            kind = NaturalEvents.Kind.valueOf(StringArgumentType.getString(ctx, "type").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Unknown event. Use battle, hunt, ambush, siege or caravan."));
            return 0;
        }

        WarManager.StartResult result = NaturalEvents.start(kind, player);
        // A start that fails carries no war, only an error text that is passed to the sender.
        if (result.war() == null) {
            src.sendFailure(Component.literal(result.error()));
            return 0;
        }
        // The true flag on the success message below also tells other operators that an event was
        // started.
        War war = result.war();
        // What started where, followed by the command that ends it.
        src.sendSuccess(() -> Component.literal(
                "Started " + kind.name().toLowerCase(Locale.ROOT) + " #" + war.id
                        + " for " + player.getGameProfile().getName()
                        + ", " + WarManager.distanceText(player.position(), war.center) + ". "
        ).withStyle(ChatFormatting.GREEN)
                .append(Component.literal("/armedmobs war stop " + war.id)
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" ends it.").withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    /**
     * Shows the gear score of a player and what it turns into for the natural events.
     * The numbers come from {@link Adaptive}, i.e. directly what the strength control
     * of the events uses.
     */
    private static int score(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        CommandSourceStack src = ctx.getSource();
        Adaptive.Score s = Adaptive.score(player);
        String name = player.getGameProfile().getName();

        // The breakdown first: which weapon is strongest and whether it has ammo
        // (without ammo, it counts half).
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "%s: gear score %.0f", name, s.total())).withStyle(ChatFormatting.YELLOW), false);
        // Ranged is printed with one decimal and the other parts are rounded to whole numbers.
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "  armor %.0f, melee %.0f, ranged %.1f, magic %.0f (best: %s%s)",
                s.armor(), s.melee(), s.ranged(), s.magic(),
                s.bestWeapon(), s.bestLoaded() ? "" : ", no ammo: counts half")
        ).withStyle(ChatFormatting.GRAY), false);

        // The breakdown above is still shown when adaptive strength is off; only the power and
        // lock lines are skipped.
        if (!Adaptive.enabled()) {
            src.sendSuccess(() -> Component.literal(
                    "  Adaptive strength is off ([faction_wars.rules.adaptive] enabled = false)."
            ).withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        // The power events here are scaled to (players nearby add up), and which natural
        // events it does not unlock yet, with the respective requirement.
        float power = Adaptive.powerFor(player);
        // The 0.5 margin keeps small float differences from showing the group note. With a total
        // of 40, a power of 40.3 shows no note, while 55 does.
        src.sendSuccess(() -> Component.literal(
                "  Events here: " + Adaptive.describe(power)
                        + (power > s.total() + 0.5 ? " (group: players nearby add up)" : "")
        ).withStyle(ChatFormatting.GRAY), false);

        StringBuilder locked = new StringBuilder();
        for (NaturalEvents.Kind event : NaturalEvents.Kind.values()) {
            int min = NaturalEvents.settings(event).minGearScore.get();
            // A kind is locked whenever power falls short of its minimum. A power of 29.9 against
            // a minimum of 30 stays locked, and 30.0 unlocks it.
            if (power < min) {
                // A separator is written only before the second and later entries.
                locked.append(locked.isEmpty() ? "" : ", ")
                        .append(event.name().toLowerCase(Locale.ROOT)).append(" (needs ").append(min).append(")");
            }
        }
        // The text is built once here, so the message supplier only reads a finished string.
        String lockedText = locked.toString();
        src.sendSuccess(() -> Component.literal(lockedText.isEmpty()
                ? "  All natural events can happen."
                : "  Not yet: " + lockedText).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Game time is always read from the overworld, whatever dimension the player is in, so
        // every player is measured against the same clock.
        long now = player.getServer().overworld().getGameTime();
        String reason = Bases.describe(player.serverLevel(), player.blockPosition());
        ctx.getSource().sendSuccess(() -> Component.literal(
                player.getGameProfile().getName() + ": " + NaturalEvents.status(player, now)
                        + (reason == null ? "" : ", in a base (" + reason + ")")
        ).withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }
}
