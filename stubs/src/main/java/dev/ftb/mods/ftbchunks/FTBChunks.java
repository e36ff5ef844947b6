// Stand-in for FTB Chunks' mod entry (not the real class): /ftbchunks claim and unclaim for the player's team.
package dev.ftb.mods.ftbchunks;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod(FTBChunks.MOD_ID)
public class FTBChunks {
    public static final String MOD_ID = "ftbchunks";

    public FTBChunks(IEventBus modBus, ModContainer container) {
        NeoForge.EVENT_BUS.addListener(FTBChunks::onRegisterCommands);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("ftbchunks")
                .then(Commands.literal("claim").executes(ctx -> change(ctx, true)))
                .then(Commands.literal("unclaim").executes(ctx -> change(ctx, false))));
    }

    private static int change(CommandContext<CommandSourceStack> ctx, boolean claim) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Team team = FTBTeamsAPI.api().getManager().getTeamForPlayerID(player.getUUID()).orElseThrow();
        var chunk = player.chunkPosition();
        ChunkDimPos pos = new ChunkDimPos(player.level().dimension(), chunk.x, chunk.z);
        var manager = FTBChunksAPI.api().getManager();
        // Only the chunk the player stands in is claimed, with no radius argument and no
        // claim-limit check, unlike FTB Chunks, whose claim command can take a radius and holds a
        // team to its maximum number of claimed chunks.
        boolean done = claim ? manager.claim(team, pos, player.level().getGameTime()) : manager.unclaim(team, pos);
        if (!done) {
            ctx.getSource().sendFailure(Component.literal(claim ? "Chunk is already claimed" : "Chunk is not claimed by your team"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal((claim ? "Claimed chunk " : "Unclaimed chunk ")
                + chunk.x + ", " + chunk.z + " for " + team.getShortName()), false);
        return 1;
    }
}
