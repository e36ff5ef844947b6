/*
 * Keeps player teams for the faction system and answers team questions from one of two sources:
 * FtbTeamsCompat when it reports itself available, otherwise TeamData saved with the overworld.
 * Lookups go through of(), which returns cached TeamInfo snapshots. Mutations return an error
 * message or null, edit TeamData.Team records and then call changed(), which re-indexes, marks the
 * data dirty and drops every snapshot. Invites are held only in memory and expire after INVITE_MS.
 * All static state lasts until reset() clears it.
 */
package dev.lorvilor.teams;

import com.mojang.authlib.GameProfile;

import dev.lorvilor.Config;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.Factions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Teams: groups of players who share their reputation with all factions.
 *
 * Two sources, one interface: when FTB Teams is available its teams are used.
 * Without it, players found their own teams here, stored in TeamData.
 */
public final class Teams {

	/** Colors a fresh team starts with; the leader can change it. */
	private static final ChatFormatting[] START_COLORS = {
			ChatFormatting.AQUA, ChatFormatting.GREEN, ChatFormatting.YELLOW, ChatFormatting.LIGHT_PURPLE,
			ChatFormatting.GOLD, ChatFormatting.BLUE, ChatFormatting.RED
	};

	/**
	 * Invite lifetime in milliseconds: 5 * 60 * 1000 = 300000, which is the five minutes named in
	 * join's error message.
	 */
	private static final long INVITE_MS = 5 * 60 * 1000L;

	/**
	 * TeamData is loaded lazily by data() and kept here until reset() sets it back to null.
	 */
	private static TeamData cached;

	/** player -> open invite. */
	private static final Map<UUID, Invite> INVITES = new HashMap<>();

	/** TeamInfo cached by team id; cleared on every change. */
	private static final Map<UUID, TeamInfo> INFO = new HashMap<>();

	private Teams() {
	}

	/**
	 * The id of the inviting team plus the absolute expiry time in epoch milliseconds. Because
	 * INVITES is keyed by player, a new invite replaces any earlier one, so each player holds at
	 * most one.
	 */
	private record Invite(UUID team, long until) {
	}

	public static boolean enabled() {
		// All three must hold: the config must be loaded before it is read, the teams toggle must
		// be on, and factions must be enabled.
		return Config.SPEC.isLoaded() && Config.TEAMS_ENABLED.get() && Factions.enabled();
	}

	/** True when FTB Teams is the source of truth instead of our own storage. */
	public static boolean ftbMode() {
		return FtbTeamsCompat.isAvailable();
	}

	public static void reset() {
		cached = null;
		INFO.clear();
		INVITES.clear();
		FtbTeamsCompat.clearCache();
	}

	// -- lookup ---------------------------------------------------------------

	/** The team of a player, or null (solo player or teams feature off). */
	public static TeamInfo of(UUID player) {
		// A null player or a disabled feature gives null, the same answer as a solo player, so
		// callers treat both cases alike.
		if (player == null || !enabled()) {
			return null;
		}
		if (ftbMode()) {
			return FtbTeamsCompat.teamOf(player);
		}
		TeamData data = data();
		if (data == null) {
			return null;
		}
		UUID id = data.playerTeam.get(player);
		// Goes from the player-to-team index to the team record. info() then turns the record into
		// a cached snapshot, or returns null if the id has no record.
		return id == null ? null : info(data.teams.get(id));
	}

	/** True when two players share a team. */
	public static boolean sameTeam(UUID a, UUID b) {
		if (a == null || b == null) {
			return false;
		}
		// Only a's team is looked up. If a and b are the same player in a team, the result is
		// true; if a is solo, it is false even when a equals b.
		TeamInfo team = of(a);
		return team != null && team.has(b);
	}

	/** Same player, or same team. */
	public static boolean sameSide(UUID a, UUID b) {
		return a != null && (a.equals(b) || sameTeam(a, b));
	}

	/** Online members of a player's side (their team, or themselves if solo). */
	public static List<ServerPlayer> onlineSide(MinecraftServer server, UUID player) {
		List<ServerPlayer> result = new ArrayList<>();
		if (server == null || player == null) {
			return result;
		}
		TeamInfo team = of(player);
		// A solo player counts as a side of one. Offline ids are skipped, so an offline solo
		// player gets an empty list.
		Set<UUID> ids = team == null ? Set.of(player) : team.members();
		for (UUID id : ids) {
			ServerPlayer online = server.getPlayerList().getPlayer(id);
			if (online != null) {
				result.add(online);
			}
		}
		return result;
	}

	private static TeamInfo info(TeamData.Team team) {
		if (team == null) {
			return null;
		}
		// The snapshot copies the member keys with Set.copyOf, so later edits to the record do not
		// show in it. It stays cached until changed() or reset() clears INFO.
		return INFO.computeIfAbsent(team.id, id -> new TeamInfo(
				team.id, team.name, team.color, team.leader, Set.copyOf(team.members.keySet()), false));
	}

	// -- mutations (all return an error message or null on success) -----------

	public static String create(ServerPlayer player, String rawName) {
		TeamData data = data();
		if (data == null) {
			return "Teams are not ready yet.";
		}
		if (data.playerTeam.containsKey(player.getUUID())) {
			return "You are already in a team. Leave it first (/faction leave).";
		}
		String name = cleanName(rawName);
		String problem = checkName(data, name, null);
		if (problem != null) {
			return problem;
		}
		// The creator becomes leader. The start color is picked at random from the seven
		// START_COLORS.
		TeamData.Team team = new TeamData.Team(UUID.randomUUID(), name,
				START_COLORS[player.getRandom().nextInt(START_COLORS.length)].getColor(),
				player.getUUID());
		team.members.put(player.getUUID(), player.getGameProfile().getName());
		data.teams.put(team.id, team);
		changed(data);
		return null;
	}

	public static String invite(ServerPlayer leader, ServerPlayer target) {
		TeamData.Team team = ledTeam(leader);
		if (team == null) {
			return "Only the leader of a team can invite.";
		}
		if (target == leader) {
			return "You can't invite yourself.";
		}
		if (team.members.containsKey(target.getUUID())) {
			return target.getGameProfile().getName() + " is already in your team.";
		}
		int max = Config.TEAMS_MAX_MEMBERS.get();
		// A max of zero or less means no limit. Example: with max 4 and 4 members, the invite is
		// refused. join checks the limit again, because the team may fill up while the invite is
		// open.
		if (max > 0 && team.members.size() >= max) {
			return "Your team is full (" + max + " members).";
		}
		INVITES.put(target.getUUID(), new Invite(team.id, System.currentTimeMillis() + INVITE_MS));
		return null;
	}

	public static String join(ServerPlayer player) {
		TeamData data = data();
		Invite invite = INVITES.get(player.getUUID());
		// An expired or missing invite is removed here. The same message covers the case where
		// storage is not loaded.
		if (data == null || invite == null || invite.until() < System.currentTimeMillis()) {
			INVITES.remove(player.getUUID());
			return "You have no open invitation (they expire after 5 minutes).";
		}
		if (data.playerTeam.containsKey(player.getUUID())) {
			return "You are already in a team. Leave it first (/faction leave).";
		}
		TeamData.Team team = data.teams.get(invite.team());
		if (team == null) {
			INVITES.remove(player.getUUID());
			return "That team doesn't exist anymore.";
		}
		int max = Config.TEAMS_MAX_MEMBERS.get();
		// When the team is full, the invite is kept, so the player can retry before it expires if
		// a slot frees up.
		if (max > 0 && team.members.size() >= max) {
			return "That team is full (" + max + " members).";
		}
		INVITES.remove(player.getUUID());
		team.members.put(player.getUUID(), player.getGameProfile().getName());
		changed(data);
		return null;
	}

	public static String leave(ServerPlayer player) {
		TeamData data = data();
		TeamData.Team team = ownTeam(player);
		if (data == null || team == null) {
			return "You are not in a team.";
		}
		team.members.remove(player.getUUID());
		// The last member leaving deletes the team. Otherwise, if the leader leaves, leadership
		// goes to whichever member the members map's iterator yields first.
		if (team.members.isEmpty()) {
			removeTeam(data, team);
		} else if (team.leader.equals(player.getUUID())) {
			// Hand over to one of the remaining members.
			team.leader = team.members.keySet().iterator().next();
		}
		changed(data);
		return null;
	}

	public static String kick(ServerPlayer leader, String memberName) {
		TeamData data = data();
		TeamData.Team team = ledTeam(leader);
		if (data == null || team == null) {
			return "Only the leader of a team can kick.";
		}
		// Matches against the stored member names, ignoring case. The first match wins.
		UUID member = memberByName(team, memberName);
		if (member == null) {
			return memberName + " is not in your team.";
		}
		if (member.equals(leader.getUUID())) {
			return "Use /faction leave or /faction disband instead.";
		}
		team.members.remove(member);
		changed(data);
		// The kicked player is told only if online. The message says they now have their own
		// reputation back.
		ServerPlayer kicked = leader.server.getPlayerList().getPlayer(member);
		if (kicked != null) {
			kicked.sendSystemMessage(Component.literal("You were removed from the team " + team.name
					+ ". You have your own reputation back.").withStyle(ChatFormatting.YELLOW));
		}
		return null;
	}

	public static String rename(ServerPlayer leader, String rawName) {
		TeamData data = data();
		TeamData.Team team = ledTeam(leader);
		if (data == null || team == null) {
			return "Only the leader can rename the team.";
		}
		String name = cleanName(rawName);
		// Passing the team itself lets the leader change only the case of the current name, for
		// example from wolves to Wolves.
		String problem = checkName(data, name, team);
		if (problem != null) {
			return problem;
		}
		team.name = name;
		changed(data);
		return null;
	}

	public static String color(ServerPlayer leader, String value) {
		TeamData data = data();
		TeamData.Team team = ledTeam(leader);
		if (data == null || team == null) {
			return "Only the leader can change the team color.";
		}
		// Example: "#FF8800" becomes 0xFF8800 = 16746496, and "gold" becomes the RGB value of that
		// vanilla color.
		Integer rgb = parseColor(value);
		if (rgb == null) {
			return "Unknown color. Use a color name (aqua, gold, red ...) or a hex code like #FF8800.";
		}
		team.color = rgb;
		changed(data);
		return null;
	}

	public static String transfer(ServerPlayer leader, String memberName) {
		TeamData data = data();
		TeamData.Team team = ledTeam(leader);
		if (data == null || team == null) {
			return "Only the leader can hand over the team.";
		}
		UUID member = memberByName(team, memberName);
		// Handing over to oneself is refused with the same message as naming a non-member.
		if (member == null || member.equals(leader.getUUID())) {
			return memberName + " is not another member of your team.";
		}
		team.leader = member;
		changed(data);
		return null;
	}

	public static String disband(ServerPlayer leader) {
		TeamData data = data();
		TeamData.Team team = ledTeam(leader);
		if (data == null || team == null) {
			return "Only the leader can disband the team.";
		}
		removeTeam(data, team);
		changed(data);
		return null;
	}

	// -- access ---------------------------------------------------------------

	/** The own-team record of a player, for our leader checks (storage mode). */
	public static TeamData.Team ownTeam(ServerPlayer player) {
		TeamData data = data();
		if (data == null) {
			return null;
		}
		UUID id = data.playerTeam.get(player.getUUID());
		return id == null ? null : data.teams.get(id);
	}

	/** All own teams (empty in FTB mode). */
	public static List<TeamInfo> all() {
		List<TeamInfo> result = new ArrayList<>();
		TeamData data = data();
		if (data == null || ftbMode()) {
			return result;
		}
		for (TeamData.Team team : data.teams.values()) {
			result.add(info(team));
		}
		return result;
	}

	/** Name of a team member — works for both team sources. */
	public static String memberName(TeamInfo team, UUID member, MinecraftServer server) {
		// For own teams, the name stored at join time is used first. Otherwise it falls back to
		// the online player, then the server profile cache, and finally "?".
		if (!team.ftb()) {
			TeamData data = data();
			TeamData.Team own = data == null ? null : data.teams.get(team.id());
			if (own != null && own.members.containsKey(member)) {
				return own.members.get(member);
			}
		}
		ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(member);
		if (online != null) {
			return online.getGameProfile().getName();
		}
		return server != null && server.getProfileCache() != null
				? server.getProfileCache().get(member).map(GameProfile::getName).orElse("?") : "?";
	}

	public static boolean hasInvite(UUID player) {
		Invite invite = INVITES.get(player);
		// The expiry check does not remove the invite. It uses the same boundary as join, where an
		// invite still counts at exactly its expiry time.
		return invite != null && invite.until() >= System.currentTimeMillis();
	}

	// -- helpers --------------------------------------------------------------

	/** The player's own team if he is its leader. */
	private static TeamData.Team ledTeam(ServerPlayer player) {
		TeamData.Team team = ownTeam(player);
		// Returns null when the player has no team or is not its leader. Every leader-only
		// mutation relies on this single check.
		return team != null && team.leader.equals(player.getUUID()) ? team : null;
	}

	private static UUID memberByName(TeamData.Team team, String name) {
		for (Map.Entry<UUID, String> entry : team.members.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(name)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Does not call changed(); callers must call it afterwards so the index, saving and snapshots
	 * catch up. Open invites to the team are dropped, so no one can join a deleted team.
	 */
	private static void removeTeam(TeamData data, TeamData.Team team) {
		data.teams.remove(team.id);
		INVITES.values().removeIf(invite -> invite.team().equals(team.id));
		// The team's shared reputation dies with it.
		Reputation.forget(team.id);
	}

	/**
	 * Every successful mutation ends here. The indexes are rebuilt, setDirty marks the data for
	 * saving, and every snapshot is dropped, not only the changed team's.
	 */
	private static void changed(TeamData data) {
		data.index();
		data.setDirty();
		INFO.clear();
	}

	private static String cleanName(String raw) {
		// Formatting codes are stripped first, and any section sign left over becomes a space
		// before trimming. Example: "  §aRed Wolves " becomes "Red Wolves".
		return raw == null ? "" : ChatFormatting.stripFormatting(raw).replace('\u00A7', ' ').trim();
	}

	/** Error message when the name is unusable, otherwise null. */
	private static String checkName(TeamData data, String name, TeamData.Team self) {
		// The length is measured after cleaning and is inclusive, so names of 2 and 24 characters
		// are accepted.
		if (name.length() < 2 || name.length() > 24) {
			return "Team names need 2 to 24 characters.";
		}
		for (TeamData.Team other : data.teams.values()) {
			if (other != self && other.name.equalsIgnoreCase(name)) {
				return "There is already a team called " + other.name + ".";
			}
		}
		return null;
	}

	/** Accepts a vanilla color name or a #RRGGBB hex value. */
	public static Integer parseColor(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim().toLowerCase(Locale.ROOT);
		// Only the exact form # plus six characters is parsed as hex. Any other text is looked up
		// as a ChatFormatting name, and names that are not colors, such as bold, give null.
		if (text.startsWith("#") && text.length() == 7) {
			try {
				return Integer.parseInt(text.substring(1), 16);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		ChatFormatting formatting = ChatFormatting.getByName(text);
		return formatting != null && formatting.isColor() ? formatting.getColor() : null;
	}

	/** Sends a line to all online members of a team. */
	public static void tell(MinecraftServer server, TeamInfo team, Component message) {
		if (server == null || team == null) {
			return;
		}
		// Builds the gray "[" prefix, then the colored team name, then a gray "] ", then the
		// message, and sends that line to each online member.
		Component line = Component.literal("[").withStyle(ChatFormatting.GRAY)
				.append(team.displayName())
				.append(Component.literal("] ").withStyle(ChatFormatting.GRAY))
				.append(message);
		for (UUID member : team.members()) {
			ServerPlayer online = server.getPlayerList().getPlayer(member);
			if (online != null) {
				online.sendSystemMessage(line);
			}
		}
	}

	private static TeamData data() {
		if (cached == null) {
			MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
			// Before a server or overworld exists, this returns null without caching, so a later
			// call tries again.
			ServerLevel overworld = server == null ? null : server.overworld();
			if (overworld == null) {
				return null;
			}
			cached = TeamData.getOrCreate(overworld);
		}
		return cached;
	}
}
