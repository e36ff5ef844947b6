/*
 * Runs a perk draft for players defending a running siege war and turns the chosen perks into
 * stat, effect and damage bonuses. After waves 1 to 4, offer rolls up to three options per
 * defender into that player's compound in war.perks and announces them, and choose or onWaveStart
 * turns one option into an owned count. tick, apply and setStat rebuild attribute modifiers and
 * refresh effects from those counts, and clear or onFinish strip them. onPlayerHurt, onHit and
 * onDeath read the same counts to scale damage, heal and reward kills. Hunter's Eye marks,
 * Thunderclap hit counts and the clapping guard are static in-memory state shared by all wars.
 */
package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.network.PerkOfferPayload;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.platform.Net;
import dev.lorvilor.settlement.Settlement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * War rewards: between siege waves, each defending player picks one of three perks.
 *
 * Offers and owned perks live in each player's own entry of the war's perk
 * tag. Attribute bonuses are transient modifiers that are rebuilt from the
 * stored counts and removed when the player leaves or the siege ends.
 */
public final class WarPerks {
	private WarPerks() {
	}

	/**
	 * Ordinal order matters: roll walks ordinals down and then up when a pool is empty, and send
	 * puts the ordinal into the payload.
	 */
	public enum Rarity {
		COMMON("Common", ChatFormatting.WHITE),
		RARE("Rare", ChatFormatting.AQUA),
		EPIC("Epic", ChatFormatting.LIGHT_PURPLE);

		public final String label;
		public final ChatFormatting color;

		Rarity(String label, ChatFormatting color) {
			this.label = label;
			this.color = color;
		}
	}

	/**
	 * The id is the key stored in the war's perk tag; the effects themselves are keyed by id in
	 * the methods below, and text is only shown to players.
	 */
	public record Perk(String id, String name, Rarity rarity, String text) {
	}

	/**
	 * These ids are the keys of the Owned compound and the strings of the Offer list, so a renamed
	 * id reads back as a count of 0 for saved data.
	 */
	public static final String THICK_SKIN = "thick_skin";
	public static final String SECOND_WIND = "second_wind";
	public static final String SWIFT_STEP = "swift_step";
	public static final String SHARPENED_EDGE = "sharpened_edge";
	public static final String STEADY_AIM = "steady_aim";
	public static final String IRON_STOMACH = "iron_stomach";
	public static final String SURE_FOOTING = "sure_footing";
	public static final String QUICK_HANDS = "quick_hands";
	public static final String ASHEN_WARD = "ashen_ward";
	public static final String BLOODTHIRST = "bloodthirst";
	public static final String SHIELD_WALL = "shield_wall";
	public static final String FIRE_WARD = "fire_ward";
	public static final String HUNTERS_EYE = "hunters_eye";
	public static final String WARLORDS_PRESENCE = "warlords_presence";
	public static final String EXECUTIONER = "executioner";
	public static final String PLUNDERER = "plunderer";
	public static final String LAST_STAND = "last_stand";
	public static final String VAMPIRIC_EDGE = "vampiric_edge";
	public static final String BERSERKER = "berserker";
	public static final String THUNDERCLAP = "thunderclap";
	public static final String UNBREAKABLE = "unbreakable";

	/**
	 * pickOf and ownedList iterate in this order, so the owned list shown to players follows it;
	 * perk() returns the first entry with a matching id.
	 */
	public static final List<Perk> PERKS = List.of(
			new Perk(THICK_SKIN, "Thick Skin", Rarity.COMMON, "+2 armor."),
			new Perk(SECOND_WIND, "Second Wind", Rarity.COMMON, "+4 max health (2 hearts)."),
			new Perk(SWIFT_STEP, "Swift Step", Rarity.COMMON, "+7% movement speed."),
			new Perk(SHARPENED_EDGE, "Sharpened Edge", Rarity.COMMON, "+1 melee damage."),
			new Perk(STEADY_AIM, "Steady Aim", Rarity.COMMON, "+15% damage with arrows, bolts, bullets and other projectiles."),
			new Perk(IRON_STOMACH, "Iron Stomach", Rarity.COMMON, "Immune to Hunger and Poison. +1 food every 20 seconds."),
			new Perk(SURE_FOOTING, "Sure Footing", Rarity.COMMON, "+25% knockback resistance and 25% less fall damage."),
			new Perk(QUICK_HANDS, "Quick Hands", Rarity.COMMON, "+10% attack speed."),
			new Perk(ASHEN_WARD, "Ashen Ward", Rarity.COMMON, "Immune to Wither until the siege ends. Offered in every siege by a Wither faction."),
			new Perk(BLOODTHIRST, "Bloodthirst", Rarity.RARE, "Every attacker you kill heals you for 3 health."),
			new Perk(SHIELD_WALL, "Shield Wall", Rarity.RARE, "25% less damage from arrows, bolts, bullets and other projectiles."),
			new Perk(FIRE_WARD, "Fire Ward", Rarity.RARE, "Fire Resistance until the siege ends."),
			new Perk(HUNTERS_EYE, "Hunter's Eye", Rarity.RARE, "Attackers you hit glow for 10 seconds and take 15% more damage from all defenders."),
			new Perk(WARLORDS_PRESENCE, "Warlord's Presence", Rarity.RARE, "NPC defenders within 12 blocks of you fight with Strength I."),
			new Perk(EXECUTIONER, "Executioner", Rarity.RARE, "+50% damage to attackers below 30% health."),
			new Perk(PLUNDERER, "Plunderer", Rarity.RARE, "Double coins for every attacker you kill."),
			new Perk(LAST_STAND, "Last Stand", Rarity.EPIC, "Once per wave a killing blow leaves you alive with 6 health, Resistance III and Regeneration II for 5 seconds."),
			new Perk(VAMPIRIC_EDGE, "Vampiric Edge", Rarity.EPIC, "Your melee hits heal you for 15% of the damage."),
			new Perk(BERSERKER, "Berserker", Rarity.EPIC, "The lower your health, the harder you hit: up to +60% damage."),
			new Perk(THUNDERCLAP, "Thunderclap", Rarity.EPIC, "Every 5th melee hit unleashes a thunderclap: 6 damage and knockback to attackers within 4 blocks."),
			new Perk(UNBREAKABLE, "Unbreakable", Rarity.EPIC, "20% less damage taken, no knockback, immune to Slowness and Weakness.")
	);

	/**
	 * Keys inside one player's compound: Owned maps perk id to count, Offer holds the pending
	 * option ids, OfferWave is the wave they were rolled for, LastStand is the last wave Last
	 * Stand fired.
	 */
	private static final String KEY_OWNED = "Owned";
	private static final String KEY_OFFER = "Offer";
	private static final String KEY_OFFER_WAVE = "OfferWave";
	private static final String KEY_LAST_STAND = "LastStand";

	/**
	 * Common perks other than Ashen Ward can be drawn until held this many times; every other perk
	 * is offered only while not owned.
	 */
	private static final int MAX_STACK = 4;
	/**
	 * Per-wave percentages for waves 1 to 4, used when the matching config string does not parse;
	 * rare and epic fall back independently.
	 */
	private static final int[] DEFAULT_RARE = {30, 32, 35, 40};
	private static final int[] DEFAULT_EPIC = {10, 13, 15, 20};

	private static final double THICK_SKIN_ARMOR = 2;
	private static final double SECOND_WIND_HEALTH = 4;
	private static final double SWIFT_STEP_SPEED = 0.07;
	private static final double SHARPENED_EDGE_DAMAGE = 1;
	private static final double STEADY_AIM_BONUS = 0.15;
	private static final long IRON_STOMACH_TICKS = 400;
	private static final double SURE_FOOTING_KNOCKBACK = 0.25;
	private static final double SURE_FOOTING_FALL = 0.25;
	private static final double QUICK_HANDS_SPEED = 0.10;
	private static final float BLOODTHIRST_HEAL = 3f;
	/**
	 * Factors below 1 are damage multipliers on the victim side, e.g. 0.75 means 25% less damage.
	 */
	private static final float SHIELD_WALL_FACTOR = 0.75f;
	private static final long HUNTERS_EYE_TICKS = 200;
	private static final float HUNTERS_EYE_FACTOR = 1.15f;
	private static final double WARLORD_RANGE = 12;
	private static final double EXECUTIONER_HEALTH = 0.30;
	private static final float EXECUTIONER_FACTOR = 1.5f;
	private static final float LAST_STAND_HEALTH = 6f;
	private static final float VAMPIRIC_SHARE = 0.15f;
	private static final double BERSERKER_MAX = 0.60;
	private static final int THUNDERCLAP_HITS = 5;
	private static final double THUNDERCLAP_RANGE = 4;
	private static final float THUNDERCLAP_DAMAGE = 6f;
	private static final float UNBREAKABLE_FACTOR = 0.80f;

	/**
	 * One modifier id per perk and stat, so each bonus can be changed or removed on its own;
	 * knockback resistance has two ids so Sure Footing and Unbreakable add up.
	 */
	private static final ResourceLocation ARMOR_ID =
			Ids.of("lorvilor", "perk_thick_skin");
	private static final ResourceLocation HEALTH_ID =
			Ids.of("lorvilor", "perk_second_wind");
	private static final ResourceLocation SPEED_ID =
			Ids.of("lorvilor", "perk_swift_step");
	private static final ResourceLocation DAMAGE_ID =
			Ids.of("lorvilor", "perk_sharpened_edge");
	private static final ResourceLocation ATTACK_SPEED_ID =
			Ids.of("lorvilor", "perk_quick_hands");
	private static final ResourceLocation FOOTING_ID =
			Ids.of("lorvilor", "perk_sure_footing");
	private static final ResourceLocation UNBREAKABLE_ID =
			Ids.of("lorvilor", "perk_unbreakable");

	/**
	 * Hunter's Eye marks: attacked-entity uuid -> expiry game time. In-memory
	 * only; a restart drops them.
	 */
	private static final Map<UUID, Long> MARKS = new HashMap<>();

	/**
	 * Melee hit counter for Thunderclap, per defender. In-memory only: a
	 * restart resets the count.
	 */
	private static final Map<UUID, Integer> CLAP_HITS = new HashMap<>();

	/**
	 * Re-entrancy guard for Thunderclap's own damage.
	 */
	private static boolean clapping;

	/**
	 * Clears only the in-memory marks, hit counters and guard; owned counts and offers in war tags
	 * are untouched.
	 */
	static void reset() {
		MARKS.clear();
		CLAP_HITS.clear();
		clapping = false;
	}

	/**
	 * The && short-circuits, so FW_PERKS is read only once the config spec is loaded.
	 */
	public static boolean enabled() {
		return Config.SPEC.isLoaded() && Config.FW_PERKS.get();
	}

	/**
	 * Linear search; returns null for an id no longer in PERKS, such as a stale id in a saved
	 * offer, and callers skip those.
	 */
	public static Perk perk(String id) {
		for (Perk perk : PERKS) {
			if (perk.id().equals(id)) {
				return perk;
			}
		}
		return null;
	}

	/**
	 * Disabling only keeps a perk out of new offers; counts already owned still take effect
	 * through count.
	 */
	private static boolean allowed(Perk perk) {
		return !((List<?>) Config.FW_PERKS_DISABLED.get()).contains(perk.id());
	}

	/**
	 * True when the siege's attackers are of the wither family or spawn wither
	 * skeletons: Ashen Ward only makes sense against them.
	 */
	static boolean witherSiege(War war) {
		// Side 1 is treated as the attackers; an unknown faction means no wither siege.
		Faction attackers = FactionRegistry.get(war.side(1).faction);
		if (attackers == null) {
			return false;
		}
		if ("wither".equals(attackers.family())) {
			return true;
		}
		// Each spawn entry is compared with the registry key of the wither skeleton, and a zero
		// weight does not count because it never spawns.
		ResourceLocation witherSkeleton = BuiltInRegistries.ENTITY_TYPE
				.getKey(EntityType.WITHER_SKELETON);
		for (Faction.SpawnEntry entry : attackers.spawns()) {
			if (witherSkeleton.equals(entry.entity()) && entry.weight() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * E.g. "30,32,35,40" is valid, while "30,32,35" (three parts), "10,20,30,101" (over 100) and
	 * "a,b,c,d" are not.
	 */
	public static boolean validChances(Object value) {
		return value instanceof String text && parseChances(text) != null;
	}

	/**
	 * Four comma-separated percentages for waves 1-4, or null if unusable.
	 */
	private static int[] parseChances(String text) {
		// String.split drops trailing empty parts, so "1,2,3,4," still gives four parts; spaces
		// around each number are trimmed.
		String[] parts = text.split(",");
		if (parts.length != 4) {
			return null;
		}
		int[] values = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
				if (values[i] < 0 || values[i] > 100) {
					return null;
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return values;
	}

	/**
	 * {rareChance, epicChance} in percent for the given wave.
	 */
	private static int[] chances(int wave) {
		// Both config strings are re-parsed on every call, so edits take effect at the next offer.
		int[] rare = parseChances(Config.FW_PERKS_RARE.get());
		int[] epic = parseChances(Config.FW_PERKS_EPIC.get());
		if (rare == null) {
			rare = DEFAULT_RARE;
		}
		if (epic == null) {
			epic = DEFAULT_EPIC;
		}
		// Waves outside 1 to 4 are clamped to the nearest entry: wave 0 uses index 0, wave 7 uses
		// index 3.
		int index = Math.max(0, Math.min(rare.length - 1, wave - 1));
		// Epic is taken first and rare is capped to what is left, so the two never exceed 100;
		// e.g. rare 90 and epic 20 give rare 80, epic 20 and no commons.
		int epicChance = Math.min(100, epic[index]);
		int rareChance = Math.min(100 - epicChance, rare[index]);
		return new int[]{rareChance, epicChance};
	}

	/**
	 * Creates the player's compound when missing; that entry is what warOf and tick look for, so
	 * calling this adds the player to the war's perk data.
	 */
	private static CompoundTag data(War war, UUID player) {
		String key = player.toString();
		if (!war.perks.contains(key, Tag.TAG_COMPOUND)) {
			war.perks.put(key, new CompoundTag());
		}
		return war.perks.getCompound(key);
	}

	/**
	 * Creates the Owned compound when missing, so callers can increment counts directly.
	 */
	private static CompoundTag owned(War war, UUID player) {
		CompoundTag data = data(war, player);
		if (!data.contains(KEY_OWNED, Tag.TAG_COMPOUND)) {
			data.put(KEY_OWNED, new CompoundTag());
		}
		return data.getCompound(KEY_OWNED);
	}

	/**
	 * Read-only: a missing player entry gives 0 here, and a missing Owned compound or id gives 0
	 * through the empty compound and absent int defaults of NBT.
	 */
	static int count(War war, UUID player, String id) {
		String key = player.toString();
		return war.perks.contains(key, Tag.TAG_COMPOUND)
				? war.perks.getCompound(key).getCompound(KEY_OWNED).getInt(id)
				: 0;
	}

	/**
	 * The siege war currently running where this player has perks to apply or
	 * offer, or null.
	 */
	static War warOf(Player player) {
		// Client-side players and a disabled feature never match a war.
		if (!(player instanceof ServerPlayer serverPlayer) || !enabled()) {
			return null;
		}
		String key = player.getUUID().toString();
		// The first war that passes all checks wins: a running siege, a perk entry for this
		// player, the same dimension, the player on the defending side and within range of the
		// war's center.
		for (War war : WarManager.all()) {
			if (war.isSiege() && war.isRunning()
					&& war.perks.contains(key, Tag.TAG_COMPOUND)
					&& war.dimension == player.level().dimension()
					&& WarChest.isDefender(war, player.getUUID())
					&& Notices.isInRange(serverPlayer, Vec3.atCenterOf(war.center))) {
				return war;
			}
		}
		return null;
	}

	/**
	 * Called after a wave is beaten (not on the last one). Gives every defending
	 * player three perk options: the choice screen when popups are on, and a
	 * clickable chat button.
	 */
	static void offer(ServerLevel level, War war) {
		// Offers are made only for waves 1 to 4; any other wave number returns without touching
		// any player.
		if (!enabled() || war.wave < 1 || war.wave >= 5) {
			return;
		}
		for (ServerPlayer player : SiegeManager.defenders(level, war)) {
			// When every pool is exhausted roll returns nothing, and the player gets no message
			// and keeps whatever is already stored.
			List<Perk> options = roll(war, player.getUUID(), war.wave, player.getRandom());
			if (options.isEmpty()) {
				continue;
			}
			CompoundTag data = data(war, player.getUUID());
			ListTag list = new ListTag();
			for (Perk perk : options) {
				list.add(StringTag.valueOf(perk.id()));
			}
			// Replaces any earlier offer; OfferWave is what send reports as the offer's wave.
			data.put(KEY_OFFER, list);
			data.putInt(KEY_OFFER_WAVE, war.wave);
			WarManager.setDirty();
			// The choice screen is optional, but the chat line with the button is always sent so
			// the player can open it later.
			if (Config.FW_PERKS_POPUP.get()) {
				send(player, war, true);
			}
			player.sendSystemMessage(Component.literal("[Siege] ")
					.withStyle(ChatFormatting.GOLD)
					.append(Component.literal("Wave " + war.wave + " beaten: choose a perk before the next wave. ")
							.withStyle(ChatFormatting.GRAY))
					.append(button(war)));
		}
	}

	/**
	 * Clicking runs /siege perk with this war's id, which ends in openCommand.
	 */
	private static MutableComponent button(War war) {
		return Component.literal("[Choose a perk]").withStyle(style -> style
				.withColor(ChatFormatting.LIGHT_PURPLE)
				.withBold(true)
				.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/siege perk " + war.id))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
						Component.literal("One of three perks, until the siege ends. Not chosen in time: a random one."))));
	}

	/**
	 * Up to three distinct options, weighted by wave: each roll picks a rarity
	 * with the configured odds, then a concrete perk of that rarity, falling
	 * back to lower, then higher rarities when a pool is empty.
	 */
	private static List<Perk> roll(War war, UUID player, int wave, RandomSource random) {
		// On a wither siege Ashen Ward takes the first slot when allowed and not yet owned,
		// leaving two random slots; the taken list then stops pickOf from drawing it again.
		int[] odds = chances(wave);
		List<Perk> result = new ArrayList<>();
		Perk ward = perk(ASHEN_WARD);
		if (ward != null && allowed(ward) && witherSiege(war) && count(war, player, ASHEN_WARD) == 0) {
			result.add(ward);
		}
		for (int slot = result.size(); slot < 3; slot++) {
			// With rare 30 and epic 10: rolls 0 to 9 give EPIC, 10 to 39 give RARE and 40 to 99
			// give COMMON.
			int roll = random.nextInt(100);
			Rarity rarity = roll < odds[1] ? Rarity.EPIC
					: roll < odds[1] + odds[0] ? Rarity.RARE : Rarity.COMMON;
			Perk pick = null;
			// Searches from the rolled rarity down to COMMON, then upward; e.g. a RARE roll with
			// no rare left tries COMMON, then EPIC.
			for (int r = rarity.ordinal(); r >= 0 && pick == null; r--) {
				pick = pickOf(war, player, Rarity.values()[r], result, random);
			}
			for (int r = rarity.ordinal() + 1; r < Rarity.values().length && pick == null; r++) {
				pick = pickOf(war, player, Rarity.values()[r], result, random);
			}
			// A null pick means all pools are empty, so the result can hold fewer than three
			// perks.
			if (pick != null) {
				result.add(pick);
			}
		}
		return result;
	}

	private static Perk pickOf(War war, UUID player, Rarity rarity, List<Perk> taken, RandomSource random) {
		List<Perk> pool = new ArrayList<>();
		for (Perk perk : PERKS) {
			if (perk.rarity() != rarity || taken.contains(perk) || !allowed(perk)) {
				continue;
			}
			int have = count(war, player, perk.id());
			// E.g. Thick Skin held 4 times is out, Thick Skin held 3 times stays, Bloodthirst held
			// once is out.
			boolean maxed = rarity == Rarity.COMMON && !ASHEN_WARD.equals(perk.id()) ? have >= MAX_STACK : have > 0;
			if (maxed) {
				continue;
			}
			if (ASHEN_WARD.equals(perk.id()) && !witherSiege(war)) {
				continue;
			}
			pool.add(perk);
		}
		// Uniform choice inside the pool; rarity weighting happened in roll.
		return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
	}

	/**
	 * Sends (or re-sends) the player their current options.
	 */
	private static void send(ServerPlayer player, War war, boolean auto) {
		// Rebuilds the options from the stored offer, so a re-send after a restart shows the same
		// choices; unknown ids are skipped and each option carries the current owned count.
		CompoundTag data = data(war, player.getUUID());
		ListTag offer = data.getList(KEY_OFFER, Tag.TAG_STRING);
		List<PerkOfferPayload.Option> options = new ArrayList<>();
		for (int i = 0; i < offer.size(); i++) {
			Perk perk = perk(offer.getString(i));
			if (perk != null) {
				options.add(new PerkOfferPayload.Option(perk.id(), perk.name(), perk.rarity().ordinal(),
						perk.text(), count(war, player.getUUID(), perk.id())));
			}
		}
		long now = WarManager.now(player.server);
		// Rounds the remaining ticks up to whole seconds: 21 ticks give 2, 20 ticks give 1; a
		// negative nextWaveTick or a tick already past gives 0.
		int seconds = war.nextWaveTick >= 0
				? (int) Math.max(0, (war.nextWaveTick - now + 19) / 20)
				: 0;
		// auto is true when sent from offer and false when requested by command.
		Net.sendToPlayer(player, new PerkOfferPayload(war.id, data.getInt(KEY_OFFER_WAVE),
				seconds, auto, options, ownedList(war, player.getUUID())));
	}

	/**
	 * Names in PERKS order with a stack suffix, e.g. "Thick Skin x2" for a count of 2.
	 */
	private static List<String> ownedList(War war, UUID player) {
		List<String> result = new ArrayList<>();
		for (Perk perk : PERKS) {
			int have = count(war, player, perk.id());
			if (have > 0) {
				result.add(perk.name() + (have > 1 ? " x" + have : ""));
			}
		}
		return result;
	}

	/**
	 * The /siege perk command. Returns the feedback to show, or null when the
	 * choice screen was sent.
	 */
	public static Component openCommand(ServerPlayer player, int warId) {
		War war = WarManager.get(warId);
		if (!enabled() || war == null || !war.isSiege() || !war.isRunning()) {
			return Component.literal("That siege is over.").withStyle(ChatFormatting.RED);
		}
		// getCompound does not create the entry, so a player without perk data is not added by
		// running the command.
		CompoundTag data = war.perks.getCompound(player.getUUID().toString());
		// With no pending offer the command reports owned perks instead of opening the screen.
		if (data.getList(KEY_OFFER, Tag.TAG_STRING).isEmpty()) {
			List<String> owned = ownedList(war, player.getUUID());
			return Component.literal(owned.isEmpty()
					? "No perk to choose right now."
					: "Your perks: " + String.join(", ", owned) + ".")
					.withStyle(ChatFormatting.GRAY);
		}
		send(player, war, false);
		return null;
	}

	/**
	 * The index comes from the client; out-of-range values are ignored without a message.
	 */
	public static void choose(ServerPlayer player, int warId, int index) {
		War war = WarManager.get(warId);
		if (war == null || !war.isRunning() || !enabled()) {
			return;
		}
		CompoundTag data = war.perks.getCompound(player.getUUID().toString());
		ListTag offer = data.getList(KEY_OFFER, Tag.TAG_STRING);
		// An empty offer means it was already granted, for example by onWaveStart at the start of
		// the wave, or never made.
		if (offer.isEmpty()) {
			player.displayClientMessage(Component.literal(
					"Too late: the perk was already picked.").withStyle(ChatFormatting.RED), true);
			return;
		}
		if (index < 0 || index >= offer.size()) {
			return;
		}
		Perk perk = perk(offer.getString(index));
		if (perk != null) {
			grant(player, war, perk, false);
		}
	}

	/**
	 * Removing the offer first makes any later choose for the same offer answer "Too late"; the
	 * count is incremented by one, and apply rebuilds the modifiers at once.
	 */
	private static void grant(ServerPlayer player, War war, Perk perk, boolean random) {
		CompoundTag data = data(war, player.getUUID());
		data.remove(KEY_OFFER);
		CompoundTag owned = owned(war, player.getUUID());
		owned.putInt(perk.id(), owned.getInt(perk.id()) + 1);
		WarManager.setDirty();
		int have = owned.getInt(perk.id());
		player.sendSystemMessage(Component.literal("[Siege] ").withStyle(ChatFormatting.GOLD)
				.append(Component.literal(random ? "No perk chosen, you got " : "Perk: ")
						.withStyle(ChatFormatting.GRAY))
				.append(Component.literal(perk.name() + (have > 1 ? " x" + have : ""))
						.withStyle(perk.rarity().color, ChatFormatting.BOLD))
				.append(Component.literal(" (" + perk.rarity().label.toLowerCase(Locale.ROOT) + "): " + perk.text())
						.withStyle(ChatFormatting.GRAY)));
		// Epic perks play the level-up sound, others the orb pickup, and commons use pitch 1 while
		// rarer ones use 1.3.
		player.level().playSound(null, player.blockPosition(),
				perk.rarity() == Rarity.EPIC ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
				SoundSource.PLAYERS, 0.8f, perk.rarity() == Rarity.COMMON ? 1f : 1.3f);
		apply(player, war);
	}

	/**
	 * Wave start: players who did not choose get a random perk from their
	 * offer. Offline players get it stored as well.
	 */
	static void onWaveStart(ServerLevel level, War war) {
		// Iterates a copy of the keys because grant and owned write into the perk tag while the
		// loop runs.
		for (String key : List.copyOf(war.perks.getAllKeys())) {
			CompoundTag data = war.perks.getCompound(key);
			ListTag offer = data.getList(KEY_OFFER, Tag.TAG_STRING);
			if (offer.isEmpty()) {
				continue;
			}
			// The random option is chosen before the key is parsed; a key that is not a UUID is
			// skipped with its offer left in place.
			Perk perk = perk(offer.getString(level.getRandom().nextInt(offer.size())));
			UUID uuid;
			try {
				uuid = UUID.fromString(key);
			} catch (IllegalArgumentException e) {
				continue;
			}
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
			// An offer holding an unknown id is dropped without granting anything.
			if (perk == null) {
				data.remove(KEY_OFFER);
			} else if (player != null) {
				grant(player, war, perk, true);
			} else {
				// Offline players get the count stored without a message; their modifiers are
				// built by tick once they are back in range.
				data.remove(KEY_OFFER);
				CompoundTag owned = owned(war, uuid);
				owned.putInt(perk.id(), owned.getInt(perk.id()) + 1);
			}
			WarManager.setDirty();
		}
	}

	/**
	 * Reapplies the persistent effects and reconciles the attribute bonuses.
	 * Modifiers are always rebuilt from the stored counts.
	 */
	static void tick(ServerLevel level, War war, long now) {
		// Nothing to do when no player has perk data or the war has stopped.
		if (war.perks.isEmpty() || !war.isRunning()) {
			return;
		}
		// Expired marks are pruned only when now mod 100 is below 20, e.g. 1205 prunes and 1250
		// does not; onHit checks expiry itself, so stale entries are never counted.
		if (now % 100 < 20) {
			MARKS.values().removeIf(until -> until < level.getGameTime());
		}
		// Defender NPCs are looked up lazily, at most once per call, and only when some player has
		// Warlord's Presence.
		List<Mob> npcs = null;
		Settlement settlement = SettlementSieges.settlement(level, war);
		for (String key : war.perks.getAllKeys()) {
			UUID uuid;
			try {
				uuid = UUID.fromString(key);
			} catch (IllegalArgumentException e) {
				continue;
			}
			// Offline players keep their data and are skipped.
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
			if (player == null) {
				continue;
			}
			if (warOf(player) != war) {
				// Left the area: strip the bonuses, keep the perks.
				clear(player);
				continue;
			}
			// Runs on every call; setStat only rewrites a modifier whose amount changed, so this
			// is cheap when nothing changed.
			apply(player, war);
			if (!player.isAlive()) {
				continue;
			}
			if (count(war, uuid, FIRE_WARD) > 0) {
				MobEffectInstance fire = player.getEffect(MobEffects.FIRE_RESISTANCE);
				// Re-applies when the effect is missing or has under 60 ticks left; a negative
				// duration, which marks an infinite effect, is left alone.
				if (fire == null || fire.getDuration() >= 0 && fire.getDuration() < 60) {
					player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0, true, false, true));
				}
			}
			int stomach = count(war, uuid, IRON_STOMACH);
			if (stomach > 0) {
				player.removeEffect(MobEffects.HUNGER);
				player.removeEffect(MobEffects.POISON);
				// Feeds one point per Iron Stomach stack in each window, capped at the full bar of
				// 20; e.g. 2 stacks at 19 food give 20.
				if (now % 400 < 20) {
					player.getFoodData().setFoodLevel(Math.min(20, player.getFoodData().getFoodLevel() + stomach));
				}
			}
			if (count(war, uuid, UNBREAKABLE) > 0) {
				player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
				player.removeEffect(MobEffects.WEAKNESS);
			}
			if (count(war, uuid, ASHEN_WARD) > 0) {
				player.removeEffect(MobEffects.WITHER);
			}
			if (count(war, uuid, WARLORDS_PRESENCE) > 0) {
				if (npcs == null) {
					npcs = WarChest.defenderNpcs(level, war, settlement);
				}
				for (Mob mob : npcs) {
					if (mob.distanceToSqr(player) <= WARLORD_RANGE * WARLORD_RANGE && !mob.getUUID().equals(war.commander)) {
						mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, true));
					}
				}
			}
		}
	}

	/**
	 * Amounts scale with counts: 3 Thick Skin give +6 armor, 2 Swift Step give +0.14 multiply-base
	 * speed, and any Unbreakable gives a flat +1 knockback resistance.
	 */
	private static void apply(ServerPlayer player, War war) {
		UUID uuid = player.getUUID();
		setStat(player, Attributes.ARMOR, ARMOR_ID, count(war, uuid, THICK_SKIN) * THICK_SKIN_ARMOR, Modifiers.Op.ADD);
		setStat(player, Attributes.MAX_HEALTH, HEALTH_ID, count(war, uuid, SECOND_WIND) * SECOND_WIND_HEALTH, Modifiers.Op.ADD);
		setStat(player, Attributes.MOVEMENT_SPEED, SPEED_ID, count(war, uuid, SWIFT_STEP) * SWIFT_STEP_SPEED, Modifiers.Op.MULTIPLY_BASE);
		setStat(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID, count(war, uuid, SHARPENED_EDGE) * SHARPENED_EDGE_DAMAGE, Modifiers.Op.ADD);
		setStat(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID, count(war, uuid, QUICK_HANDS) * QUICK_HANDS_SPEED, Modifiers.Op.MULTIPLY_BASE);
		setStat(player, Attributes.KNOCKBACK_RESISTANCE, FOOTING_ID, count(war, uuid, SURE_FOOTING) * SURE_FOOTING_KNOCKBACK, Modifiers.Op.ADD);
		setStat(player, Attributes.KNOCKBACK_RESISTANCE, UNBREAKABLE_ID, count(war, uuid, UNBREAKABLE) > 0 ? 1 : 0, Modifiers.Op.ADD);
	}

	/**
	 * Zero amounts make setStat remove each modifier; the owned counts stay, so apply can restore
	 * them later.
	 */
	private static void clear(ServerPlayer player) {
		setStat(player, Attributes.ARMOR, ARMOR_ID, 0, Modifiers.Op.ADD);
		setStat(player, Attributes.MAX_HEALTH, HEALTH_ID, 0, Modifiers.Op.ADD);
		setStat(player, Attributes.MOVEMENT_SPEED, SPEED_ID, 0, Modifiers.Op.MULTIPLY_BASE);
		setStat(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID, 0, Modifiers.Op.ADD);
		setStat(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID, 0, Modifiers.Op.MULTIPLY_BASE);
		setStat(player, Attributes.KNOCKBACK_RESISTANCE, FOOTING_ID, 0, Modifiers.Op.ADD);
		setStat(player, Attributes.KNOCKBACK_RESISTANCE, UNBREAKABLE_ID, 0, Modifiers.Op.ADD);
	}

	/**
	 * A missing attribute on the player is ignored.
	 */
	private static void setStat(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id,
			double amount, Modifiers.Op op) {
		AttributeInstance instance = player.getAttribute(attribute);
		if (instance == null) {
			return;
		}
		// A zero amount removes the modifier; health is then clamped to the new maximum so losing
		// Second Wind does not leave health above max.
		if (amount == 0) {
			if (Modifiers.has(instance, id)) {
				Modifiers.remove(instance, id);
				if (player.getHealth() > player.getMaxHealth()) {
					player.setHealth(player.getMaxHealth());
				}
			}
			return;
		}
		// The stored amount is compared exactly, and a different amount is handed to
		// Modifiers.setTransient with the given operation.
		AttributeModifier current = Modifiers.get(instance, id);
		if (current == null || Modifiers.amount(current) != amount) {
			// Only touch the modifier when the amount changed.
			Modifiers.setTransient(instance, id, amount, op);
		}
	}

	/**
	 * Siege over: remove every bonus from online players.
	 */
	static void onFinish(ServerLevel level, War war) {
		// Only online players are cleared here; keys that are not UUIDs are skipped.
		for (String key : war.perks.getAllKeys()) {
			try {
				ServerPlayer player = level.getServer().getPlayerList().getPlayer(UUID.fromString(key));
				if (player != null) {
					clear(player);
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	/**
	 * Damage taken by a defending player during a live siege.
	 */
	public static float onPlayerHurt(LivingEntity victim, DamageSource source) {
		// Returns a multiplier for the incoming damage: 1 leaves it unchanged and 0 cancels it.
		if (!(victim instanceof ServerPlayer player)) {
			return 1f;
		}
		War war = warOf(player);
		if (war == null) {
			return 1f;
		}
		UUID uuid = player.getUUID();
		float factor = 1f;
		// Each Sure Footing stack removes 25% of fall damage, clamped at 0: 2 stacks give 0.5, 4
		// stacks give 0.
		if (source.is(DamageTypeTags.IS_FALL)) {
			factor *= (float) Math.max(0, 1 - count(war, uuid, SURE_FOOTING) * SURE_FOOTING_FALL);
		}
		// Bonuses multiply: a projectile hit with Shield Wall and Unbreakable gives 0.75 × 0.8 =
		// 0.6.
		if (source.getDirectEntity() instanceof Projectile
				&& count(war, uuid, SHIELD_WALL) > 0) {
			factor *= SHIELD_WALL_FACTOR;
		}
		if (count(war, uuid, UNBREAKABLE) > 0) {
			factor *= UNBREAKABLE_FACTOR;
		}
		// Wither damage is cancelled entirely regardless of other factors, and the effect is
		// stripped at once.
		if (source.is(DamageTypes.WITHER)
				&& count(war, uuid, ASHEN_WARD) > 0) {
			player.removeEffect(MobEffects.WITHER);
			return 0f;
		}
		return factor;
	}

	/**
	 * Damage multiplier for hits on a victim, including hits by a defending
	 * player during a live siege.
	 */
	public static float onHit(LivingEntity victim, Entity attacker, DamageSource source, float amount) {
		// Hunter's Eye marks boost hits from any attacker, NPC defenders included, so this check
		// comes before the attacker type test.
		float factor = 1f;
		Long mark = MARKS.get(victim.getUUID());
		if (mark != null && mark >= victim.level().getGameTime()) {
			factor *= HUNTERS_EYE_FACTOR;
		}
		// While a thunderclap is dealing its damage, player bonuses are skipped, so those hits
		// gain no multipliers, marks or heals and do not count toward the next clap.
		if (!(attacker instanceof ServerPlayer player) || clapping) {
			return factor;
		}
		War war = warOf(player);
		if (war == null || !WarChest.isAttacker(war, victim)) {
			return factor;
		}
		UUID uuid = player.getUUID();
		Entity direct = source.getDirectEntity();
		boolean projectile = direct instanceof Projectile;
		// Direct hits by the player count as melee unless magic, fire or explosion damage.
		boolean melee = direct == player
				&& !source.is(DamageTypeTags.WITCH_RESISTANT_TO)
				&& !source.is(DamageTypeTags.IS_FIRE)
				&& !source.is(DamageTypeTags.IS_EXPLOSION);
		int aim = count(war, uuid, STEADY_AIM);
		if (projectile && aim > 0) {
			// Each Steady Aim stack adds 15%: 2 stacks give a factor of 1.30.
			factor *= (float) (1 + aim * STEADY_AIM_BONUS);
		}
		// E.g. a victim at 5 of 20 health is under the threshold of 6 and takes 1.5 times the
		// damage.
		if (count(war, uuid, EXECUTIONER) > 0 && victim.getHealth() < victim.getMaxHealth() * EXECUTIONER_HEALTH) {
			factor *= EXECUTIONER_FACTOR;
		}
		if (count(war, uuid, BERSERKER) > 0) {
			// The Math.max guard avoids dividing by a max health below 1; at 5 of 20 health,
			// missing is 0.75 and the factor is 1 + 0.6 × 0.75 = 1.45.
			double missing = 1 - player.getHealth() / Math.max(1f, player.getMaxHealth());
			factor *= (float) (1 + BERSERKER_MAX * Math.max(0, Math.min(1, missing)));
		}
		if (count(war, uuid, HUNTERS_EYE) > 0) {
			// The mark is set after the factor above was read, so only later hits benefit from it;
			// every hit refreshes the 200-tick expiry.
			MARKS.put(victim.getUUID(), victim.level().getGameTime() + HUNTERS_EYE_TICKS);
			victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, (int) HUNTERS_EYE_TICKS, 0, false, false));
		}
		if (melee && count(war, uuid, VAMPIRIC_EDGE) > 0) {
			// Heals from the scaled damage, e.g. 8 damage with a factor of 1.45 heals 8 × 1.45 ×
			// 0.15 = 1.74.
			player.heal(amount * factor * VAMPIRIC_SHARE);
		}
		if (melee && count(war, uuid, THUNDERCLAP) > 0) {
			// Counts melee hits per defender; the fifth removes the counter and fires, so the
			// count starts again from 0.
			int hits = CLAP_HITS.getOrDefault(uuid, 0) + 1;
			if (hits >= THUNDERCLAP_HITS) {
				CLAP_HITS.remove(uuid);
				thunderclap(player, war);
			} else {
				CLAP_HITS.put(uuid, hits);
			}
		}
		return factor;
	}

	private static void thunderclap(ServerPlayer player, War war) {
		ServerLevel level = player.serverLevel();
		// The bolt is visual only, so all damage comes from the loop below.
		LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
		if (bolt != null) {
			bolt.moveTo(player.getX(), player.getY(), player.getZ());
			bolt.setVisualOnly(true);
			level.addFreshEntity(bolt);
		}
		level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 0.5, player.getZ(),
				3, 1.5, 0.2, 1.5, 0);
		// The guard is reset in finally, so a failure while hurting targets cannot leave player
		// bonuses switched off.
		clapping = true;
		try {
			// The bounding box is grown by 4 blocks on each side, so the area is a box rather than
			// a sphere and only attackers of this war are hit.
			for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
					player.getBoundingBox().inflate(THUNDERCLAP_RANGE),
					entity -> entity.isAlive() && entity != player && WarChest.isAttacker(war, entity))) {
				target.hurt(level.damageSources().indirectMagic(player, player), THUNDERCLAP_DAMAGE);
				double dx = target.getX() - player.getX();
				double dz = target.getZ() - player.getZ();
				// Passing the negated offset pushes each target away from the player.
				target.knockback(0.8, -dx, -dz);
			}
		} finally {
			clapping = false;
		}
	}

	/**
	 * Highest priority lets Last Stand cancel the death before other listeners react to it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.level().isClientSide() || !enabled()) {
			return;
		}
		// A dying player only goes through Last Stand; killing a player never triggers Bloodthirst
		// or Plunderer.
		if (entity instanceof ServerPlayer player) {
			lastStand(event, player);
			return;
		}
		// getEntity is the responsible entity, so kills by the player's arrows or other
		// projectiles count.
		if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) {
			return;
		}
		War war = warOf(killer);
		if (war == null || !WarChest.isAttacker(war, entity)) {
			return;
		}
		UUID uuid = killer.getUUID();
		if (count(war, uuid, BLOODTHIRST) > 0 && killer.isAlive()) {
			killer.heal(BLOODTHIRST_HEAL);
		}
		if (count(war, uuid, PLUNDERER) > 0) {
			// Pays one extra reward of the configured mob coin amount for each qualifying kill.
			Coins.reward(killer, Config.COINS_EVENT_MOB.get(), "plunder");
		}
	}

	/**
	 * Killing blow on a defender during a live siege: survive once per wave
	 * with a pile of buffs.
	 */
	private static void lastStand(LivingDeathEvent event, ServerPlayer player) {
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return; // void and /kill stay lethal
		}
		War war = warOf(player);
		if (war == null || count(war, player.getUUID(), LAST_STAND) <= 0) {
			return;
		}
		CompoundTag data = data(war, player.getUUID());
		// Waves below 1 count as wave 1, and since a stored LastStand defaults to 0 it can never
		// match a fresh wave.
		int wave = Math.max(1, war.wave);
		if (data.getInt(KEY_LAST_STAND) == wave) {
			return; // already used this wave
		}
		data.putInt(KEY_LAST_STAND, wave);
		WarManager.setDirty();
		// Cancelling the death keeps the player alive; health is then set to 6, and Resistance III
		// (amplifier 2) and Regeneration II (amplifier 1) last 100 ticks, i.e. 5 seconds.
		event.setCanceled(true);
		player.setHealth(LAST_STAND_HEALTH);
		player.clearFire();
		player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 2));
		player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
		ServerLevel level = player.serverLevel();
		level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1, player.getZ(),
				40, 0.5, 1, 0.5, 0.3);
		level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1f, 1f);
		player.displayClientMessage(Component.literal("LAST STAND!")
				.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
	}
}
