package dev.lorvilor;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.NaturalFactions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holder for all mod settings; never instantiated. Every public static final field without an
 * initializer must be assigned exactly once during class initialization, so adding a field means
 * adding its definition too. Reading a ModConfigSpec value before its config is loaded throws, so
 * these are meant for use after loading.
 */
public final class Config {

    /** What an armed mob does when it runs out of ammo. */
    public enum OutOfAmmo { MELEE, KEEP_DISTANCE }

    /** Where messages are shown. */
    public enum MessageDisplay { CHAT, ACTION_BAR }

    /**
     * Enum settings are stored by constant name. Renaming or removing a constant means existing
     * config entries with the old name no longer match.
     */
    public enum UnreachableAction { BREAK_BLOCKS, CANCEL }

    public enum ClimbMethod { SCAFFOLDING, STAIRS, PILLAR }

    public enum BreachMode { TNT, EXPLODE, OFF }

    public enum Breakers { ALL_ATTACKERS, LEADER_AND_ENGINEERS, OFF }

    /** Who suppressive fire affects. */
    public enum SuppressionTargets { PLAYERS, MOBS, BOTH }

    /**
     * The firing profile of a weapon group: distances, movement and spread. One profile
     * serves all armed mobs whose gun type is listed in it.
     */
    public static final class ProfileConfig {
        public final String name;
        public final ExtraValue<List<? extends String>> types;
        public final ExtraValue<Double> maxRange;
        public final ExtraValue<Double> preferredDistance;
        public final ExtraValue<Double> retreatDistance;
        public final ExtraValue<Double> moveSpeed;
        public final ExtraValue<Double> spreadDegrees;

        /**
         * The numeric arguments are the defaults written to a new config, and types is the default
         * list. Every define here happens between push and pop, so all keys end up under the
         * section called name.
         */
        ProfileConfig(ModConfigSpec.Builder b, String name, String comment, List<String> types,
                      double maxRange, double preferredDistance, double retreatDistance,
                      double moveSpeed, double spreadDegrees) {
            this.name = name;
            // The comment is set before push so it is attached to the section rather than to its
            // first key.
            b.comment(comment).push(name);
            // The list may be empty. An empty list means no gun type selects this profile. New
            // entries default to "rifle", and the validator accepts any String element.
            var typesValue = b
                    .comment("Gun types (lowercase, as in the gunpack index) that use this profile.")
                    .defineListAllowEmpty("types", types, () -> "rifle", o -> o instanceof String);
            this.types = ExtraValue.gun(typesValue);
            // Accepted range is 2 to 128 blocks. The same bounds style is used for the other
            // distance keys below.
            var maxRangeValue = b
                    .comment("Maximum engagement distance in blocks. Also capped by how far the gun's bullet actually flies.")
                    .defineInRange("max_range", maxRange, 2.0, 128.0);
            this.maxRange = ExtraValue.gun(maxRangeValue);
            var preferredDistanceValue = b
                    .comment("Distance the mob tries to keep to its target. It walks closer if further away.")
                    .defineInRange("preferred_distance", preferredDistance, 1.0, 128.0);
            this.preferredDistance = ExtraValue.gun(preferredDistanceValue);
            // The range starts at 0 because 0 disables backing off. Nothing here ties it to
            // preferred_distance.
            var retreatDistanceValue = b
                    .comment("If the target comes closer than this, the mob backs off while shooting. 0 = never back off.")
                    .defineInRange("retreat_distance", retreatDistance, 0.0, 128.0);
            this.retreatDistance = ExtraValue.gun(retreatDistanceValue);
            var moveSpeedValue = b
                    .comment("Movement speed multiplier while approaching, retreating or repositioning.")
                    .defineInRange("move_speed", moveSpeed, 0.1, 2.0);
            this.moveSpeed = ExtraValue.gun(moveSpeedValue);
            // Two comment strings become two separate comment lines in the file.
            var spreadDegreesValue = b
                    .comment("Accuracy: random aim spread in degrees, on top of the gun's own spread. 0 = perfect aim.",
                            "Applies to every armed mob with this profile (guards, extra mobs, Faction Wars).")
                    .defineInRange("spread_degrees", spreadDegrees, 0.0, 30.0);
            this.spreadDegrees = ExtraValue.gun(spreadDegreesValue);
            // The pop must match the push above. Without it, every value defined afterwards on
            // this builder would be nested inside this profile's section.
            b.pop();
        }
    }

    private Config() {}

    /**
     * Static initializers run in textual order, so this builder must be declared before any code
     * that defines values on it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ---------------------------------------------------------------------------
    // Armed mobs
    // ---------------------------------------------------------------------------

    /**
     * Settings of one event: whether and how often it starts on its own, its size,
     * how far from the player it spawns and the gear score it needs.
     */
    public static final class EventSettings {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue chance;
        /**
         * Null when the event was built with a size of 0 or less.
         */
        public final ModConfigSpec.IntValue size;
        /**
         * Null together with maxDistance when the event was built with a negative minimum
         * distance.
         */
        public final ModConfigSpec.IntValue minDistance;
        public final ModConfigSpec.IntValue maxDistance;
        public final ModConfigSpec.IntValue minGearScore;

        /**
         * The sentinel arguments decide which keys exist. With size 0 or less, the size field
         * stays null and no size key is written. With minDistance below 0, both distance fields
         * are null and maxDistance is ignored. Callers must null-check size, minDistance and
         * maxDistance before use. The enabled, chance and minGearScore keys are always present.
         */
        EventSettings(ModConfigSpec.Builder b, String name,
                   String description,
                   boolean enabled, double chance, int size, String sizeComment,
                   int minDistance, int maxDistance, int minGearScore) {
            // The description is attached to the event's section, which is named by name.
            b.comment(description).push(name);
            this.enabled = b.define("enabled", enabled);
            // The chance applies independently per player and per check. For example, with 0.05
            // and 4 players, each check has an expected 0.2 starts.
            this.chance = b
                    .comment("Chance per check (every check_interval_seconds) and player. 0.05 = on average every 20 checks.")
                    .defineInRange("chance", chance, 0.0, 1.0);
            // A size of 0 or less means the event has no size setting.
            this.size = size > 0 ? b.comment(sizeComment).defineInRange("size", size, 1, 48) : null;
            // A negative minimum distance means the event has no distance settings.
            if (minDistance >= 0) {
                // Written only when minDistance is 0 or more. Its range begins at 0, so spawning
                // at the player's distance is allowed.
                this.minDistance = b.comment("Spawns at least this many blocks away from the player.")
                        .defineInRange("min_distance", minDistance, 0, 256);
                // The lower bound is 8, independent of min_distance. Nothing in this constructor
                // requires max_distance to be at least min_distance.
                this.maxDistance = b.comment("Spawns at most this many blocks away from the player (must be in loaded chunks).")
                        .defineInRange("max_distance", maxDistance, 8, 256);
            } else {
                this.minDistance = null;
                this.maxDistance = null;
            }
            // Range 0 to 100000, where 0 disables the gear-score requirement.
            this.minGearScore = b
                    .comment("Only starts on its own when the (group) gear score is at least this (see [faction_wars.rules.adaptive]).",
                            "0 = always. Ignored when adaptive is off and by /armedmobs event trigger.")
                    .defineInRange("min_gear_score", minGearScore, 0, 100000);
            // Closes the section opened by push(name). It must stay balanced, for the same reason
            // as in ProfileConfig.
            b.pop();
        }
    }

    /**
     * Each builder produces its own spec. A value defined on one builder appears only in the spec
     * that builder builds, so moving a definition to another builder moves it to a different
     * config.
     */
    private static final ModConfigSpec.Builder GUN_BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.Builder MAGIC_BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.Builder MEDIEVAL_BUILDER = new ModConfigSpec.Builder();

    // ----- Extra armed entities -----

    public static final ExtraValue<List<? extends String>> EXTRA_ENTITIES;
    /**
     * Chance values in this file are fractions in the 0 to 1 range, as with the event chance, not
     * percentages.
     */
    public static final ExtraValue<Double> EXTRA_GUN_CHANCE;
    public static final ExtraValue<Double> EXTRA_DROP_CHANCE;
    public static final ExtraValue<Boolean> EXTRA_AI_ENABLED;
    public static final ExtraValue<List<? extends String>> EXTRA_AI_EXCLUDED;

    // ----- Armed vanilla/modded mobs -----

    public static final ModConfigSpec.ConfigValue<List<? extends String>> VANILLA_EXTRA_ENTITIES;
    public static final ModConfigSpec.DoubleValue VANILLA_EXTRA_CHANCE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> VANILLA_EXTRA_WEAPONS;
    public static final ModConfigSpec.DoubleValue VANILLA_EXTRA_DROP_CHANCE;

    // ----- Custom AI combat -----

    public static final ExtraValue<List<? extends String>> ALLOWED_TYPES;
    public static final ExtraValue<List<? extends String>> WHITELIST;
    public static final ExtraValue<List<? extends String>> BLACKLIST;
    public static final ExtraValue<Integer> MIN_MAGAZINES;
    public static final ExtraValue<Integer> MAX_MAGAZINES;
    public static final ExtraValue<Double> AI_HEADSHOT_CHANCE;
    public static final ExtraValue<Double> MONSTER_SPREAD_DEGREES;
    public static final ExtraValue<Double> FRIENDLY_SPREAD_DEGREES;
    public static final ExtraValue<Boolean> SMART_FIRE_ENABLED;
    public static final ExtraValue<Double> SMART_FIRE_AUTO_RATE;
    public static final ExtraValue<Integer> SMART_FIRE_BURST_SHOTS;
    public static final ExtraValue<Double> SMART_FIRE_BURST_PAUSE;
    public static final ExtraValue<Double> SMART_FIRE_SEMI_RATE;
    public static final ExtraValue<Double> SMART_FIRE_SNIPER_RATE;
    public static final ExtraValue<Double> AI_RELOAD_TIME_MULTIPLIER;
    public static final ExtraValue<Double> AI_FRIENDLY_FIRE_WIDTH;
    /**
     * The action taken when an armed mob's ammo runs out, one of the OutOfAmmo constants.
     */
    public static final ExtraValue<OutOfAmmo> AI_OUT_OF_AMMO;

    // ----- Weapon profiles (used by all armed mobs) -----

    public static final ProfileConfig PROFILE_SNIPER;
    public static final ProfileConfig PROFILE_RIFLE;
    public static final ProfileConfig PROFILE_PISTOL;
    public static final ProfileConfig PROFILE_HEAVY;
    /**
     * The four profiles above, collected so code can iterate over them instead of naming each one.
     */
    public static final List<ProfileConfig> PROFILES;

    // ----- Suppressive fire -----

    public static final ExtraValue<Boolean> SUPPRESSION_ENABLED;
    public static final ExtraValue<List<? extends String>> SUPPRESSION_TYPES;
    public static final ExtraValue<SuppressionTargets> SUPPRESSION_TARGETS;
    public static final ExtraValue<Double> SUPPRESSION_SECONDS;
    public static final ExtraValue<Integer> SUPPRESSION_LEVEL;
    public static final ExtraValue<Integer> SUPPRESSION_MAX_LEVEL;
    public static final ExtraValue<Double> SUPPRESSION_RADIUS;

    public static final ExtraValue<String> PROFILE_FALLBACK;
    public static final ExtraValue<List<? extends String>> PROFILE_GUN_OVERRIDES;

    public static final ExtraValue<Double> MELEE_BULLET_RANGE;

    public static final ModConfigSpec.BooleanValue MESSAGES_ENABLED;
    public static final ModConfigSpec.EnumValue<MessageDisplay> MESSAGE_DISPLAY;
    public static final ModConfigSpec.IntValue STAND_DOWN_SECONDS;
    public static final ModConfigSpec.IntValue AGGRESSION_MEMORY_SECONDS;
    public static final ModConfigSpec.IntValue STRIKES_BEFORE_AGGRESSION;
    public static final ModConfigSpec.DoubleValue WARNING_SECONDS;
    public static final ModConfigSpec.BooleanValue LOWER_WEAPON_STANDS_DOWN;

    public static final ModConfigSpec.BooleanValue TRUCE_ENABLED;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TRUCE_ITEMS;
    public static final ModConfigSpec.IntValue TRUCE_BREAK_SECONDS;
    public static final ModConfigSpec.BooleanValue TRUCE_SURRENDER;

    public static final ModConfigSpec.BooleanValue REP_ENABLED;
    public static final ModConfigSpec.IntValue REP_KILL;
    public static final ModConfigSpec.IntValue REP_KILL_ENEMY_BONUS;
    public static final ModConfigSpec.IntValue REP_KILL_ALLY_PENALTY;
    public static final ModConfigSpec.DoubleValue REP_ARCH_MULTIPLIER;
    public static final ModConfigSpec.IntValue REP_CARAVAN_ARRIVED;
    public static final ModConfigSpec.IntValue REP_CARAVAN_TRADER_KILLED;
    public static final ModConfigSpec.IntValue REP_CARAVAN_RAID_BONUS;
    public static final ModConfigSpec.IntValue REP_WHITE_FLAG_ESCORT;
    public static final ModConfigSpec.IntValue REP_CARAVAN_TRADE;
    public static final ModConfigSpec.IntValue REP_SIEGE_WON;
    public static final ModConfigSpec.DoubleValue REP_DISCOUNT_FRIENDLY;
    public static final ModConfigSpec.DoubleValue REP_DISCOUNT_ALLIED;
    public static final ModConfigSpec.IntValue REP_BUYOUT_LIMIT;
    public static final ModConfigSpec.IntValue REP_ALLY_REINFORCEMENTS;
    /**
     * Typed by an enum in Reputation, so the set of allowed values follows that enum's constants.
     */
    public static final ModConfigSpec.EnumValue<Reputation.NaturalPeace> REP_NATURAL_PEACE;
    public static final ModConfigSpec.IntValue REP_FIXER_SECONDS;

    // ----- Mercenaries -----

    public static final ModConfigSpec.BooleanValue MERC_ENABLED;
    // ----- Teams (a player's squad) -----
    public static final ModConfigSpec.BooleanValue TEAMS_ENABLED;
    public static final ModConfigSpec.IntValue TEAMS_MAX_MEMBERS;
    public static final ModConfigSpec.BooleanValue TEAMS_FRIENDLY_FIRE;
    public static final ModConfigSpec.BooleanValue TEAMS_MERC_COMMANDS;
    public static final ModConfigSpec.IntValue MERC_MAX;
    public static final ModConfigSpec.DoubleValue MERC_CONTRACT_CHANCE;
    public static final ExtraValue<Integer> MERC_START_MAGAZINES;
    public static final ModConfigSpec.IntValue MERC_TELEPORT_DISTANCE;
    public static final ModConfigSpec.IntValue MERC_GUARD_RADIUS;
    public static final ModConfigSpec.IntValue MERC_WORK_RADIUS;
    public static final ModConfigSpec.IntValue MERC_REST_RADIUS;
    public static final ModConfigSpec.IntValue MERC_ENGAGE_RADIUS;
    public static final ModConfigSpec.IntValue MERC_ANIMAL_TARGET;
    public static final ModConfigSpec.IntValue MERC_MAX_CONTAINERS;
    public static final ModConfigSpec.DoubleValue MERC_CRAFT_SECONDS;
    public static final ModConfigSpec.BooleanValue MERC_KILLS_COUNT;

    public static final ModConfigSpec.IntValue TRUCE_SURRENDER_GRACE;
    public static final ModConfigSpec.DoubleValue TRUCE_PLUNDER_SHARE;
    public static final ModConfigSpec.IntValue TRUCE_PLUNDER_MAX_STACKS;
    public static final ModConfigSpec.DoubleValue TRUCE_PLUNDER_TACZ_SHARE;

    public static final ModConfigSpec.BooleanValue DISGUISE_ENABLED;
    public static final ModConfigSpec.BooleanValue DISGUISE_GUARDS_ATTACK;
    public static final ModConfigSpec.IntValue DISGUISE_BREAK_SECONDS;
    public static final ModConfigSpec.BooleanValue DISGUISE_FACTION_BANNERS;
    public static final ModConfigSpec.BooleanValue DISGUISE_ENEMIES_ATTACK;

    // ----- Resupply -----

    public static final ExtraValue<Boolean> RESUPPLY_EXTRA_MOBS;

    public static final ExtraValue<Boolean> RESUPPLY_ARMED_GUARDS;

    public static final ExtraValue<Integer> RESUPPLY_INTERVAL_SECONDS;

    public static final ExtraValue<Integer> RESUPPLY_MAGAZINES;

    public static final ExtraValue<Integer> RESUPPLY_MAX_MAGAZINES;

    public static final ExtraValue<Boolean> RESUPPLY_ANYWHERE;

    public static final ExtraValue<List<? extends String>> RESUPPLY_STRUCTURES;

    public static final ExtraValue<Integer> RESUPPLY_BELL_RADIUS;

    
    // ---------------------------------------------------------------------------
    // Faction Wars
    // ---------------------------------------------------------------------------

    public static final ModConfigSpec.BooleanValue FW_ENABLED;
    public static final ModConfigSpec.BooleanValue FW_RELATIONS_OUTSIDE_EVENTS;
    public static final ModConfigSpec.BooleanValue FW_VILLAGE_BANNERS;
    public static final ModConfigSpec.BooleanValue FW_FRIENDLY_FIRE;
    /**
     * Typed by NaturalFactions.Nameplate, the same enum as NAT_NAMEPLATE, so both accept the same
     * names.
     */
    public static final ModConfigSpec.EnumValue<NaturalFactions.Nameplate> FW_NAMEPLATES;
    public static final ModConfigSpec.BooleanValue NAT_ENABLED;
    public static final ModConfigSpec.EnumValue<NaturalFactions.Grouping> NAT_GROUPING;
    public static final ModConfigSpec.IntValue NAT_GROUP_RADIUS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NAT_SETTLEMENT_FAMILIES;
    public static final ModConfigSpec.IntValue NAT_SETTLEMENT_RADIUS;
    public static final ModConfigSpec.IntValue NAT_TERRITORY_SIZE;
    public static final ModConfigSpec.EnumValue<NaturalFactions.Nameplate> NAT_NAMEPLATE;
    public static final ModConfigSpec.BooleanValue NAT_KILLS_REP;

    public static final ModConfigSpec.IntValue FW_WAR_SIDE_GAP;

    public static final ExtraValue<Double> FW_WAR_GUN_CHANCE;

    public static final ExtraValue<Double> FW_DROP_CHANCE;

    public static final ModConfigSpec.IntValue FW_WAR_MAX_SECONDS;

    public static final ModConfigSpec.IntValue FW_WAR_CLEANUP_SECONDS;

    public static final ModConfigSpec.BooleanValue FW_WAR_SUN_PROTECTION;

    public static final ModConfigSpec.IntValue FW_SIEGE_COMMANDER_HEALTH;

    public static final ModConfigSpec.BooleanValue FW_SIEGE_COMMANDER_PLAYER_DAMAGE;

    // ----- Siege preparation -----

    public static final ModConfigSpec.ConfigValue<String> FW_SIEGE_PREP;

    // ----- Siege force sizing and pacing -----

    public static final ModConfigSpec.DoubleValue FW_SIEGE_STRENGTH;

    public static final ModConfigSpec.IntValue FW_SIEGE_STRAGGLER_SECONDS;

    public static final ModConfigSpec.IntValue FW_SIEGE_STRAGGLER_GIVE_UP;

    public static final ModConfigSpec.DoubleValue FW_SIEGE_WAVE_VANGUARD;

    public static final ModConfigSpec.DoubleValue FW_SIEGE_WAVE_ELITE;

    // ----- Siege melee tiering -----

    public static final ModConfigSpec.BooleanValue FW_SIEGE_MELEE;

    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_VILLAGE_TIER;

    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_CASTLE_TIER;

    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_BASE_TIER;

    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_ELITE_TIER;

    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_BONUS_HEALTH;

    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_BONUS_ARMOR;

    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_UPGRADE_WEIGHT;

    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_LOWER_CHANCE;

    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_ARMOR_CHANCE;

    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_LEADER_HEALTH;

    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_LEADER_ARMOR;

    // ----- Siege rewards -----

    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_HEAL;

    // ----- War chest -----

    public static final ModConfigSpec.BooleanValue FW_WAR_CHEST;

    public static final ModConfigSpec.BooleanValue FW_WAR_CHEST_SCALING;

    /** Price setting per key, in insertion order. */
    public static final Map<String, ModConfigSpec.IntValue> FW_WAR_CHEST_PRICES = new LinkedHashMap<>();
    /**
     * These price settings are separate fields, while FW_WAR_CHEST_PRICES keeps price settings by
     * key in insertion order for iteration.
     */
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_BRIBE;
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_MILITIA;
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_BANNERS;
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_SELLSWORDS;
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_SALLY;

    // ---------------------------------------------------------------------------
    // Perks
    // ---------------------------------------------------------------------------

    public static final ModConfigSpec.BooleanValue FW_PERKS;
    public static final ModConfigSpec.BooleanValue FW_PERKS_POPUP;
    public static final ModConfigSpec.ConfigValue<String> FW_PERKS_RARE;
    public static final ModConfigSpec.ConfigValue<String> FW_PERKS_EPIC;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_PERKS_DISABLED;

    // ----- More siege rewards -----

    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_BREAD;
    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_CLEANSE;
    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_ARROWS;
    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_MAGAZINES;
    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_REPAIR;
    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_MANA;
    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_HEAL_GUARDS;

    // ---------------------------------------------------------------------------
    // Settlements
    // ---------------------------------------------------------------------------

    public static final ModConfigSpec.IntValue FW_SETTLE_GATE_CHARGES;
    public static final ModConfigSpec.BooleanValue FW_SETTLE_ENABLED;
    public static final ModConfigSpec.IntValue FW_SETTLE_BLOCKS_PER_TICK;
    public static final ModConfigSpec.BooleanValue FW_SETTLE_NO_MONSTERS;
    public static final ModConfigSpec.BooleanValue FW_SETTLE_PROTECTION;
    public static final ModConfigSpec.BooleanValue FW_SETTLE_PROTECT_CONTAINERS;
    public static final ModConfigSpec.BooleanValue FW_SETTLE_RESIDENTS;
    public static final ModConfigSpec.IntValue FW_SETTLE_RESPAWN_MINUTES;
    public static final ModConfigSpec.DoubleValue FW_SETTLE_GUARD_MULTIPLIER;
    public static final ModConfigSpec.IntValue FW_SETTLE_KNIGHTS;
    public static final ModConfigSpec.IntValue FW_SETTLE_KNIGHT_RESPAWN_MINUTES;
    public static final ModConfigSpec.DoubleValue FW_SETTLE_KNIGHT_PARRY;

    public static final ModConfigSpec.IntValue FW_SETTLE_KNIGHT_HEALTH;

    public static final ModConfigSpec.IntValue FW_SETTLE_GUARD_ALERT_RADIUS;
    public static final ModConfigSpec.BooleanValue FW_SETTLE_NATURAL;

    public static final ModConfigSpec.IntValue FW_SETTLE_NATURAL_SPAWN_DISTANCE;

    /**
     * Kept as a String rather than a number, so its content is interpreted by the code that reads
     * it.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_NATURAL_VILLAGE_RADIUS;

    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_NATURAL_CASTLE_RADIUS;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_SETTLE_NATURAL_FACTIONS;

    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_GATE_COSTS;

    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_GUARD_COSTS;

    public static final ModConfigSpec.IntValue FW_SETTLE_BARRACKS_COST;

    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_SCORE_VILLAGE;

}
