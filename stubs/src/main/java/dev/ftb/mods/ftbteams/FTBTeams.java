// Stand-in for FTB Teams' mod entry (not the real class): the /ftbteams party commands.
package dev.ftb.mods.ftbteams;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the /ftbteams party create, join and leave commands and makes each player's own team
 * at login, all through the single TeamManager that FTBTeamsAPI hands out.
 */
@Mod(FTBTeams.MOD_ID)
public class FTBTeams {
    public static final String MOD_ID = "ftbteams";

    public FTBTeams(IEventBus modBus, ModContainer container) {
        NeoForge.EVENT_BUS.addListener(FTBTeams::onRegisterCommands);
        // A player's own team is made at login and named after the player.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) ->
                FTBTeamsAPI.api().getManager().getPlayerTeam(event.getEntity().getUUID(), event.getEntity().getGameProfile().getName()));
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        TeamManager manager = FTBTeamsAPI.api().getManager();
        event.getDispatcher().register(Commands.literal("ftbteams").then(Commands.literal("party")
                .then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    Team team = manager.createParty(player.getUUID(), StringArgumentType.getString(ctx, "name"));
                    ctx.getSource().sendSuccess(() -> Component.literal("Created party " + team.getName().getString()), false);
                    return 1;
                })))
                .then(Commands.literal("join").then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    var party = manager.getPartyByName(StringArgumentType.getString(ctx, "name"));
                    if (party.isEmpty()) {
                        ctx.getSource().sendFailure(Component.literal("No such party"));
                        return 0;
                    }
                    manager.joinParty(player.getUUID(), party.get());
                    ctx.getSource().sendSuccess(() -> Component.literal("Joined party " + party.get().getName().getString()), false);
                    return 1;
                })))
                .then(Commands.literal("leave").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    if (!manager.leaveParty(player.getUUID())) {
                        ctx.getSource().sendFailure(Component.literal("You are not in a party"));
                        return 0;
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal("Left the party"), false);
                    return 1;
                }))));
    }
}
