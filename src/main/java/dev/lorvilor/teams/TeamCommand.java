/*
 * Registers the /faction command tree when commands are registered and routes each subcommand to a
 * Teams operation. Changing subcommands pass through own, which checks that factions are on and
 * not handled by FTB Teams, then runs the action. own reports success in green to the doer and
 * echoes the typed command in gray to the other online members of the team held before and after
 * the action. info and list only read team state, invite adds a clickable join offer for the
 * target, and members feeds tab completion from the caller's own team.
 */
package dev.lorvilor.teams;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /faction — commands for the own team system. The commands are registered
 * without a permission check. When FTB Teams is in use, the managing commands
 * point to /ftbteams instead. Every action announces itself to the involved
 * team members with a gray chat message.
 */
public final class TeamCommand {

    private TeamCommand() {}

    /**
     * Only feeds tab completion for /faction color; the argument itself is free text handed to
     * Teams.color.
     */
    private static final List<String> COLORS = List.of(
            "aqua", "dark_aqua", "blue", "dark_blue", "green", "dark_green", "yellow", "gold",
            "red", "dark_red", "light_purple", "dark_purple", "white", "gray", "dark_gray");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Bare /faction behaves like /faction info. greedyString arguments take the rest of the
        // input, spaces included, so team names may contain spaces, while the word arguments of
        // kick and transfer stop at the first space.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("faction")
                .executes(TeamCommand::info)
                .then(Commands.literal("info").executes(TeamCommand::info))
                .then(Commands.literal("list").executes(TeamCommand::list))
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> own(c, p -> Teams.create(p, StringArgumentType.getString(c, "name")),
                                        p -> "Team founded. Invite others with /faction invite <player>. "
                                                + "Your reputation is now the team's."))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(TeamCommand::invite)))
                .then(Commands.literal("join")
                        .executes(c -> own(c, Teams::join,
                                p -> "You joined the team. From now on you share its reputation; "
                                        + "yours is kept for when you leave.")))
                .then(Commands.literal("leave")
                        .executes(c -> own(c, Teams::leave, p -> "You left the team and have your own reputation back.")))
                .then(Commands.literal("kick")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .suggests(TeamCommand::members)
                                .executes(c -> own(c, p -> Teams.kick(p, StringArgumentType.getString(c, "member")),
                                        p -> StringArgumentType.getString(c, "member") + " was removed from the team."))))
                .then(Commands.literal("rename")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> own(c, p -> Teams.rename(p, StringArgumentType.getString(c, "name")),
                                        p -> "Team renamed."))))
                .then(Commands.literal("color")
                        .then(Commands.argument("color", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(COLORS, b))
                                .executes(c -> own(c, p -> Teams.color(p, StringArgumentType.getString(c, "color")),
                                        p -> "Team color changed."))))
                .then(Commands.literal("transfer")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .suggests(TeamCommand::members)
                                .executes(c -> own(c, p -> Teams.transfer(p, StringArgumentType.getString(c, "member")),
                                        p -> StringArgumentType.getString(c, "member") + " now leads the team."))))
                .then(Commands.literal("disband")
                        .executes(c -> {
                            // Without the confirm literal nothing changes: the player only gets a
                            // warning and the result is 0.
                            c.getSource().sendFailure(Component.literal(
                                    "This disbands your team for everyone. Type /faction disband confirm."));
                            return 0;
                        })
                        .then(Commands.literal("confirm")
                                .executes(c -> own(c, Teams::disband,
                                        p -> "The team was disbanded. Everyone has their own reputation back."))));
        event.getDispatcher().register(root);
    }

    // ---- Building blocks ----

    /** Runs a team action and reports the outcome to the whole group. */
    private static int own(CommandContext<CommandSourceStack> ctx,
                           Function<ServerPlayer, String> action,
                           Function<ServerPlayer, String> success) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, so console and
        // command-block runs fail before any other check.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!Teams.enabled()) {
            ctx.getSource().sendFailure(Component.literal("Player factions are switched off on this server."));
            return 0;
        }
        if (Teams.ftbMode()) {
            ctx.getSource().sendFailure(Component.literal(
                    "This server uses FTB Teams for player factions: manage your party with /ftbteams."));
            return 0;
        }
        // Captured before the action so the old team can still be told, for example after a leave,
        // kick or disband has removed the player from it.
        TeamInfo before = Teams.of(player.getUUID());
        // Contract of every action: null means success, any other string is the reason it failed;
        // on failure nothing is broadcast and the result is 0.
        String problem = action.apply(player);
        if (problem != null) {
            ctx.getSource().sendFailure(Component.literal(problem));
            return 0;
        }
        // Built only after the action succeeded, so the success text may rely on the state the
        // action produced.
        String text = success.apply(player);
        player.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.GREEN));
        // The group learns what the doer did.
        TeamInfo after = Teams.of(player.getUUID());
        // The regex accepts the input with or without a leading slash, so both "faction kick Bob"
        // and "/faction kick Bob" end up as "/faction kick Bob".
        Component note = Component.literal(player.getGameProfile().getName() + ": "
                        + ctx.getInput().replaceFirst("^/?faction ", "/faction "))
                .withStyle(ChatFormatting.GRAY);
        // For a join, before is null and only the new team is told; for a leave, after is null and
        // only the old team is told.
        for (TeamInfo team : new TeamInfo[]{before, after}) {
            if (team == null) continue;
            for (UUID member : team.members()) {
                ServerPlayer online = player.server.getPlayerList().getPlayer(member);
                // The doer is skipped because they already got the green message; offline members
                // are skipped.
                if (online != null && online != player) {
                    online.sendSystemMessage(Component.literal("[").withStyle(ChatFormatting.GRAY)
                            .append(team.displayName())
                            .append(Component.literal("] ").withStyle(ChatFormatting.GRAY))
                            .append(note));
                }
            }
            // When both snapshots are the same team, a second pass would repeat every message, so
            // the loop ends after the first.
            if (before != null && after != null && before.id().equals(after.id())) break; // same group
        }
        return 1;
    }

    private static int invite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException if the argument matches no player, before own runs any
        // check.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        int result = own(ctx, p -> Teams.invite(p, target),
                p -> "Invitation sent to " + target.getGameProfile().getName() + ".");
        // The invitation goes out only on success, and the team is read afresh; "?" stands in if
        // the inviter has no team at that point.
        if (result > 0) {
            ServerPlayer inviter = ctx.getSource().getPlayerOrException();
            TeamInfo team = Teams.of(inviter.getUUID());
            // Clicking [Join] makes the target's client run /faction join, which goes back through
            // own with Teams::join.
            target.sendSystemMessage(Component.literal(inviter.getGameProfile().getName() + " invites you to the team ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(team == null ? Component.literal("?") : team.displayName())
                    .append(Component.literal(". ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("[Join]").withStyle(s -> s
                            .withColor(ChatFormatting.GREEN).withBold(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/faction join"))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.literal("You share the team's reputation. Yours is kept for when you leave."))))));
        }
        return result;
    }

    /**
     * Read-only: unlike own, this works in FTB mode too and shows whatever Teams.of returns.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!Teams.enabled()) {
            ctx.getSource().sendFailure(Component.literal("Player factions are switched off on this server."));
            return 0;
        }
        TeamInfo team = Teams.of(player.getUUID());
        if (team == null) {
            // In FTB mode the player is pointed to /ftbteams; otherwise the join hint appears only
            // when Teams.hasInvite reports a pending invitation.
            String how = Teams.ftbMode()
                    ? "Create or join a party with /ftbteams."
                    : "Found one with /faction create <name>"
                            + (Teams.hasInvite(player.getUUID()) ? ", or accept your invitation with /faction join." : ".");
            ctx.getSource().sendSuccess(() -> Component.literal("You are not in a team. " + how)
                    .withStyle(ChatFormatting.GRAY), false);
            // Not being in a team counts as result 0 even though the message is sent as a success.
            return 0;
        }
        List<String> names = new ArrayList<>();
        for (UUID member : team.members()) {
            String name = Teams.memberName(team, member, player.server);
            // The leader is found by comparing each member UUID with team.leader(); names come
            // from Teams.memberName.
            names.add(member.equals(team.leader()) ? name + " (leader)" : name);
        }
        Component text = Component.literal("Team ").withStyle(ChatFormatting.GOLD)
                .append(team.displayName())
                .append(Component.literal(team.ftb() ? " (FTB Teams)" : "").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("\n Members (" + names.size() + "): " + String.join(", ", names))
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n Shared: reputation, bases, sieges. "
                                + "Members don't hurt each other; mercenaries protect all of you.")
                        .withStyle(ChatFormatting.DARK_GRAY));
        // The false flag keeps the reply from being broadcast to operators.
        ctx.getSource().sendSuccess(() -> text, false);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        // Lists only the own teams, so in FTB mode it refuses instead.
        if (Teams.ftbMode()) {
            ctx.getSource().sendFailure(Component.literal("This server uses FTB Teams: see /ftbteams."));
            return 0;
        }
        var teams = Teams.all();
        ctx.getSource().sendSuccess(() -> Component.literal("Teams: " + teams.size())
                .withStyle(ChatFormatting.GOLD), false);
        for (TeamInfo team : teams) {
            ctx.getSource().sendSuccess(() -> Component.literal("  ")
                    .append(team.displayName())
                    .append(Component.literal(" (" + team.members().size() + " members)")
                            .withStyle(ChatFormatting.GRAY)), false);
        }
        // The result equals the team count, so a server with no teams returns 0.
        return teams.size();
    }

    private static CompletableFuture<Suggestions> members(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // getPlayer returns null for non-player sources, so completion from the console yields an
        // empty list instead of throwing.
        ServerPlayer player = ctx.getSource().getPlayer();
        TeamInfo team = player == null ? null : Teams.of(player.getUUID());
        List<String> names = new ArrayList<>();
        if (team != null) {
            for (UUID member : team.members()) {
                // The caller is left out because kick and transfer act on other members.
                if (!member.equals(player.getUUID())) names.add(Teams.memberName(team, member, player.server));
            }
        }
        return SharedSuggestionProvider.suggest(names, b);
    }
}
