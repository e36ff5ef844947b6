/*
 * Registers the settlement admin commands when the server sets up its commands, and hands each
 * subcommand to a handler. Most handlers look up a settlement through `find` or by position, send
 * failures through `error` and replies through `sendSuccess`. Creating, rebuilding and sieges
 * first pass `checkEnabled`. Settlements live in the server's `Settlements` data, which
 * `setUpgrade` changes in place before marking it dirty and refreshing the residents. Handlers
 * return 1 on success and 0 on failure, except `list`, which returns the number of settlements
 * shown.
 */
package dev.lorvilor.settlement;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.factions.SiegeWaves;
import dev.lorvilor.factions.War;
import dev.lorvilor.factions.WarManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /armedmobs settlement ...}: creating, listing, inspecting, teleporting to, rebuilding,
 * removing and upgrading settlements, and starting sieges by hand.
 *
 * <p>Creating, rebuilding and sieges require both {@code faction_wars.enabled} and
 * {@code faction_wars.settlements.enabled}, and report an error when either is off.
 */
public final class SettlementCommand {

	/**
	 * Faction used when `create` runs without a faction argument, both for the bare `create`
	 * literal and for each type literal.
	 */
	private static final String DEFAULT_FACTION = "villagers";

	/**
	 * Only offers tab completions; `create` and `siege` still check the typed id with
	 * `FactionRegistry.get` and reject unknown ones.
	 */
	private static final SuggestionProvider<CommandSourceStack> SUGGEST_FACTIONS = (ctx, b) ->
			SharedSuggestionProvider.suggest(FactionRegistry.ids(), b);

	/**
	 * Offers the id of every stored settlement as a string, from any dimension, since the lookup
	 * is not filtered by the source's level.
	 */
	private static final SuggestionProvider<CommandSourceStack> SUGGEST_IDS = (ctx, b) ->
			SharedSuggestionProvider.suggest(Settlements.data(ctx.getSource().getServer()).all()
					.stream().map(s -> String.valueOf(s.id)), b);

	private SettlementCommand() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// The permission check on the root literal covers every subcommand below it. Every `id`
		// argument has a minimum of 1, so 0 and negative ids are rejected before any handler runs.
		// The upgrade maxima of 3, 3 and 1 match the "/3" and yes/no wording in `upgradesText`.
		event.getDispatcher().register(
			Commands.literal("armedmobs").requires(s -> s.hasPermission(2))
				.then(Commands.literal("settlement")
					.then(Commands.literal("create")
						.executes(ctx -> create(ctx, SettlementType.VILLAGE, DEFAULT_FACTION, null, false))
						.then(createBranch(SettlementType.VILLAGE))
						.then(createBranch(SettlementType.CASTLE)))
					.then(Commands.literal("list")
						.executes(SettlementCommand::list))
					.then(Commands.literal("info")
						.executes(ctx -> info(ctx, null))
						.then(Commands.argument("id", IntegerArgumentType.integer(1))
								.suggests(SUGGEST_IDS)
								.executes(ctx -> info(ctx, IntegerArgumentType.getInteger(ctx, "id")))))
					.then(Commands.literal("tp")
						.then(Commands.argument("id", IntegerArgumentType.integer(1))
								.suggests(SUGGEST_IDS)
								.executes(SettlementCommand::teleport)))
					.then(Commands.literal("rebuild")
						.then(Commands.argument("id", IntegerArgumentType.integer(1))
								.suggests(SUGGEST_IDS)
								.executes(SettlementCommand::rebuild)))
					.then(Commands.literal("remove")
						.then(Commands.argument("id", IntegerArgumentType.integer(1))
								.suggests(SUGGEST_IDS)
								.executes(SettlementCommand::remove)))
					.then(Commands.literal("siege")
						.then(Commands.argument("id", IntegerArgumentType.integer(1))
								.suggests(SUGGEST_IDS)
								.executes(ctx -> siege(ctx, null))
								.then(Commands.argument("faction", StringArgumentType.word())
										.suggests(SUGGEST_FACTIONS)
										.executes(ctx -> siege(ctx, StringArgumentType.getString(ctx, "faction"))))))
					.then(Commands.literal("upgrade")
						.then(Commands.argument("id", IntegerArgumentType.integer(1))
								.suggests(SUGGEST_IDS)
								.then(upgradeBranch("gate", 3))
								.then(upgradeBranch("guards", 3))
								.then(upgradeBranch("barracks", 1)))))
		);
	}

	private static LiteralArgumentBuilder<CommandSourceStack> createBranch(SettlementType type) {
		// Builds `<type> [faction [radius [force]]]`. The radius bounds come from the type, so an
		// out-of-range radius fails at parse time. `force` is only reachable after an explicit
		// radius, and a missing radius is passed as null so `create` uses the type's default.
		return Commands.literal(type.id)
			.executes(ctx -> create(ctx, type, DEFAULT_FACTION, null, false))
			.then(Commands.argument("faction", StringArgumentType.word())
					.suggests(SUGGEST_FACTIONS)
					.executes(ctx -> create(ctx, type, StringArgumentType.getString(ctx, "faction"), null, false))
					.then(Commands.argument("radius", IntegerArgumentType.integer(type.minRadius, type.maxRadius))
							.executes(ctx -> create(ctx, type, StringArgumentType.getString(ctx, "faction"),
									IntegerArgumentType.getInteger(ctx, "radius"), false))
							.then(Commands.literal("force")
									.executes(ctx -> create(ctx, type, StringArgumentType.getString(ctx, "faction"),
											IntegerArgumentType.getInteger(ctx, "radius"), true)))));
	}

	private static boolean checkEnabled(CommandSourceStack source) {
		// The faction wars check comes first, so when both switches are off only that message is
		// shown; the method returns false after sending its error.
		if (!Factions.enabled()) {
			error(source, "Faction Wars is disabled. Set enabled = true under [faction_wars] in config/lorvilor/common.toml.");
			return false;
		}
		if (!Config.FW_SETTLE_ENABLED.get()) {
			error(source, "Settlements are disabled. Set enabled = true under"
					+ " [faction_wars.settlements] in config/lorvilor/common.toml.");
			return false;
		}
		return true;
	}

	// ---- /armedmobs settlement create <village|castle> [faction] [radius] [force] --------------

	private static int create(CommandContext<CommandSourceStack> ctx, SettlementType type, String factionId,
			Integer radiusArg, boolean force) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		if (!checkEnabled(source)) {
			return 0;
		}
		// Throws a command syntax error when the source is not a player; this happens after
		// `checkEnabled`, so a console sender is told about a disabled feature first.
		ServerPlayer player = source.getPlayerOrException();
		Faction faction = FactionRegistry.get(factionId);
		if (faction == null) {
			error(source, "Unknown faction '" + factionId + "'. Known: " + String.join(", ", FactionRegistry.ids()));
			return 0;
		}
		int radius = radiusArg != null ? radiusArg : Settlements.defaultRadius(type);

		// Place it horizontally in front of the player, far enough that its outer area
		// stays clear of the player's position.
		Vec3 look = player.getLookAngle();
		// Drops the vertical part of the look vector so pitch does not shorten the distance ahead.
		Vec3 horizontal = new Vec3(look.x, 0, look.z);
		// Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
		// normalized, so it falls back to +Z, which `direction` names "south".
		Vec3 flat = horizontal.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : horizontal.normalize();
		// Example: if the type's outer radius for this radius were 30, the center lands 36 blocks
		// ahead, leaving a 6-block margin between the player and the outer edge.
		double ahead = type.outerRadius(radius) + 6;
		// `floor` rather than a plain cast so negative coordinates round down to the block that
		// holds them: -3.5 becomes -4, not -3.
		int centerX = (int) Math.floor(player.getX() + flat.x * ahead);
		int centerZ = (int) Math.floor(player.getZ() + flat.z * ahead);

		ServerLevel level = player.serverLevel();
		Settlements.CreateResult r = Settlements.create(level, centerX, centerZ, type,
				faction.id(), radius, force, player.getUUID());
		// A null settlement means creation failed, and `error()` carries the reason.
		if (r.settlement() == null) {
			error(source, r.error());
			return 0;
		}
		Settlement s = r.settlement();
		String kind = type == SettlementType.CASTLE ? "castle town" : "village";
		// `true` also broadcasts the message to other operators; `(int) ahead` truncates the
		// distance for display.
		source.sendSuccess(() -> Component.literal("Building " + kind + " #" + s.id + " (")
				.withStyle(ChatFormatting.GREEN)
				.append(faction.displayName())
				.append(Component.literal(", radius " + radius + ", " + s.houses + " houses) "
						+ (int) ahead + " blocks " + direction(flat) + " of you. Gate: " + s.gateName() + ".")
						.withStyle(ChatFormatting.GRAY)), true);
		// A warning can come with a successful creation and is shown only to the sender.
		if (r.warning() != null) {
			source.sendSuccess(() -> Component.literal(r.warning()).withStyle(ChatFormatting.GOLD), false);
		}
		return 1;
	}

	// ---- /armedmobs settlement list ------------------------------------------------------------

	private static int list(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		// Copies the stored settlements into a new list, which the loop and the reply lambdas then
		// use.
		List<Settlement> all = new ArrayList<>(Settlements.data(source.getServer()).all());
		if (all.isEmpty()) {
			source.sendSuccess(() -> Component.literal("No settlements yet. Use /armedmobs settlement create")
					.withStyle(ChatFormatting.GRAY), false);
			// Returns 0 for an empty list, so the command's numeric result is the count in every
			// case.
			return 0;
		}
		source.sendSuccess(() -> Component.literal(all.size() + " settlement(s):")
				.withStyle(ChatFormatting.GOLD), false);
		Vec3 here = source.getPosition();
		for (Settlement s : all) {
			MutableComponent line = Component.literal(" #" + s.id + " " + s.type.id
					+ (s.natural ? " (generated)" : "") + " ")
					.withStyle(ChatFormatting.YELLOW)
					.append(factionName(s))
					.append(Component.literal(" " + state(s) + " at " + s.centerX + " " + s.groundY + " "
							+ s.centerZ).withStyle(ChatFormatting.GRAY));
			// A distance is only meaningful in the sender's own dimension; for any other dimension
			// its id is shown instead. The distance is horizontal and truncated.
			if (source.getLevel().dimension() == s.dimension) {
				line.append(Component.literal(" (" + (int) Math.sqrt(s.distanceSqr(here.x, here.z))
						+ " blocks)").withStyle(ChatFormatting.DARK_GRAY));
			} else {
				line.append(Component.literal(" (" + s.dimension.location() + ")")
						.withStyle(ChatFormatting.DARK_GRAY));
			}
			// The clickable `[tp]` runs the `tp` subcommand for this id, which goes through the
			// same permission check as typing it.
			line.append(Component.literal(" [tp]").withStyle(st -> st.withColor(ChatFormatting.AQUA)
					.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
							"/armedmobs settlement tp " + s.id))
					.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
							Component.literal("Teleport to the gate")))));
			// `line` is a new local for each iteration, so each lambda sends its own settlement's
			// line.
			source.sendSuccess(() -> line, false);
		}
		return all.size();
	}

	// ---- /armedmobs settlement info [id] -------------------------------------------------------

	private static int info(CommandContext<CommandSourceStack> ctx, Integer id) {
		CommandSourceStack source = ctx.getSource();
		// Without an id, the nearest settlement in the sender's current level is used; with an id,
		// the lookup covers the whole server.
		Settlement s = id == null
				? Settlements.nearest(source.getLevel(), source.getPosition().x, source.getPosition().z)
				: Settlements.data(source.getServer()).get(id);
		if (s == null) {
			error(source, id == null ? "No settlement in this dimension." : "There is no settlement #" + id + ".");
			return 0;
		}
		// The plan supplies positions and counts; its gate and bell may be null, so both are
		// checked before use.
		SettlementPlan plan = Settlements.plan(s);

		source.sendSuccess(() -> Component.literal("Settlement #" + s.id + " (" + s.type.id + ") ")
				.withStyle(ChatFormatting.GOLD).append(factionName(s))
				.append(Component.literal(" " + state(s)).withStyle(ChatFormatting.GRAY)), false);
		line(source, "Center", s.centerX + " " + s.groundY + " " + s.centerZ
				+ " in " + s.dimension.location());
		line(source, "Origin", s.natural
				? "generated with the world (" + s.repaired.size() + " chunks checked)" : "founded by command");
		line(source, "Size", (s.type == SettlementType.CASTLE ? "wall" : "palisade") + " radius " + s.radius
				+ ", whole area radius " + s.outerRadius);
		line(source, "Gate", s.gateName() + (plan.gate == null ? ""
				: " at " + plan.gate[0] + " " + plan.gate[1] + " " + plan.gate[2]));
		line(source, "Buildings", s.houses + " houses, " + s.beds + " beds, "
				+ plan.workstations.size() + " workstations, " + plan.towerPosts.size() + " towers");
		if (plan.bell != null) {
			line(source, "Bell", plan.bell[0] + " " + plan.bell[1] + " " + plan.bell[2]);
		}
		// The level is null when the settlement's dimension is not loaded. Residents are described
		// only for an active settlement in a loaded level.
		ServerLevel level = source.getServer().getLevel(s.dimension);
		if (level != null && s.state == Settlement.State.ACTIVE) {
			line(source, "Residents", Residents.describe(level, s));
		}
		line(source, "Upgrades", upgradesText(s));

		// The current siege, or else how long until a natural one can start.
		War siege = SettlementSieges.siegeOf(s.id);
		// A running siege is reported whatever the settlement's state. Otherwise a countdown is
		// given only for an active, loaded settlement, so a building settlement with no siege gets
		// no siege line.
		if (siege != null) {
			// Strength is shown only when `power` is zero or more.
			line(source, "Siege", "under siege by " + WarManager.factionName(siege, 1).getString()
					+ " (war #" + siege.id + "), wave " + siege.wave + "/5, "
					+ siege.gateStage + "/" + plan.gates.size() + " gates down"
					+ (siege.power >= 0 ? ", strength " + Math.round(siege.power) : ""));
		} else if (s.state == Settlement.State.ACTIVE && level != null) {
			// Counts from the last siege, or from creation when `lastSiege` is 0.
			long since = level.getGameTime() - (s.lastSiege > 0 ? s.lastSiege : s.created);
			// Converts the cooldown from days to ticks at 24000 per day: 2 days gives 48000 ticks.
			long left = Config.FW_SETTLE_SIEGE_COOLDOWN_DAYS.get() * 24000L - since;
			// 1200 ticks is one minute at 20 ticks per second. The `+ 1` keeps a remainder from
			// showing 0: 600 ticks left reads "1 min" and 2400 reads "3 min".
			line(source, "Siege", left > 0
					? "no natural siege for another " + (left / 1200 + 1) + " min"
					: "can be besieged (" + (Config.FW_SETTLE_SIEGES.get() ? "natural sieges on" : "natural sieges off") + ")");
		}
		line(source, "Generator", "version " + s.version + ", seed " + s.seed);
		return 1;
	}

	// ---- /armedmobs settlement tp <id> ---------------------------------------------------------

	private static int teleport(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		ServerPlayer player = source.getPlayerOrException();
		Settlement s = find(source, IntegerArgumentType.getInteger(ctx, "id"));
		if (s == null) {
			return 0;
		}
		ServerLevel level = source.getServer().getLevel(s.dimension);
		if (level == null) {
			error(source, "The dimension " + s.dimension.location() + " is not loaded.");
			return 0;
		}
		// Places the player outside the wall along the gate direction: 9 blocks past the radius
		// for a castle, 5 for a village. For example, a village of radius 20 with gate direction
		// (0, 1) gives 25 blocks south of the center.
		int distance = s.radius + (s.type == SettlementType.CASTLE ? 9 : 5);
		int x = s.centerX + s.gateDirX * distance;
		int z = s.centerZ + s.gateDirZ * distance;
		// Loads the target chunk first so the heightmap below reflects real terrain.
		level.getChunk(x >> 4, z >> 4);
		// Gives the first free height above the top motion-blocking, non-leaf block, so the player
		// stands on the ground rather than inside it.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// Turns the player to face back toward the center: a gate direction of (0, 1) gives yaw
		// 180, facing north; (1, 0) gives 90, facing west.
		float yaw = (float) Math.toDegrees(Math.atan2(s.gateDirX, -s.gateDirZ));
		player.teleportTo(level, x + 0.5, y, z + 0.5, yaw, 0);
		source.sendSuccess(() -> Component.literal("Teleported to the gate of settlement #" + s.id + ".")
				.withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	// ---- /armedmobs settlement rebuild <id> ----------------------------------------------------

	private static int rebuild(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		if (!checkEnabled(source)) {
			return 0;
		}
		Settlement s = find(source, IntegerArgumentType.getInteger(ctx, "id"));
		if (s == null) {
			return 0;
		}
		// Rebuilding is refused during a siege.
		if (SettlementSieges.underSiege(s.id)) {
			error(source, "Settlement #" + s.id + " is under siege. Wait until it is over (or /armedmobs war stop).");
			return 0;
		}
		Settlements.rebuild(source.getServer(), s);
		// Only a player source changes the creator, so a rebuild from the console keeps the
		// previous creator.
		if (source.getEntity() instanceof ServerPlayer player) {
			// The rebuilding player becomes the settlement's creator.
			s.creator = player.getUUID();
		}
		source.sendSuccess(() -> Component.literal("Rebuilding settlement #" + s.id
				+ ": everything that differs from the plan is put back.").withStyle(ChatFormatting.GREEN), true);
		return 1;
	}

	// ---- /armedmobs settlement remove <id> -----------------------------------------------------

	private static int remove(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		int id = IntegerArgumentType.getInteger(ctx, "id");
		// `remove` reports itself whether the id existed, so `find` is not used. There is no
		// `checkEnabled` here, so settlements can be removed while the features are off.
		if (!Settlements.remove(source.getServer(), id)) {
			error(source, "There is no settlement #" + id + ".");
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Settlement #" + id + " removed. Its blocks stay,"
				+ " but it is no longer a settlement.").withStyle(ChatFormatting.GREEN), true);
		return 1;
	}

	// ---- /armedmobs settlement upgrade <id> gate|guards|barracks <level> -----------------------

	private static LiteralArgumentBuilder<CommandSourceStack> upgradeBranch(String name, int max) {
		// Levels run from 0 to `max`, and 0 clears the upgrade; the chosen level goes straight to
		// `setUpgrade` unchanged.
		return Commands.literal(name)
				.then(Commands.argument("level", IntegerArgumentType.integer(0, max))
						.executes(ctx -> setUpgrade(ctx, name, IntegerArgumentType.getInteger(ctx, "level"))));
	}

	private static int setUpgrade(CommandContext<CommandSourceStack> ctx, String name, int level) {
		CommandSourceStack source = ctx.getSource();
		Settlement s = find(source, IntegerArgumentType.getInteger(ctx, "id"));
		if (s == null) {
			return 0;
		}
		// `upgradeBranch` only registers gate, guards and barracks, so the default branch handles
		// barracks.
		switch (name) {
			case "gate" -> s.gateLevel = level;
			case "guards" -> s.guardLevel = level;
			// Barracks is bit 1 of the specials flags.
			default -> s.specials = level > 0
					? s.specials | 1
					: s.specials & ~1;
		}
		// Marks the saved data dirty so the in-place change to the settlement is written out.
		Settlements.data(source.getServer()).setDirty();
		// Refresh the residents so the change applies right away.
		ServerLevel level2 = source.getServer().getLevel(s.dimension);
		if (level2 != null) {
			Residents.refresh(level2, s);
		}
		source.sendSuccess(() -> Component.literal("Settlement #" + s.id + ": " + name + " set to " + level
				+ ". " + upgradesText(s)).withStyle(ChatFormatting.GREEN), true);
		return 1;
	}

	/**
	 * Builds the summary shared by `info` and `setUpgrade`. Barracks is read through `has(s, 1)`,
	 * the same bit `setUpgrade` writes.
	 */
	private static String upgradesText(Settlement s) {
		return "gate " + s.gateLevel + "/3 (holds " + SettlementUpgrades.gateCharges(s) + " charges)"
				+ ", guards " + s.guardLevel + "/3 (" + SettlementUpgrades.knights(s) + " Heavy Knights)"
				+ ", barracks " + (SettlementUpgrades.has(s, 1) ? "yes" : "no")
				+ "; score " + SettlementUpgrades.score(s) + " (size " + SettlementUpgrades.sizeScore(s) + ")";
	}

	// ---- /armedmobs settlement siege <id> [faction] --------------------------------------------

	private static int siege(CommandContext<CommandSourceStack> ctx, String factionId) {
		CommandSourceStack source = ctx.getSource();
		if (!checkEnabled(source)) {
			return 0;
		}
		Settlement s = find(source, IntegerArgumentType.getInteger(ctx, "id"));
		if (s == null) {
			return 0;
		}
		// With no faction given, `attackers` stays null and `SettlementSieges.start` makes the
		// choice.
		Faction attackers = null;
		if (factionId != null) {
			attackers = FactionRegistry.get(factionId);
			if (attackers == null) {
				error(source, "Unknown faction '" + factionId + "'. Known: "
						+ String.join(", ", FactionRegistry.ids()));
				return 0;
			}
		}
		ServerLevel level = source.getServer().getLevel(s.dimension);
		if (level == null) {
			error(source, "The dimension " + s.dimension.location() + " is not loaded.");
			return 0;
		}
		// Command blocks and the console start a siege with a null initiator.
		ServerPlayer initiator = source.getEntity() instanceof ServerPlayer p ? p : null;
		WarManager.StartResult r = SettlementSieges.start(level, s, attackers, false, initiator);
		// A null war means the start was refused, and `error()` explains why.
		if (r.war() == null) {
			error(source, r.error());
			return 0;
		}
		War war = r.war();
		// The delay shown is the preparation time for wave 1.
		source.sendSuccess(() -> Component.literal("Siege of settlement #" + s.id + " started (war #" + war.id + "): ")
				.withStyle(ChatFormatting.GREEN)
				.append(WarManager.factionName(war, 1))
				.append(Component.literal(" attack in " + SiegeWaves.prepSeconds(1) + " seconds.")
						.withStyle(ChatFormatting.GRAY)), true);
		return 1;
	}

	// ---- helpers -------------------------------------------------------------------------------

	private static Settlement find(CommandSourceStack source, int id) {
		// Sends the "no settlement" error itself, so callers only need to return 0 on null.
		Settlement s = Settlements.data(source.getServer()).get(id);
		if (s == null) {
			error(source, "There is no settlement #" + id + ".");
		}
		return s;
	}

	private static Component factionName(Settlement s) {
		// A faction id that is no longer registered is shown as its raw id.
		Faction f = FactionRegistry.get(s.faction);
		return f != null ? f.displayName() : Component.literal(s.faction);
	}

	private static String state(Settlement s) {
		// Any state other than BUILDING is shown as "(active)".
		return s.state == Settlement.State.BUILDING ? "(building " + s.percent() + "%)" : "(active)";
	}

	private static void line(CommandSourceStack source, String label, String text) {
		source.sendSuccess(() -> Component.literal(" " + label + ": ")
				.withStyle(ChatFormatting.GRAY)
				.append(Component.literal(text).withStyle(ChatFormatting.WHITE)), false);
	}

	/** Compass direction of a horizontal vector, for "300 blocks east of". */
	private static String direction(Vec3 flat) {
		// Measures the angle clockwise from north (-Z): (0, -1) gives 0 and (1, 0) gives 90,
		// matching the order of `names`.
		double angle = Math.toDegrees(Math.atan2(flat.x, -flat.z));
		String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
		// Wraps the angle into 0 to 360, then rounds to the nearest 45-degree sector. The final `%
		// 8` turns 350 degrees (rounded to 8) back into 0, north; 100 degrees gives 2.22, rounded
		// to 2, east.
		int index = (int) Math.round((((angle % 360) + 360) % 360) / 45.0) % 8;
		return names[index];
	}

	private static void error(CommandSourceStack source, String message) {
		// Every failure in these commands is sent through here as a failure message.
		source.sendFailure(Component.literal(message));
	}
}
