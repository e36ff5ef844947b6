/*
 * Registers an operator-only "armedmobs rep" command with a get subcommand that lists one player's
 * score and tier for every registered faction, and a set subcommand that writes one faction score.
 * Both read and write through Reputation, so a player on a team sees and changes the team's shared
 * ledger rather than their own.
 */
package dev.lorvilor.diplomacy;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ReputationCommand {

    private ReputationCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 gates the whole tree. Brigadier rejects a value outside MIN..MAX
        // before set runs. Faction suggestions are only hints, since the word argument accepts any
        // text, so set must still look the faction up.
        event.getDispatcher().register(Commands.literal("armedmobs")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("rep")
                        .then(Commands.literal("get")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ReputationCommand::get)))
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                        FactionRegistry.ids(), builder))
                                                .then(Commands.argument("value", IntegerArgumentType.integer(
                                                                Reputation.MIN, Reputation.MAX))
                                                        .executes(ReputationCommand::set)))))));
    }

    private static int get(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // Prints a header, then one line per registered faction. A faction with no stored entry
        // shows 0, because Reputation.get falls back to 0, for example "Hated" needs a score of
        // -500 or lower. The false flag keeps these lines from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal("Reputation of " + player.getGameProfile().getName() + ":")
                .withStyle(ChatFormatting.GOLD), false);
        for (Faction faction : FactionRegistry.all()) {
            int value = Reputation.get(player.getUUID(), faction.id());
            Reputation.Tier tier = Reputation.tier(value);
            MutableComponent line = Component.literal("  ").append(faction.displayName())
                    .append(Component.literal(": " + value + " ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("(" + tier.label + ")").withStyle(tier.color));
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        String factionId = StringArgumentType.getString(ctx, "faction");
        Faction faction = FactionRegistry.get(factionId);
        // An unknown id returns 0, so the command counts as failed, and the reply lists every
        // known id to help correct the typo.
        if (faction == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown faction '" + factionId
                    + "'. Known: " + String.join(", ", FactionRegistry.ids())));
            return 0;
        }
        int value = IntegerArgumentType.getInteger(ctx, "value");
        // Unlike Reputation.add, set does not check enabled(), so a score is stored even while
        // reputation is off. A change that crosses a tier also sends the usual chat line to the
        // player's online side.
        Reputation.set(player, faction.id(), value);
        // The tier comes from the requested value. That value is already within MIN..MAX, so
        // clamping leaves it unchanged and it matches what was stored.
        Reputation.Tier tier = Reputation.tier(value);
        // The true flag broadcasts this confirmation to other operators.
        ctx.getSource().sendSuccess(() -> Component
                .literal("Set reputation of " + player.getGameProfile().getName() + " with ")
                .append(faction.displayName())
                .append(Component.literal(" to " + value + " (" + tier.label + ")")), true);
        return 1;
    }
}
