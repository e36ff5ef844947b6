/*
 * Registers the /caravan command, whose four subcommands each take a non-negative integer id. Each
 * executor gets the calling player, passes it and the id to CaravanManager, and sends back the
 * returned Component as a success message. The escort branch calls CaravanManager.escort; defend,
 * raid and stayout are built by choice and differ only in literal and Choice value.
 */
package dev.lorvilor.factions;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class CaravanCommand {
    private CaravanCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("caravan")
            .then(Commands.literal("escort")
                .then(Commands.argument("id", IntegerArgumentType.integer(0))
                    .executes(context -> reply(context, CaravanManager.escort(
                        player(context), IntegerArgumentType.getInteger(context, "id"))))))
            .then(choice("defend", CaravanManager.Choice.DEFEND))
            .then(choice("raid", CaravanManager.Choice.RAID))
            .then(choice("stayout", CaravanManager.Choice.STAY_OUT)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> choice(
        String name, CaravanManager.Choice choice) {
        return Commands.literal(name)
            .then(Commands.argument("id", IntegerArgumentType.integer(0))
                .executes(context -> reply(context, CaravanManager.choose(
                    player(context), IntegerArgumentType.getInteger(context, "id"), choice))));
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        // Throws when the source is not a player, such as the console, so the command fails before
        // CaravanManager runs.
        return context.getSource().getPlayerOrException();
    }

    private static int reply(CommandContext<CommandSourceStack> context, Component message) {
        // false keeps the reply from being broadcast to operators.
        context.getSource().sendSuccess(() -> message, false);
        // Always reports success, whatever the manager's message says.
        return 1;
    }
}
