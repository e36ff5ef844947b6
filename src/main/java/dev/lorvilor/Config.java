/*
 * Registers every option of the mod on four ModConfigSpec builders and keeps the returned value
 * handles in public static final fields for the rest of the code to read. The static block runs
 * once, in text order. It pushes nested tables, defines each key with its default and its range or
 * element validator, and pops back out. It also hands the builders to helper types (ProfileConfig,
 * EventSettings, ArmedGuardConfig and the two integration configs). The four build() calls close
 * the block, so a define placed after them would reach no spec. Gun and magic values are wrapped
 * by ExtraValue before they are stored. Static helpers then test entity types against the
 * extra-mob lists and supply the validators those lists use.
 */
package dev.lorvilor;

import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.IronSpellsConfig;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.compat.MedievalConfig;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.AdaptiveStyles;
import dev.lorvilor.factions.GearTiers;
import dev.lorvilor.factions.NaturalFactions;
import dev.lorvilor.factions.Notices;
import dev.lorvilor.factions.SiegeWaves;
import dev.lorvilor.factions.WarPerks;
import dev.lorvilor.guard.ArmedGuardConfig;
import dev.lorvilor.settlement.NaturalSettlements;
import dev.lorvilor.settlement.SettlementCosts;
import dev.lorvilor.settlement.SettlementType;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.VanillaWeapons;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holder for all mod settings; never instantiated. Every public static final field without an
 * initializer must be assigned exactly once during class initialization, so adding a field means
 * adding its definition too. Reading a ModConfigSpec value before its config is loaded throws, so
 * these are meant for use after loading.
 *
 * Holds every setting of the mod in four specs, one per builder (BUILDER, GUN_BUILDER,
 * MAGIC_BUILDER, MEDIEVAL_BUILDER). The spec texts call their files common.toml, guns.toml,
 * magic.toml and medieval.toml. All fields are static finals, so each must be assigned exactly
 * once in the static block. The order of the define calls there is the order of the keys in the
 * files. A value is read through its spec, so it is only usable once that spec is loaded.
 */
public final class Config {

    /** What an armed mob does when it runs out of ammo. */
    public enum OutOfAmmo { MELEE, KEEP_DISTANCE }

    /** Where messages are shown. */
    public enum MessageDisplay { CHAT, ACTION_BAR }

    /**
     * Values of FW_SIEGE_UNREACHABLE, default BREAK_BLOCKS. defineEnum keeps the constant's name
     * in the file, so renaming a constant leaves existing files holding a name the enum no longer
     * has. The help text says CANCEL is what applies whenever breakers is OFF or mob griefing is
     * disabled.
     */
    public enum UnreachableAction { BREAK_BLOCKS, CANCEL }

    /**
     * Values of FW_SIEGE_CLIMB_METHOD, default SCAFFOLDING. The help text says a method that can't
     * be used at a spot falls back to PILLAR. As with every enum here, the constant names are the
     * accepted file values.
     */
    public enum ClimbMethod { SCAFFOLDING, STAIRS, PILLAR }

    /**
     * Values of FW_SIEGE_BREACH, default EXPLODE. TNT places a charge. EXPLODE has the engineer
     * blow himself up and is the mode that FW_SIEGE_FUSE_SECONDS, FW_SIEGE_EXPLODE_AT_COMMANDER
     * and FW_SIEGE_ENGINEER_DAMAGE refer to. OFF disables blasting.
     */
    public enum BreachMode { TNT, EXPLODE, OFF }

    /**
     * Values of FW_SIEGE_BREAKERS, default LEADER_AND_ENGINEERS. By the engineers_per_wave text,
     * only that constant makes FW_SIEGE_ENGINEERS matter; ALL_ATTACKERS spawns no engineers.
     */
    public enum Breakers { ALL_ATTACKERS, LEADER_AND_ENGINEERS, OFF }

    /** Who suppressive fire affects. */
    public enum SuppressionTargets { PLAYERS, MOBS, BOTH }

    /**
     * The firing profile of a weapon group: distances, movement and spread. One profile
     * serves all armed mobs whose gun type is listed in it.
     */
    public static final class ProfileConfig {
        /**
         * Also the name of the table this profile pushes, so the sniper keys live in guns.toml
         * under [profiles.sniper]. The four names used by the instances are exactly the set that
         * both the fallback validator and isValidOverride accept.
         */
        public final String name;
        /**
         * Gun type names that select this profile. Validation only checks that each element is a
         * String, so case and spelling are not checked when the file loads.
         */
        public final ExtraValue<List<? extends String>> types;
        /**
         * Each of the five numeric settings is bounded by its own defineInRange call in the
         * constructor. For example, retreat_distance may be 0, while max_range can't go below 2
         * blocks.
         */
        public final ExtraValue<Double> maxRange;
        public final ExtraValue<Double> preferredDistance;
        public final ExtraValue<Double> retreatDistance;
        public final ExtraValue<Double> moveSpeed;
        public final ExtraValue<Double> spreadDegrees;

        /**
         * Adds one table named after the profile to b, defines its six keys there and pops back,
         * so consecutive profiles become siblings inside whatever table b had pushed (profiles,
         * for the four instances in the static block). Each raw handle from b is wrapped with
         * ExtraValue.gun before it is stored. The fields are final, so each is assigned exactly
         * once here; adding a setting means adding both the field and its define.
         */
        ProfileConfig(ModConfigSpec.Builder b, String name, String comment, List<String> types,
                      double maxRange, double preferredDistance, double retreatDistance,
                      double moveSpeed, double spreadDegrees) {
            this.name = name;
            // This push and the pop at the end must stay paired; without the pop the next
            // profile's table would nest inside this one.
            b.comment(comment).push(name);
            // The supplier gives "rifle" as the sample element for a new entry.
            // defineListAllowEmpty accepts an empty list as valid.
            var typesValue = b
                    .comment("Gun types (lowercase, as in the gunpack index) that use this profile.")
                    .defineListAllowEmpty("types", types, () -> "rifle", o -> o instanceof String);
            this.types = ExtraValue.gun(typesValue);
            // Bounded to 2..128 blocks. The defaults passed in are 64 for sniper, 32 for rifle, 16
            // for pistol and 48 for heavy.
            var maxRangeValue = b
                    .comment("Maximum engagement distance in blocks. Also capped by how far the gun's bullet actually flies.")
                    .defineInRange("max_range", maxRange, 2.0, 128.0);
            this.maxRange = ExtraValue.gun(maxRangeValue);
            // Bounded to 1..128. With the rifle defaults (max 32, preferred 20, retreat 8), the
            // help texts describe a mob that holds about 20 blocks away and backs off once the
            // target is nearer than 8.
            var preferredDistanceValue = b
                    .comment("Distance the mob tries to keep to its target. It walks closer if further away.")
                    .defineInRange("preferred_distance", preferredDistance, 1.0, 128.0);
            this.preferredDistance = ExtraValue.gun(preferredDistanceValue);
            var retreatDistanceValue = b
                    .comment("If the target comes closer than this, the mob backs off while shooting. 0 = never back off.")
                    .defineInRange("retreat_distance", retreatDistance, 0.0, 128.0);
            this.retreatDistance = ExtraValue.gun(retreatDistanceValue);
            // Multiplier from 0.1 to 2.0. Heavy gets the lowest default, 0.6, which is what its
            // table comment calls "moves slower"; pistol gets the highest, 0.9.
            var moveSpeedValue = b
                    .comment("Movement speed multiplier while approaching, retreating or repositioning.")
                    .defineInRange("move_speed", moveSpeed, 0.1, 2.0);
            this.moveSpeed = ExtraValue.gun(moveSpeedValue);
            // Per the ai texts, this is added to the gun's own spread and to
            // monster_spread_degrees or friendly_spread_degrees. A monster on the pistol profile
            // therefore aims with 3.0 + 2.0 = 5.0 extra degrees by default.
            var spreadDegreesValue = b
                    .comment("Accuracy: random aim spread in degrees, on top of the gun's own spread. 0 = perfect aim.",
                            "Applies to every armed mob with this profile (guards, extra mobs, Faction Wars).")
                    .defineInRange("spread_degrees", spreadDegrees, 0.0, 30.0);
            this.spreadDegrees = ExtraValue.gun(spreadDegreesValue);
            // Returns b to the enclosing table, so the caller can construct the next profile or
            // pop profiles itself.
            b.pop();
        }
    }

    /**
     * No instances are made. Every member is static and is filled by the static block when the
     * class is first initialized.
     */
    private Config() {}

    /**
     * Collects the common keys. Static initializers run in text order, and this is declared above
     * the static block, so it already exists when the block defines into it.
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
        /**
         * Defined for every event. It sits in the per-event table together with the other fields.
         */
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue chance;
        /**
         * Null when the event was built with size <= 0 (siege and caravan), so a reader must check
         * it before calling get().
         */
        public final ModConfigSpec.IntValue size;
        /**
         * Null together with maxDistance when the event was built with a negative minDistance. Of
         * the five instances, only siege passes -1.
         */
        public final ModConfigSpec.IntValue minDistance;
        public final ModConfigSpec.IntValue maxDistance;
        public final ModConfigSpec.IntValue minGearScore;

        /**
         * Builds one event's table inside the table b currently has pushed (events, in the static
         * block). enabled, chance and min_gear_score are defined every time. size and the two
         * distances depend on sentinel arguments, so siege gets neither and caravan gets only the
         * distances. sizeComment is read only when size > 0, which is why the siege and caravan
         * calls can pass null for it.
         */
        EventSettings(ModConfigSpec.Builder b, String name,
                   String description,
                   boolean enabled, double chance, int size, String sizeComment,
                   int minDistance, int maxDistance, int minGearScore) {
            // Paired with the pop at the end. The static block pushes battle, hunt and ambush a
            // second time afterwards, appending more keys to these same tables.
            b.comment(description).push(name);
            // Defined without a comment, so the file shows just the key; the description passed to
            // push labels the table.
            this.enabled = b.define("enabled", enabled);
            // Bounded 0..1. At the battle default of 0.30, one check in about 3.3 succeeds on
            // average; 0 keeps the event from starting on its own.
            this.chance = b
                    .comment("Chance per check (every check_interval_seconds) and player. 0.05 = on average every 20 checks.")
                    .defineInRange("chance", chance, 0.0, 1.0);
            // A size of 0 or less means the event has no size setting.
            this.size = size > 0 ? b.comment(sizeComment).defineInRange("size", size, 1, 48) : null;
            // A negative minimum distance means the event has no distance settings.
            if (minDistance >= 0) {
                // Each distance bound is checked only against its own range: 0..256 for the
                // minimum and 8..256 for the maximum. The defaults are 48 to 96 for battle and 16
                // to 24 for ambush.
                this.minDistance = b.comment("Spawns at least this many blocks away from the player.")
                        .defineInRange("min_distance", minDistance, 0, 256);
                this.maxDistance = b.comment("Spawns at most this many blocks away from the player (must be in loaded chunks).")
                        .defineInRange("max_distance", maxDistance, 8, 256);
            } else {
                // Both fields are final, so this branch must assign them too; Java requires
                // exactly one assignment on every path through a constructor.
                this.minDistance = null;
                this.maxDistance = null;
            }
            // Defaults per instance: 0 for battle and caravan (they may start at any score), 20
            // for hunt and ambush, and 50 for siege.
            this.minGearScore = b
                    .comment("Only starts on its own when the (group) gear score is at least this (see [faction_wars.rules.adaptive]).",
                            "0 = always. Ignored when adaptive is off and by /armedmobs event trigger.")
                    .defineInRange("min_gear_score", minGearScore, 0, 100000);
            // Returns b to the enclosing events table before the next event is built.
            b.pop();
        }
    }

    /**
     * Collects the guns.toml keys. Like BUILDER, it is declared above the static block, so it is
     * initialized before the block runs.
     */
    private static final ModConfigSpec.Builder GUN_BUILDER = new ModConfigSpec.Builder();
    /**
     * Receives only the gear_score table in this class. The rest of magic.toml is defined by
     * IronSpellsConfig, which is constructed only when IronSpells.INSTALLED is true.
     */
    private static final ModConfigSpec.Builder MAGIC_BUILDER = new ModConfigSpec.Builder();
    /**
     * Only MedievalConfig adds keys to it. When Medieval.INSTALLED is false, it is built with
     * nothing defined on it.
     */
    private static final ModConfigSpec.Builder MEDIEVAL_BUILDER = new ModConfigSpec.Builder();

    // ----- Extra armed entities -----

    public static final ExtraValue<List<? extends String>> EXTRA_ENTITIES;
    /**
     * guns.toml [extra_mobs] gun_chance, default 0.05. The section text says a mob also listed in
     * the vanilla or mage extra lists is rolled once for all of them. So 0.05 here plus a 0.10
     * vanilla weapon chance leaves 85% of such mobs normal.
     */
    public static final ExtraValue<Double> EXTRA_GUN_CHANCE;
    /**
     * The lower bound of 0.01 means the file can't switch these drops off entirely. Faction Wars
     * mobs and Armed Guards use their own drop_chance keys.
     */
    public static final ExtraValue<Double> EXTRA_DROP_CHANCE;
    /// If false, extra AI is never added.
    public static final ExtraValue<Boolean> EXTRA_AI_ENABLED;
    /// Mobs in the extra entity list that should keep their original behaviour and not get the extra AI.
    public static final ExtraValue<List<? extends String>> EXTRA_AI_EXCLUDED;

    // ----- Armed vanilla/modded mobs -----

    public static final ModConfigSpec.ConfigValue<List<? extends String>> VANILLA_EXTRA_ENTITIES;
    /**
     * These four live in common.toml [extra_mobs]. They are plain ModConfigSpec values rather than
     * ExtraValue wrappers, since vanilla weapons need no integration.
     */
    public static final ModConfigSpec.DoubleValue VANILLA_EXTRA_CHANCE;
    /**
     * Entries have the form "item;weight" and are checked by VanillaWeapons.isValidEntry. With the
     * defaults of bow 60 and crossbow 40, the weights sum to 100, so a proportional draw picks a
     * bow 60% of the time.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> VANILLA_EXTRA_WEAPONS;
    /**
     * Default 0.085, the value the help text gives for vanilla mobs; 0 turns the drop off.
     */
    public static final ModConfigSpec.DoubleValue VANILLA_EXTRA_DROP_CHANCE;

    // ----- Custom AI combat -----

    public static final ExtraValue<List<? extends String>> ALLOWED_TYPES;
    /**
     * Entries are full gun ids or prefix patterns ending in *. They are validated by
     * isValidPattern and fit the matching rules of matchesAny.
     */
    public static final ExtraValue<List<? extends String>> WHITELIST;
    /**
     * Same format and validator as WHITELIST; its help text says listed guns are never picked.
     */
    public static final ExtraValue<List<? extends String>> BLACKLIST;
    /**
     * Bounded 0..64 (as is MAX_MAGAZINES), with defaults 2 and 4. The help text caps the given
     * amount at the ammo's stack size.
     */
    public static final ExtraValue<Integer> MIN_MAGAZINES;
    public static final ExtraValue<Integer> MAX_MAGAZINES;
    /**
     * Chance per shot to aim at the head instead of the body centre; 0.15 is about three
     * head-aimed shots in twenty.
     */
    public static final ExtraValue<Double> AI_HEADSHOT_CHANCE;
    /**
     * Degrees added to the profile's spread_degrees for armed monsters. Friendly guards and
     * mercenaries use FRIENDLY_SPREAD_DEGREES instead, which defaults to 0 and so leaves them at
     * the profile value.
     */
    public static final ExtraValue<Double> MONSTER_SPREAD_DEGREES;
    public static final ExtraValue<Double> FRIENDLY_SPREAD_DEGREES;
    /**
     * Lives in guns.toml [ai.smart_fire], because that table is pushed while ai is still open. It
     * is defined with no comment of its own.
     */
    public static final ExtraValue<Boolean> SMART_FIRE_ENABLED;
    /**
     * Minecraft runs 20 game ticks per second, so the default of 5 shots per second allows at most
     * one shot every 4 ticks. The top of the range, 20.0, allows one per tick.
     */
    public static final ExtraValue<Double> SMART_FIRE_AUTO_RATE;
    /**
     * At up to 5 shots per second, a 6-shot burst takes about 1.2 s before the 0.8 s pause. 0
     * removes the pauses.
     */
    public static final ExtraValue<Integer> SMART_FIRE_BURST_SHOTS;
    public static final ExtraValue<Double> SMART_FIRE_BURST_PAUSE;
    /**
     * Default 2.5 shots per second, which is at most one shot every 8 ticks.
     */
    public static final ExtraValue<Double> SMART_FIRE_SEMI_RATE;
    /**
     * Default 1.0, at most one shot every 20 ticks. By its help text, it applies to guns on the
     * sniper combat profile, including those moved there by gun_overrides.
     */
    public static final ExtraValue<Double> SMART_FIRE_SNIPER_RATE;
    /**
     * Multiplies the gun's own reload time: 0.5 halves it and 10.0 makes it ten times as long.
     */
    public static final ExtraValue<Double> AI_RELOAD_TIME_MULTIPLIER;
    /**
     * Base width of the friendly-fire corridor. The help text says it widens with distance and
     * spread on top; 0 leaves only that widening.
     */
    public static final ExtraValue<Double> AI_FRIENDLY_FIRE_WIDTH;
    /**
     * Default KEEP_DISTANCE. The file holds the constant name, MELEE or KEEP_DISTANCE.
     */
    public static final ExtraValue<OutOfAmmo> AI_OUT_OF_AMMO;

    // ----- Weapon profiles (used by all armed mobs) -----

    public static final ProfileConfig PROFILE_SNIPER;
    /**
     * Rifle defaults: range 32, keeps 20, backs off under 8, speed 0.8, spread 2.0. Covers the
     * rifle, smg and mg types.
     */
    public static final ProfileConfig PROFILE_RIFLE;
    /**
     * Pistol defaults: range 16, keeps 10, backs off under 4, speed 0.9 (the fastest default),
     * spread 3.0. Covers the pistol and shotgun types.
     */
    public static final ProfileConfig PROFILE_PISTOL;
    /**
     * Heavy covers the rpg type, with range 48, keeps 24, backs off under 12, and the slowest
     * speed, 0.6.
     */
    public static final ProfileConfig PROFILE_HEAVY;
    /**
     * An immutable List.of in the order sniper, rifle, pistol, heavy. It is built from the four
     * profile fields after all of them are assigned in the static block.
     */
    public static final List<ProfileConfig> PROFILES;

    // ----- Suppressive fire -----

    public static final ExtraValue<Boolean> SUPPRESSION_ENABLED;
    /**
     * Defined in guns.toml [suppression]. Elements are only checked to be Strings, and the default
     * list is mg, smg and rifle.
     */
    public static final ExtraValue<List<? extends String>> SUPPRESSION_TYPES;
    /**
     * Default BOTH. The file holds PLAYERS, MOBS or BOTH.
     */
    public static final ExtraValue<SuppressionTargets> SUPPRESSION_TARGETS;
    /**
     * Seconds the slowness lasts after the last bullet, from 0.1 to 30.
     */
    public static final ExtraValue<Double> SUPPRESSION_SECONDS;
    /**
     * With the default level 1 and max_level 3, and the help text's step of one level per half
     * second of fire, Slowness III is reached after about one second of sustained fire.
     */
    public static final ExtraValue<Integer> SUPPRESSION_LEVEL;
    public static final ExtraValue<Integer> SUPPRESSION_MAX_LEVEL;
    /**
     * A bullet passing within 2.5 blocks suppresses by default; the range is 0.5..8.
     */
    public static final ExtraValue<Double> SUPPRESSION_RADIUS;

    /**
     * Validated against the exact lowercase set sniper, rifle, pistol, heavy, so "Rifle" fails
     * validation.
     */
    public static final ExtraValue<String> PROFILE_FALLBACK;
    /**
     * Each entry has the form "pattern=profile" and is checked by isValidOverride.
     */
    public static final ExtraValue<List<? extends String>> PROFILE_GUN_OVERRIDES;

    /**
     * Guns whose bullet flies less than 8 blocks count as melee weapons by default. At 0, no
     * bullet range is below the threshold.
     */
    public static final ExtraValue<Double> MELEE_BULLET_RANGE;

    /**
     * common.toml [diplomacy] switches; the section text applies warnings and the white flag to
     * every guard.
     */
    public static final ModConfigSpec.BooleanValue MESSAGES_ENABLED;
    public static final ModConfigSpec.EnumValue<MessageDisplay> MESSAGE_DISPLAY;
    /**
     * Time an unarmed player who stood down is left alone, 0..3600 s. The help text says attacking
     * a guard, villager or golem ends it at once.
     */
    public static final ModConfigSpec.IntValue STAND_DOWN_SECONDS;
    public static final ModConfigSpec.IntValue AGGRESSION_MEMORY_SECONDS;
    /**
     * With the defaults, two attacks on guards, villagers or golems within
     * aggression_memory_seconds (30) make a player an aggressor; the first still draws a warning.
     * The range is 1..10.
     */
    public static final ModConfigSpec.IntValue STRIKES_BEFORE_AGGRESSION;
    /**
     * Seconds guards aim and warn before firing; 0 means no warning.
     */
    public static final ModConfigSpec.DoubleValue WARNING_SECONDS;
    public static final ModConfigSpec.BooleanValue LOWER_WEAPON_STANDS_DOWN;

    /**
     * Defined in [diplomacy.truce]. It also gates surrender_in_events, per its help text.
     */
    public static final ModConfigSpec.BooleanValue TRUCE_ENABLED;
    /**
     * Item ids validated by isValidId. The defaults are white wool and white banner.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TRUCE_ITEMS;
    public static final ModConfigSpec.IntValue TRUCE_BREAK_SECONDS;
    /**
     * When on, a white flag in a Faction Wars event surrenders to the side pursuing the player;
     * the loot taken is not returned.
     */
    public static final ModConfigSpec.BooleanValue TRUCE_SURRENDER;

    /**
     * Defined in [diplomacy.reputation]. The section text describes a scale from -1000 to 1000 per
     * player and faction, with tiers at -500, -100, 100 and 500.
     */
    public static final ModConfigSpec.BooleanValue REP_ENABLED;
    public static final ModConfigSpec.IntValue REP_KILL;
    /**
     * A total split among the killed faction's enemies, at least 1 each. Six over 3 enemies is 2
     * each, and over 9 enemies it is 1 each. An arch enemy then gets its share times
     * REP_ARCH_MULTIPLIER, so 2 x 2 = 4.
     */
    public static final ModConfigSpec.IntValue REP_KILL_ENEMY_BONUS;
    public static final ModConfigSpec.IntValue REP_KILL_ALLY_PENALTY;
    /**
     * Multiplier from 1.0 to 10.0 on the arch-enemy share of the kill bonus.
     */
    public static final ModConfigSpec.DoubleValue REP_ARCH_MULTIPLIER;
    public static final ModConfigSpec.IntValue REP_CARAVAN_ARRIVED;
    public static final ModConfigSpec.IntValue REP_CARAVAN_TRADER_KILLED;
    public static final ModConfigSpec.IntValue REP_CARAVAN_RAID_BONUS;
    public static final ModConfigSpec.IntValue REP_WHITE_FLAG_ESCORT;
    /**
     * Reputation gained per caravan trade, 0..1000.
     */
    public static final ModConfigSpec.IntValue REP_CARAVAN_TRADE;
    public static final ModConfigSpec.IntValue REP_SIEGE_WON;
    /**
     * 0.2 means 20% off. Both discounts are capped at 0.9 by their ranges.
     */
    public static final ModConfigSpec.DoubleValue REP_DISCOUNT_FRIENDLY;
    public static final ModConfigSpec.DoubleValue REP_DISCOUNT_ALLIED;
    /**
     * Range -1000..0, default -200. A player at -350 is 150 below the limit, which is two started
     * hundreds, so the fixer charges twice the faction's fine and lifts him to -200.
     */
    public static final ModConfigSpec.IntValue REP_BUYOUT_LIMIT;
    public static final ModConfigSpec.IntValue REP_ALLY_REINFORCEMENTS;
    /**
     * Default FRIENDLY. OFF leaves naturally spawned mobs acting as in vanilla, while ALLIED
     * raises the threshold.
     */
    public static final ModConfigSpec.EnumValue<Reputation.NaturalPeace> REP_NATURAL_PEACE;
    /**
     * Fixer stay, 10..600 seconds.
     */
    public static final ModConfigSpec.IntValue REP_FIXER_SECONDS;

    // ----- Mercenaries -----

    public static final ModConfigSpec.BooleanValue MERC_ENABLED;
    // ----- Teams (a player's squad) -----
    public static final ModConfigSpec.BooleanValue TEAMS_ENABLED;
    /**
     * Field order here doesn't decide the file layout. The teams keys are defined after all the
     * mercenary keys, in [diplomacy.teams]. 0 members means no limit.
     */
    public static final ModConfigSpec.IntValue TEAMS_MAX_MEMBERS;
    /**
     * Default false: team members can't hurt each other or each other's mercenaries.
     */
    public static final ModConfigSpec.BooleanValue TEAMS_FRIENDLY_FIRE;
    public static final ModConfigSpec.BooleanValue TEAMS_MERC_COMMANDS;
    /**
     * Mercenaries per player at once, 1..100. It sits in [diplomacy.mercenaries] with
     * MERC_ENABLED.
     */
    public static final ModConfigSpec.IntValue MERC_MAX;
    /**
     * Default 0.01, so about one contract per hundred qualifying escorts or won sieges.
     */
    public static final ModConfigSpec.DoubleValue MERC_CONTRACT_CHANCE;
    /**
     * Lives in guns.toml [mercenaries], not beside the other mercenary keys in common.toml. The
     * static block pushes that gun table in the middle of the common mercenaries table.
     */
    public static final ExtraValue<Integer> MERC_START_MAGAZINES;
    /**
     * Following mercenaries teleport when farther than 24 blocks by default, 8..128.
     */
    public static final ModConfigSpec.IntValue MERC_TELEPORT_DISTANCE;
    /**
     * The guard, work and rest radii are each 4..128 blocks with default 32.
     */
    public static final ModConfigSpec.IntValue MERC_GUARD_RADIUS;
    public static final ModConfigSpec.IntValue MERC_WORK_RADIUS;
    public static final ModConfigSpec.IntValue MERC_REST_RADIUS;
    /**
     * Default 68 blocks with a gun. The help text limits mercenaries without a gun to 24.
     */
    public static final ModConfigSpec.IntValue MERC_ENGAGE_RADIUS;
    /**
     * Default breeding stock of 6 adults per kind. Per the help text, they breed up to twice that,
     * 12 counting young, and slaughter adults above 6.
     */
    public static final ModConfigSpec.IntValue MERC_ANIMAL_TARGET;
    /**
     * Containers one mercenary can be linked to, 1..16. The help text says linking an already
     * linked container unlinks it.
     */
    public static final ModConfigSpec.IntValue MERC_MAX_CONTAINERS;
    /**
     * Seconds per craft, 0.25..60. The help text links lower values to more server work.
     */
    public static final ModConfigSpec.DoubleValue MERC_CRAFT_SECONDS;
    public static final ModConfigSpec.BooleanValue MERC_KILLS_COUNT;

    /**
     * Declared here but defined inside [diplomacy.truce]. The flag counts only after 3 seconds
     * without hitting anyone of that event.
     */
    public static final ModConfigSpec.IntValue TRUCE_SURRENDER_GRACE;
    /**
     * Share of filled container slots taken on siege surrender. 100 filled slots give 25 stacks;
     * 200 would give 50, but TRUCE_PLUNDER_MAX_STACKS caps that at 27.
     */
    public static final ModConfigSpec.DoubleValue TRUCE_PLUNDER_SHARE;
    /**
     * Cap of 0..1000 stacks per surrender. 0 means nothing is taken, whatever plunder_share says.
     */
    public static final ModConfigSpec.IntValue TRUCE_PLUNDER_MAX_STACKS;
    /**
     * With 27 plundered stacks, 0.5 asks for about 13 or 14 of them to be gun items when enough
     * exist; the rest are random items.
     */
    public static final ModConfigSpec.DoubleValue TRUCE_PLUNDER_TACZ_SHARE;

    /**
     * common.toml [diplomacy.disguise]. This switch covers the ominous banner;
     * DISGUISE_FACTION_BANNERS covers faction banners.
     */
    public static final ModConfigSpec.BooleanValue DISGUISE_ENABLED;
    public static final ModConfigSpec.BooleanValue DISGUISE_GUARDS_ATTACK;
    /**
     * Seconds the cover stays blown after attacking, 0..3600. By the help text, it applies to both
     * kinds of banner.
     */
    public static final ModConfigSpec.IntValue DISGUISE_BREAK_SECONDS;
    public static final ModConfigSpec.BooleanValue DISGUISE_FACTION_BANNERS;
    /**
     * With a faction banner, that faction's enemies treat the wearer as an enemy when this is
     * true.
     */
    public static final ModConfigSpec.BooleanValue DISGUISE_ENEMIES_ATTACK;

    // ----- Resupply -----

    public static final ExtraValue<Boolean> RESUPPLY_EXTRA_MOBS;

    /**
     * guns.toml [resupply]. Armed Guards receive their magazines into the pouch.
     */
    public static final ExtraValue<Boolean> RESUPPLY_ARMED_GUARDS;

    /**
     * Per-mob interval, 10..86400 s. With 300 s, 1 magazine per resupply and a cap of 6, a mob
     * starting with 2 magazines is full after four resupplies, about 20 minutes.
     */
    public static final ExtraValue<Integer> RESUPPLY_INTERVAL_SECONDS;

    /**
     * Magazines added per resupply, 1..64.
     */
    public static final ExtraValue<Integer> RESUPPLY_MAGAZINES;

    /**
     * Total magazines carried (off hand plus pouch) at which resupply stops, 1..64.
     */
    public static final ExtraValue<Integer> RESUPPLY_MAX_MAGAZINES;

    /**
     * When true, RESUPPLY_STRUCTURES and RESUPPLY_BELL_RADIUS are ignored, per the help text.
     */
    public static final ExtraValue<Boolean> RESUPPLY_ANYWHERE;

    /**
     * Structure ids or #tags, checked by isValidStructureEntry. The defaults are the village tag,
     * the pillager outpost and the mansion.
     */
    public static final ExtraValue<List<? extends String>> RESUPPLY_STRUCTURES;

    /**
     * Radius around a village bell, 0..256; 0 disables this route.
     */
    public static final ExtraValue<Integer> RESUPPLY_BELL_RADIUS;

    
    // ---------------------------------------------------------------------------
    // Faction Wars
    // ---------------------------------------------------------------------------

    public static final ModConfigSpec.BooleanValue FW_ENABLED;
    /**
     * Defined in [faction_wars.factions]. false limits faction hostility to mobs spawned by a war.
     */
    public static final ModConfigSpec.BooleanValue FW_RELATIONS_OUTSIDE_EVENTS;
    /**
     * Places a faction banner by the bell of generated villages, once per village, when true.
     */
    public static final ModConfigSpec.BooleanValue FW_VILLAGE_BANNERS;
    /**
     * Default false: allied mobs can't hurt each other.
     */
    public static final ModConfigSpec.BooleanValue FW_FRIENDLY_FIRE;
    /**
     * Shares the Nameplate enum with NAT_NAMEPLATE. Event mobs default to ALWAYS and natural mobs
     * to LOOK, both in [faction_wars.nameplates].
     */
    public static final ModConfigSpec.EnumValue<NaturalFactions.Nameplate> FW_NAMEPLATES;
    /**
     * Defined in [faction_wars.factions.natural_mobs]. false keeps natural mobs in the main
     * faction of their type.
     */
    public static final ModConfigSpec.BooleanValue NAT_ENABLED;
    /**
     * Default GROUP. NAT_GROUP_RADIUS and NAT_SETTLEMENT_FAMILIES serve GROUP, and
     * NAT_TERRITORY_SIZE serves TERRITORY.
     */
    public static final ModConfigSpec.EnumValue<NaturalFactions.Grouping> NAT_GROUPING;
    public static final ModConfigSpec.IntValue NAT_GROUP_RADIUS;
    /**
     * Elements are only checked to be Strings. The defaults are villagers and illagers.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NAT_SETTLEMENT_FAMILIES;
    public static final ModConfigSpec.IntValue NAT_SETTLEMENT_RADIUS;
    /**
     * TERRITORY area size, default 256 blocks and bounded 32..4096. A 256 area means every 256 by
     * 256 block square gets one faction per family.
     */
    public static final ModConfigSpec.IntValue NAT_TERRITORY_SIZE;
    public static final ModConfigSpec.EnumValue<NaturalFactions.Nameplate> NAT_NAMEPLATE;
    /**
     * Default false, so natural kills leave reputation alone.
     */
    public static final ModConfigSpec.BooleanValue NAT_KILLS_REP;

    /**
     * Lives in [faction_wars.rules.events.battle] next to the battle EventSettings keys, because
     * the static block pushes battle again after creating them.
     */
    public static final ModConfigSpec.IntValue FW_WAR_SIDE_GAP;

    /**
     * guns.toml [faction_wars] gun_chance. With adaptive strength, this is the value at
     * normal_score. FW_ADAPTIVE_GUN_AT_ZERO applies at score 0, and every eligible mob is armed
     * from FW_ADAPTIVE_GUN_FULL_SCORE on.
     */
    public static final ExtraValue<Double> FW_WAR_GUN_CHANCE;

    /**
     * The help text rolls it separately for the gun and its ammo. At 0.25, independent rolls drop
     * both from one kill in sixteen.
     */
    public static final ExtraValue<Double> FW_DROP_CHANCE;

    /**
     * Battle time limit, 60..7200 s. It also applies to battles started by command.
     */
    public static final ModConfigSpec.IntValue FW_WAR_MAX_SECONDS;

    /**
     * Survivors are removed this many seconds after a war ends; 0 removes them right away.
     */
    public static final ModConfigSpec.IntValue FW_WAR_CLEANUP_SECONDS;

    /**
     * When true, undead spawned by a war don't burn in daylight.
     */
    public static final ModConfigSpec.BooleanValue FW_WAR_SUN_PROTECTION;

    /**
     * Commander health, 20..20000. The help text warns that vanilla caps max health at 1024.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_COMMANDER_HEALTH;

    /**
     * Default false: players can't hurt their own commander.
     */
    public static final ModConfigSpec.BooleanValue FW_SIEGE_COMMANDER_PLAYER_DAMAGE;

    // ----- Siege preparation -----

    public static final ModConfigSpec.ConfigValue<String> FW_SIEGE_PREP;

    // ----- Siege force sizing and pacing -----

    public static final ModConfigSpec.DoubleValue FW_SIEGE_STRENGTH;

    /**
     * After 120 s by default, the rest of a wave glows and marches in.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_STRAGGLER_SECONDS;

    /**
     * Counted after straggler_seconds, so by default a stuck, distant straggler is written off
     * about 180 s into its wave.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_STRAGGLER_GIVE_UP;

    /**
     * Wave 2 base number. The help text multiplies wave bases by the siege strength and by
     * FW_SIEGE_STRENGTH, so 9.0 at strength 1.5 becomes 13.5.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_WAVE_VANGUARD;

    /**
     * Wave 4 base 9.0. Its help text makes these troops one gear tier better than the rest.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_WAVE_ELITE;

    // ----- Siege melee tiering -----

    public static final ModConfigSpec.BooleanValue FW_SIEGE_MELEE;

    /**
     * Tier offset to the best defender. A village whose best defender wears iron (tier 4) gets
     * attackers at tier 3 (chainmail or stone), and elite wave 4 at tier 4.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_VILLAGE_TIER;

    /**
     * Castle towns default to 0, the same tier as the best defender. All three offsets range
     * -6..6.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_CASTLE_TIER;

    /**
     * Player-base sieges default to -1.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_BASE_TIER;

    /**
     * Added for wave 4 only, 0..6. With the default of 1, elite troops match the defender in
     * villages and bases.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_ELITE_TIER;

    /**
     * Used in melee balance in place of [faction_wars.rules] bonus_health and the adaptive curve;
     * default 10 extra health.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_BONUS_HEALTH;

    /**
     * Extra armor on top of the tier gear, default 0.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_BONUS_ARMOR;

    /**
     * Upgrade levels count this share of score_per_upgrade for the attacker count: 0.5 x 40 = 20
     * score per level by default.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_UPGRADE_WEIGHT;

    /**
     * Chance one attacker drops a tier for variety: 3 in 10 by default.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_LOWER_CHANCE;

    /**
     * Chance per armor piece. At 0.75, a full four-piece set appears with probability 0.75^4,
     * about 0.32.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_MELEE_ARMOR_CHANCE;

    /**
     * Leader health in melee balance, default 150, in place of the 3000 made for gun sieges.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_LEADER_HEALTH;

    /**
     * Leader armor in melee balance, 0..30, default 10.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_MELEE_LEADER_ARMOR;

    // ----- Siege rewards -----

    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_HEAL;

    // ----- War chest -----

    public static final ModConfigSpec.BooleanValue FW_WAR_CHEST;

    /**
     * Per the help text, prices become price x strength / 200, clamped to 0.5x..2x. Strength 300
     * turns watchfires' 40 Marks into 60; strength 60 gives 0.3, raised to 0.5, so 20 Marks.
     */
    public static final ModConfigSpec.BooleanValue FW_WAR_CHEST_SCALING;

    /** Price setting per key, in insertion order. */
    public static final Map<String, ModConfigSpec.IntValue> FW_WAR_CHEST_PRICES = new LinkedHashMap<>();
    /**
     * Percent fewer attackers in the next wave, 1..90. At 25, a 12-mob wave shrinks to 9.
     */
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_BRIBE;
    /**
     * Villagers armed by the militia offer, 1..32.
     */
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_MILITIA;
    /**
     * Allied soldiers sent by call_the_banners for one wave, 1..32.
     */
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_BANNERS;
    /**
     * Mercenaries hired by sellswords for the rest of the siege, 1..32.
     */
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_SELLSWORDS;
    /**
     * Seconds the Heavy Knights fight outside the walls, 10..600.
     */
    public static final ModConfigSpec.IntValue FW_WAR_CHEST_SALLY;

    // ---------------------------------------------------------------------------
    // Perks
    // ---------------------------------------------------------------------------

    public static final ModConfigSpec.BooleanValue FW_PERKS;
    /**
     * true opens the perk window after a wave; false leaves only the chat button.
     */
    public static final ModConfigSpec.BooleanValue FW_PERKS_POPUP;
    /**
     * A comma list of four percents for the slots after waves 1 to 4, checked by
     * WarPerks.validChances, which also checks FW_PERKS_EPIC. After wave 4 the defaults give 40%
     * rare and 20% epic, leaving 40% common.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_PERKS_RARE;
    public static final ModConfigSpec.ConfigValue<String> FW_PERKS_EPIC;
    /**
     * Perk ids never offered. Elements are only checked to be Strings, so an unknown id is
     * accepted.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_PERKS_DISABLED;

    // ----- More siege rewards -----

    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_BREAD;
    /**
     * These wave rewards live in [faction_wars.siege.wave_rewards] with FW_SIEGE_REWARD_HEAL. When
     * true, harmful effects are removed after each beaten wave.
     */
    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_CLEANSE;
    /**
     * Arrows given only to players carrying a bow or crossbow, 0..64.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_ARROWS;
    /**
     * Magazines for the gun in hand, 0..10.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_MAGAZINES;
    /**
     * Percent of durability restored. At 10, a piece with 500 max durability gets 50 points back.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_REWARD_REPAIR;
    /**
     * Fills mana for players of the magic integration.
     */
    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_MANA;
    /**
     * When true, settlement guards and Heavy Knights are also healed; in a base, the defenders'
     * mercenaries are.
     */
    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD_HEAL_GUARDS;

    // ---------------------------------------------------------------------------
    // Settlements
    // ---------------------------------------------------------------------------

    public static final ModConfigSpec.IntValue FW_SETTLE_GATE_CHARGES;
    /**
     * Defined in [faction_wars.settlements]. false pauses building, and unfinished settlements
     * wait.
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_ENABLED;
    /**
     * Blocks placed per server tick, 50..20000. At 1000, a build with 100,000 blocks to change
     * takes about 100 ticks, 5 seconds.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_BLOCKS_PER_TICK;
    /**
     * Stops natural monster spawns inside settlements; event and siege mobs are not affected.
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_NO_MONSTERS;
    /**
     * Blocks breaking, placing, buckets and explosions by players in settlement chunks, per the
     * help text.
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_PROTECTION;
    public static final ModConfigSpec.BooleanValue FW_SETTLE_PROTECT_CONTAINERS;
    /**
     * When true, settlements are populated by villagers, guards and a lord or elder.
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_RESIDENTS;
    /**
     * Minutes before a dead resident is replaced, one at a time, 1..1440.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_RESPAWN_MINUTES;
    /**
     * Per the help text, a castle with 8 tower posts and 60 wall-walk posts gets 8 + 6 = 14 guards
     * at 1.0, and 28 at 2.0, within its cap of 40.
     */
    public static final ModConfigSpec.DoubleValue FW_SETTLE_GUARD_MULTIPLIER;
    /**
     * Heavy Knights per settlement, 0..8. The guard upgrade levels raise this, per guard_costs.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_KNIGHTS;
    public static final ModConfigSpec.IntValue FW_SETTLE_KNIGHT_RESPAWN_MINUTES;
    /**
     * Chance to parry a frontal melee hit, 0..1.
     */
    public static final ModConfigSpec.DoubleValue FW_SETTLE_KNIGHT_PARRY;

    /**
     * Health of a Heavy Knight, 20..1000.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_KNIGHT_HEALTH;

    /**
     * Guards within 24 blocks of an attacked resident join in by default; 0 turns the alert off.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_GUARD_ALERT_RADIUS;
    /**
     * Defined in [faction_wars.settlements.natural]. false stops new settlements from generating;
     * existing ones stay.
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_NATURAL;

    /**
     * No settlement within 500 blocks of the world spawn or of 0 0 by default.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_NATURAL_SPAWN_DISTANCE;

    /**
     * A "smallest,largest" string checked by NaturalSettlements.validRadius; default 22 to 32.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_NATURAL_VILLAGE_RADIUS;

    /**
     * Same format and validator as the village radius; default 40 to 56.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_NATURAL_CASTLE_RADIUS;

    /**
     * Entries "biome=faction,..." or "#tag=...", tried in order; the first match with an existing
     * faction wins. A "*" entry matches every biome, so the default list puts it last and entries
     * after it would not be reached.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_SETTLE_NATURAL_FACTIONS;

    /**
     * Comma list of three Mark prices for gate levels 1 to 3, checked by SettlementCosts.valid.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_GATE_COSTS;

    /**
     * Same format and validator: prices for guard levels 1 to 3.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_GUARD_COSTS;

    /**
     * Price of the Barracks upgrade, 0..10,000,000 Marks.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_BARRACKS_COST;

    /**
     * Checked by SettlementCosts.valid, like the price lists. Per the help text, a big village
     * (60) with two upgrade levels (2 x 40) and a defender scoring 100 yields siege strength 240.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_SCORE_VILLAGE;


    // -------- Extra entities --------




    // -------- Integrations --------


    public static final IronSpellsConfig IRON;

    /**
     * Null unless Medieval.INSTALLED was true during class initialization. isMedievalExtraEntity
     * tests Medieval.active() before it dereferences this.
     */
    public static final MedievalConfig MEDIEVAL;

    // -------- Enums --------

    public enum CoinDeath {
        /**
         * KEEP leaves the balance untouched on death. PARTIAL removes COINS_DEATH_LOSS percent, so
         * 25% of 400 Marks is 100.
         */
        KEEP,
        PARTIAL
    }

    /**
     * Values of TRADE_VILLAGERS, default VANILLA.
     */
    public enum VillagerTrading {
        VANILLA,
        COINS,
        /**
         * Right-click trades in coins, sneak plus right-click in emeralds, per the help text.
         */
        BOTH
    }

    /// Checks if an entity type is configured as an extra entity.
    public static boolean isExtraEntity(EntityType<?> type) {
        // Short-circuits left to right. The vanilla list is read first, and the gun, magic and
        // medieval lists are consulted only when the earlier ones miss. Each of those three checks
        // its integration before reading its list.
        return isVanillaExtraEntity(type) || isGunExtraEntity(type) || isMagicExtraEntity(type) || isMedievalExtraEntity(type);
    }

    /// Checks if an entity type is listed as an extra entity for the medieval integration.
    public static boolean isMedievalExtraEntity(EntityType<?> type) {
        // The active check runs first, so MEDIEVAL, which is null when Medieval.INSTALLED was
        // false, is only dereferenced after it passes. The registry key's "namespace:path" string
        // is compared exactly, with no wildcards, unlike matchesAny.
        return Medieval.active() &&
                MEDIEVAL.extraEntities.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// Checks if an entity type is listed in the vanilla extra entity list.
    public static boolean isVanillaExtraEntity(EntityType<?> type) {
        // Has no integration guard, since VANILLA_EXTRA_ENTITIES lives in common.toml. A zombie is
        // looked up as the exact string "minecraft:zombie".
        return VANILLA_EXTRA_ENTITIES.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// Checks if an entity type is in the gun-specific extra entity list.
    public static boolean isGunExtraEntity(EntityType<?> type) {
        // Guns.available() is evaluated before EXTRA_ENTITIES, so the gun list is read only when
        // it returns true.
        return Guns.available() && EXTRA_ENTITIES.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// Checks if an entity type is listed as a magic-using mob for Iron's Spells.
    public static boolean isMagicExtraEntity(EntityType<?> type) {
        // Same guard pattern as the medieval check: IRON is null when IronSpells.INSTALLED was
        // false, and IronSpells.active() is tested before the dereference.
        return IronSpells.active() &&
                IRON.extraEntities.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// True if this entity type should get the extra AI: it must be a gun extra entity, EXTRA_AI_ENABLED must be set and it must not be excluded.
    public static boolean shouldGetExtraAi(EntityType<?> type) {
        // The cheap switch is read first, then gun-list membership (which itself needs
        // Guns.available()); the key lookup happens only after both pass. A pillager listed in
        // both entities and ai_excluded counts as a gun extra entity, but gets false here.
        if (!EXTRA_AI_ENABLED.get() || !isGunExtraEntity(type)) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Compares the same "namespace:path" string form that the extra lists use.
        return !EXTRA_AI_EXCLUDED.get().contains(key.toString());
    }

    // -------- Pattern matching --------

    /**
     * Returns true if {@code id} matches any of the {@code patterns}.
     * Patterns without {@code *} are exact matches; patterns ending with {@code *} match any id starting with the preceding prefix.
     */
    public static boolean matchesAny(ResourceLocation id, List<? extends String> patterns) {
        // Patterns are compared against the id's "namespace:path" string.
        String full = id.toString();
        // Entries are tried in list order, and the first hit returns true. An empty list falls
        // through to false.
        for (String p : patterns) {
            // Only a trailing * is special; a * anywhere else is compared literally.
            if (p.endsWith("*")) {
                String prefix = p.substring(0, p.length() - 1);
                // A pattern that is only "*" leaves an empty prefix that every id starts with.
                // isValidPattern rejects that form when the list is loaded.
                if (full.startsWith(prefix)) return true;
            } else if (full.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Element validator for the id lists. Non-Strings fail the instanceof test; a String passes
     * only if ResourceLocation.tryParse returns an id, so strings with characters not allowed in a
     * resource location fail.
     */
    private static boolean isValidId(Object o) {
        return o instanceof String s && ResourceLocation.tryParse(s) != null;
    }

    /// Validates a pattern entry: either a full resource id or `prefix*` (the prefix, before `*`, must contain a non-empty `namespace:`).
    private static boolean isValidPattern(Object o) {
        // Non-Strings and the empty string are rejected before any parsing.
        if (!(o instanceof String s) || s.isEmpty()) return false;
        // In the wildcard branch only the part before * is checked, and it isn't parsed as an id,
        // since a prefix like "modid:sword/" is not a valid id on its own.
        if (s.endsWith("*")) {
            String prefix = s.substring(0, s.length() - 1);
            // Needs a colon after at least one character. "modid:*" passes (colon at index 5),
            // ":*" fails (index 0), and "*" fails (no colon).
            return prefix.contains(":") && prefix.indexOf(':') > 0;
        }
        // Without a wildcard, the whole entry must parse as a resource id.
        return ResourceLocation.tryParse(s) != null;
    }

    /// Validates a profile override entry: `<pattern>=<profile>` where profile is one of sniper, rifle, pistol, heavy.
    private static boolean isValidOverride(Object o) {
        // Validator for gun_overrides entries.
        if (!(o instanceof String s)) return false;
        // lastIndexOf splits at the final '='. An earlier '=' stays in the pattern part, which
        // then has to pass isValidPattern.
        int eq = s.lastIndexOf('=');
        // Rejects entries with no '=' (eq is -1), "=rifle" (eq is 0) and "modid:gun=" ('=' at the
        // last index), so both sides are non-empty before trimming.
        if (eq <= 0 || eq == s.length() - 1) return false;
        // Trimming lets "modid:gun = rifle" pass. The pattern then goes through the same check as
        // whitelist entries.
        String pattern = s.substring(0, eq).trim();
        String kind = s.substring(eq + 1).trim();
        // The profile name must be one of the four exact lowercase names, the same set as the
        // fallback validator. For "modid:gun=rifle", eq is 9, the pattern is "modid:gun" and the
        // kind is "rifle", so it is valid.
        return isValidPattern(pattern) && Set.of("sniper", "rifle", "pistol", "heavy").contains(kind);
    }

    /// Validates a structure entry: a resource id, optionally prefixed with `#` for a tag.
    public static boolean isValidStructureEntry(Object o) {
        // Non-Strings and empty strings fail at once.
        if (!(o instanceof String s) || s.isEmpty()) return false;
        // A single leading # marks a structure tag and is stripped before parsing.
        // "#minecraft:village" is checked as "minecraft:village", while "##x" leaves "#x", which
        // doesn't parse.
        String s2 = s.startsWith("#") ? s.substring(1) : s;
        return ResourceLocation.tryParse(s2) != null;
    }

    // ----- Values defined in the static block below -----

    public static final ExtraValue<Boolean> AI_ENDERMEN_DODGE_BULLETS;
    /**
     * Defined in common.toml [coins]. false stops payouts but keeps balances.
     */
    public static final ModConfigSpec.BooleanValue COINS_ENABLED;
    /**
     * Amounts are in Marks. The multiplier help text scales every reward, so 5 per event mob at
     * reward_multiplier 2.0 pays 10.
     */
    public static final ModConfigSpec.IntValue COINS_EVENT_MOB;
    public static final ModConfigSpec.IntValue COINS_EVENT_LEADER;
    public static final ModConfigSpec.IntValue COINS_WAVE;
    public static final ModConfigSpec.IntValue COINS_SIEGE_WON;
    public static final ModConfigSpec.IntValue COINS_CARAVAN;
    public static final ModConfigSpec.IntValue COINS_HUNT;
    /**
     * Default 0, so ordinary mob kills pay nothing.
     */
    public static final ModConfigSpec.IntValue COINS_NORMAL_MOB;
    /**
     * Bounded 0..100; 0 turns every coin reward into nothing.
     */
    public static final ModConfigSpec.DoubleValue COINS_MULTIPLIER;
    /**
     * Copper ingots per Mark at the lord, 1..64, exchanged one way only.
     */
    public static final ModConfigSpec.IntValue COINS_COPPER_PER_MARK;
    /**
     * Default KEEP.
     */
    public static final ModConfigSpec.EnumValue<CoinDeath> COINS_ON_DEATH;
    /**
     * Percent lost on death, 1..100, read only together with PARTIAL.
     */
    public static final ModConfigSpec.IntValue COINS_DEATH_LOSS;
    /**
     * Lives in [coins.trading], because trading is pushed while coins is still open.
     */
    public static final ModConfigSpec.EnumValue<VillagerTrading> TRADE_VILLAGERS;
    /**
     * 128 Marks per emerald is 12.8 Sovereigns. With TRADE_ROUND_SOVEREIGNS on, a one-emerald
     * purchase costs 13 Sovereigns (130 Marks) and a one-emerald sale pays 12 (120 Marks).
     */
    public static final ModConfigSpec.IntValue TRADE_MARKS_PER_EMERALD;
    public static final ModConfigSpec.BooleanValue TRADE_ROUND_SOVEREIGNS;
    /**
     * guns.toml [faction_wars] war supply; 0 turns it off. With 20 s, 1 magazine and a cap of 3,
     * an empty war mob is back to 3 magazines after 60 s.
     */
    public static final ExtraValue<Integer> FW_WAR_RESUPPLY_SECONDS;
    public static final ExtraValue<Integer> FW_WAR_RESUPPLY_MAGAZINES;
    public static final ExtraValue<Integer> FW_WAR_RESUPPLY_MAX;
    /**
     * Value at normal_score. At the default 0.25, an 8-point hit on a player deals 2.
     */
    public static final ModConfigSpec.DoubleValue FW_PLAYER_DAMAGE_MULTIPLIER;
    /**
     * Per-side cap of live mobs, 1..200. The help text has larger groups follow as others die.
     */
    public static final ModConfigSpec.IntValue FW_WAR_MAX_ALIVE;
    /**
     * When on, war changes to the world are restored after the war and blocks broken by war mobs
     * drop nothing.
     */
    public static final ModConfigSpec.BooleanValue FW_RESTORE_WORLD;
    /**
     * Seconds between a war's end and the restore, 0..3600.
     */
    public static final ModConfigSpec.IntValue FW_RESTORE_DELAY;
    /**
     * false keeps war mobs from setting blocks on fire.
     */
    public static final ModConfigSpec.BooleanValue FW_EVENT_FIRE;
    /**
     * Added to the mob's own health: a zombie with 20 reaches 120 at the default of 100.
     */
    public static final ModConfigSpec.DoubleValue FW_WAR_BONUS_HEALTH;
    /**
     * Extra armor points, default 15, bounded 0..30 like Minecraft's armor cap.
     */
    public static final ModConfigSpec.DoubleValue FW_WAR_BONUS_ARMOR;
    public static final ModConfigSpec.DoubleValue FW_WAR_BONUS_TOUGHNESS;
    /**
     * Scales damage between war mobs only; 0.75 makes each hit a quarter weaker.
     */
    public static final ModConfigSpec.DoubleValue FW_WAR_DAMAGE_MULTIPLIER;
    /**
     * Spawn squad size: 9 mobs at the default of 3 arrive as three squads.
     */
    public static final ModConfigSpec.IntValue FW_SQUAD_SIZE;
    /**
     * Width in blocks over which one group's squads spread, 0..128.
     */
    public static final ModConfigSpec.IntValue FW_SPREAD_WIDTH;
    /**
     * Defined in [faction_wars.rules.events]. false leaves only commands to start wars.
     */
    public static final ModConfigSpec.BooleanValue FW_EVENTS_ENABLED;
    /**
     * Per-player check interval, 10..7200 s. Rolling the enabled default chances (0.30, 0.15,
     * 0.15, 0.20) independently leaves 0.70 x 0.85 x 0.85 x 0.80, about 0.40, for no event, so
     * about 6 checks in 10 bring one.
     */
    public static final ModConfigSpec.IntValue FW_EVENTS_INTERVAL;
    /**
     * Minutes after an event near a player before the next can start for him, 0..1440.
     */
    public static final ModConfigSpec.IntValue FW_EVENTS_COOLDOWN;
    /**
     * Server-wide cap on running natural events, 1..32.
     */
    public static final ModConfigSpec.IntValue FW_EVENTS_MAX_ACTIVE;
    /**
     * Dimension ids as plain Strings. The default is the overworld only.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_EVENTS_DIMENSIONS;
    public static final ModConfigSpec.BooleanValue FW_EVENTS_SKIP_CREATIVE;
    /**
     * Spawn distance kept from every player, 0..256. The help text exempts the ambushed player
     * himself.
     */
    public static final ModConfigSpec.IntValue FW_EVENTS_MIN_FROM_PLAYERS;
    /**
     * Distance from a settlement's edge, 0..1024; 0 removes the limit.
     */
    public static final ModConfigSpec.IntValue FW_EVENTS_MIN_FROM_SETTLEMENTS;
    /**
     * With no player within this distance for a minute, a natural battle or siege is called off,
     * per the help text.
     */
    public static final ModConfigSpec.IntValue FW_EVENTS_DESPAWN_DISTANCE;
    /**
     * Battle: on, chance 0.30, 6 per side, 48 to 96 blocks, no score gate.
     */
    public static final EventSettings FW_EVENT_BATTLE;
    /**
     * Hunt: on, 0.15, 5 hunters, 48 to 72 blocks, needs score 20.
     */
    public static final EventSettings FW_EVENT_HUNT;
    /**
     * Defined in [faction_wars.rules.events.hunt], the table pushed again after its EventSettings.
     */
    public static final ModConfigSpec.IntValue FW_HUNT_MAX_SECONDS;
    /**
     * Ambush: on, 0.15, 4 ambushers, 16 to 24 blocks, needs score 20.
     */
    public static final EventSettings FW_EVENT_AMBUSH;
    /**
     * Defined in [faction_wars.rules.events.ambush], the table pushed again after its
     * EventSettings.
     */
    public static final ModConfigSpec.IntValue FW_AMBUSH_MAX_SECONDS;
    /**
     * Siege: off by default, chance 0.10, needs score 50. It has no size or distance keys, so
     * those two EventSettings fields are null.
     */
    public static final EventSettings FW_EVENT_SIEGE;
    /**
     * Caravan: on, 0.20, 64 to 96 blocks. It has no size key, so its size field is null.
     */
    public static final EventSettings FW_EVENT_CARAVAN;
    /**
     * Defined in [faction_wars.rules.base]; the protected radius around /base set is 8..512.
     */
    public static final ModConfigSpec.IntValue FW_BASE_RADIUS;
    /**
     * Makes claimed chunks count as base when the claim integration is present.
     */
    public static final ModConfigSpec.BooleanValue FW_BASE_FTB_CHUNKS;
    /**
     * Defined in [faction_wars.rules.adaptive].
     */
    public static final ModConfigSpec.BooleanValue FW_ADAPTIVE_ENABLED;
    /**
     * Two players scoring 100 and 80 within 48 blocks of the target give a group score of 180,
     * capped at FW_ADAPTIVE_MAX_SCORE.
     */
    public static final ModConfigSpec.IntValue FW_ADAPTIVE_GROUP_RADIUS;
    /**
     * When on, running events can only get weaker as the group shrinks, never below the target
     * player alone.
     */
    public static final ModConfigSpec.BooleanValue FW_ADAPTIVE_WEAKEN;
    /**
     * Upper end of the score lines, 100..100000, default 1000.
     */
    public static final ModConfigSpec.IntValue FW_ADAPTIVE_MAX_SCORE;
    /**
     * The score at which the other sections apply unchanged, 1..100000, default 100.
     */
    public static final ModConfigSpec.IntValue FW_ADAPTIVE_NORMAL_SCORE;
    /**
     * Elements are checked by AdaptiveStyles.isValid. The default is the single entry "all".
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_ADAPTIVE_STYLES;
    /**
     * Defined in [faction_wars.rules.adaptive.scoring]. A full diamond set gives (20 + 8) x 2.85 =
     * 79.8 points.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_ARMOR_PER_POINT;
    /**
     * Four pieces at Protection IV are 16 levels, and 16 x 2.25 = 36.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_PROTECTION_PER_LEVEL;
    /**
     * Points per heart above ten: 30 max health is 15 hearts, 5 extra, so 7.5 points.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_HEALTH_PER_HEART;
    /**
     * A diamond sword with 7 attack damage gives 7 x 2.5 = 17.5.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_MELEE_PER_DAMAGE;
    /**
     * Lives in magic.toml [gear_score], defined on MAGIC_BUILDER while the common scoring table is
     * open.
     */
    public static final ExtraValue<Double> FW_ADAPTIVE_MAGIC_PER_POWER;
    /**
     * Points per 100 mana above 100: +500 mana gives 5 x 5 = 25.
     */
    public static final ExtraValue<Double> FW_ADAPTIVE_MAGIC_PER_MANA;
    /**
     * "type:base:spread" entries. "rifle:50:10" rates rifles between 40 and 60 depending on their
     * damage per second; "other" covers unlisted types.
     */
    public static final ExtraValue<List<? extends String>> FW_ADAPTIVE_TYPE_RATINGS;
    /**
     * "namespace:gun:value" sets a rating outright, while "+n" or "-n" shifts the automatic one.
     * Elements are only checked to be Strings.
     */
    public static final ExtraValue<List<? extends String>> FW_ADAPTIVE_GUN_RATINGS;
    public static final ExtraValue<List<? extends String>> FW_ADAPTIVE_NO_AMMO_NEEDED;
    /**
     * Floor rating for guns with explosive bullets, default 80.
     */
    public static final ExtraValue<Double> FW_ADAPTIVE_EXPLOSIVE_MIN;
    public static final ExtraValue<Double> FW_ADAPTIVE_EXTENDED_MAG_BONUS;
    /**
     * A gun without ammo counts at this factor: a rating of 60 drops to 30 at 0.5.
     */
    public static final ExtraValue<Double> FW_ADAPTIVE_NO_AMMO_FACTOR;
    /**
     * Seconds a gun keeps counting as loaded after its owner last had ammo; 0 uses only the
     * current inventory.
     */
    public static final ExtraValue<Integer> FW_ADAPTIVE_AMMO_MEMORY;
    /**
     * Bow rating 14 and crossbow rating 28, defined in the common
     * [faction_wars.rules.adaptive.ranged_ratings] table.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_BOW_RATING;
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_CROSSBOW_RATING;
    /**
     * "from_score;weapon;armor;enchant" entries checked by GearTiers.isValidEntry. The defaults
     * come from GearTiers.DEFAULT_TIERS, and an empty list means no tiers.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_ADAPTIVE_GEAR_TIERS;
    /**
     * Chance per armor piece. A full set of four appears with probability 0.75^4, about 0.32.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_GEAR_ARMOR_CHANCE;
    /**
     * Chance a mob gets one tier less, 0.30 by default.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_GEAR_LOWER_CHANCE;
    /**
     * Defined in [faction_wars.rules.adaptive.effects]. Following the straight lines the help text
     * describes, score 50 gives 0.6 + 0.4 x 50/100 = 0.8 times the mob count.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_SIZE_AT_ZERO;
    /**
     * On the upper line, score 550 gives 1 + 9 x 450/900 = 5.5 times the mob count.
     * max_alive_per_side still limits how many are on the field.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_SIZE_AT_MAX;
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_HEALTH_AT_ZERO;
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_HEALTH_AT_MAX;
    /**
     * The max-score health bonus for mobs that count as large, default 1000.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_HEALTH_AT_MAX_LARGE;
    /**
     * Mobs with at least 60 normal max health count as large by default.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_LARGE_MOB_HEALTH;
    /**
     * Entity ids that count as large regardless of health; elements are only checked to be
     * Strings.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_ADAPTIVE_LARGE_MOBS;
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_ARMOR_AT_ZERO;
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_ARMOR_AT_MAX;
    /**
     * Toughness begins at score 500 by default.
     */
    public static final ModConfigSpec.IntValue FW_ADAPTIVE_TOUGHNESS_START;
    public static final ModConfigSpec.IntValue FW_ADAPTIVE_TOUGHNESS_STEP_SCORE;
    /**
     * With 0.5 per 50 points from 500, score 700 is four steps past the start, so 0.5 + 4 x 0.5 =
     * 2.5 toughness.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_TOUGHNESS_PER_STEP;
    /**
     * guns.toml [faction_wars] again. On the help-text line toward gun_chance 0.5 at normal_score,
     * score 50 gives 0.2 + 0.3 x 50/100 = 0.35.
     */
    public static final ExtraValue<Double> FW_ADAPTIVE_GUN_AT_ZERO;
    /**
     * Score from which every mob that can carry a gun gets one, 1..100000, default 500.
     */
    public static final ExtraValue<Integer> FW_ADAPTIVE_GUN_FULL_SCORE;
    /**
     * Damage multiplier toward players at score 0; at normal_score it is
     * FW_PLAYER_DAMAGE_MULTIPLIER.
     */
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_DAMAGE_AT_ZERO;
    public static final ModConfigSpec.DoubleValue FW_ADAPTIVE_DAMAGE_AT_MAX;
    /**
     * Defined in [faction_wars.siege]. The scout base is 4.5; 0 removes the scout wave.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_SCOUTS;
    /**
     * Main-force base 12.0. Its range starts at 1.0, so unlike the other waves it can't be set to
     * zero.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_WAVE_SIZE;
    /**
     * Leader escort base 10.0 for wave 5.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_ESCORT;
    /**
     * While the enemy leader lives, reinforcements arrive every 30 s by default.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_REINFORCE_SECONDS;
    /**
     * Reinforcement group base 10.0; 0 disables reinforcements.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_REINFORCE_SIZE;
    /**
     * Leader health, 20..20000, default 3000; the melee balance uses its own value.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_LEADER_HEALTH;
    public static final ModConfigSpec.IntValue FW_SIEGE_LEADER_ARMOR;
    /**
     * Distance from the commander at which waves spawn, 16..96.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_DISTANCE;
    /**
     * Once the leader is dead and 60% of the last wave has fallen, the rest flee; 1.0 makes them
     * fight to the end.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_MORALE;
    public static final ModConfigSpec.EnumValue<Breakers> FW_SIEGE_BREAKERS;
    /**
     * Hardest breakable block, 0..1000. Obsidian, at 50, is just inside the default.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_MAX_HARDNESS;
    /**
     * Block health is hardness x this value. An iron block at 5 takes 30 hits, and at 10 ticks per
     * hit one attacker needs 15 s.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_BLOCK_HEALTH;
    /**
     * Ticks between two hits by one attacker; 20 ticks are one second.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_BREAK_INTERVAL;
    /**
     * Ticks between two blocks placed by one attacker.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_BUILD_INTERVAL;
    /**
     * When on, attackers facing a wall place ladders and climb them.
     */
    public static final ModConfigSpec.BooleanValue FW_SIEGE_LADDERS;
    public static final ModConfigSpec.EnumValue<ClimbMethod> FW_SIEGE_CLIMB_METHOD;
    /**
     * Climbing starts when horizontal distance is at most the height difference plus this margin.
     * A target 10 blocks higher is climbed toward from within 14 blocks.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_CLIMB_MARGIN;
    /**
     * Blocks all builders together may place per wave, 0..4096.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_BUILD_BLOCKS;
    /**
     * Engineers per wave with LEADER_AND_ENGINEERS, 0..8.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_ENGINEERS;
    public static final ModConfigSpec.EnumValue<BreachMode> FW_SIEGE_BREACH;
    /**
     * Hole radius 1..8. At 4, the blast is about 9 blocks across.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_BREACH_RADIUS;
    /**
     * Engineers blast when within 10 blocks of the commander and unable to reach him.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_BREACH_RANGE;
    /**
     * Seconds between two charges of one engineer.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_BREACH_COOLDOWN;
    /**
     * Seconds before a missing engineer is replaced.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_ENGINEER_RESPAWN;
    public static final ModConfigSpec.BooleanValue FW_SIEGE_EXPLODE_AT_COMMANDER;
    /**
     * Fuse time in EXPLODE mode, 1..30 s, during which players can kill the engineer.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_FUSE_SECONDS;
    /**
     * Damage to the commander from an engineer's self-blast. With the defaults of 250 and 2500
     * commander health, ten blasts kill him.
     */
    public static final ModConfigSpec.DoubleValue FW_SIEGE_ENGINEER_DAMAGE;
    public static final ModConfigSpec.EnumValue<UnreachableAction> FW_SIEGE_UNREACHABLE;
    /**
     * Seconds without a path, a hit or a broken block before the commander counts as unreachable.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_STUCK_SECONDS;
    /**
     * Extra seconds without progress under BREAK_BLOCKS before the attackers withdraw.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_GIVE_UP_SECONDS;
    /**
     * When on, the commander reports siege events in chat.
     */
    public static final ModConfigSpec.BooleanValue FW_SIEGE_RADIO;
    /**
     * When on, a supply chest appears beside the commander after a won siege.
     */
    public static final ModConfigSpec.BooleanValue FW_SIEGE_REWARD;
    /**
     * Siege time limit, 5..240 minutes.
     */
    public static final ModConfigSpec.IntValue FW_SIEGE_MAX_MINUTES;
    /**
     * Defined in [faction_wars.caravan]: pack animals per caravan, 0..8.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_PACK_ANIMALS;
    public static final ModConfigSpec.DoubleValue FW_CARAVAN_PACK_HEALTH;
    /**
     * Trader health runs 750 at score 0, 1500 at normal_score and 5000 at max. On the help-text
     * line, score 50 gives 1125.
     */
    public static final ModConfigSpec.DoubleValue FW_CARAVAN_TRADER_HEALTH_ZERO;
    public static final ModConfigSpec.DoubleValue FW_CARAVAN_TRADER_HEALTH;
    public static final ModConfigSpec.DoubleValue FW_CARAVAN_TRADER_HEALTH_MAX;
    /**
     * Percent of max health healed per second. At the max-score 5000, 0.25 heals 12.5 HP/s.
     */
    public static final ModConfigSpec.DoubleValue FW_CARAVAN_TRADER_REGEN;
    /**
     * Below this share of health the trader turns invisible and invulnerable; 0 disables it.
     */
    public static final ModConfigSpec.DoubleValue FW_CARAVAN_SHIELD_THRESHOLD;
    /**
     * Shield length of 5 s, then a 60 s cooldown by default.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_SHIELD_SECONDS;
    public static final ModConfigSpec.IntValue FW_CARAVAN_SHIELD_COOLDOWN;
    /**
     * A fallen guard returns after 15 s by default while the trader lives.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_GUARD_RESPAWN;
    /**
     * Raid waves run 2 at score 0, 3 at normal_score and 10 at max, each 1..50.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVES_ZERO;
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVES;
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVES_MAX;
    /**
     * Route length is waves x blocks_per_wave + extra_blocks. That is 2 x 50 + 100 = 200 blocks at
     * score 0 and 10 x 50 + 100 = 600 at max.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_BLOCKS_PER_WAVE;
    public static final ModConfigSpec.IntValue FW_CARAVAN_EXTRA_BLOCKS;
    /**
     * Raider faction names, only checked to be Strings. Empty means the caravan faction's enemies
     * plus itself.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FW_CARAVAN_RAIDERS;
    /**
     * Raiders per wave, scaled with the score but capped by FW_CARAVAN_WAVE_SIZE_MAX (default 10).
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVE_SIZE;
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVE_SIZE_MAX;
    /**
     * Radius of the ring around the trader where raiders spawn.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVE_DISTANCE;
    /**
     * Seconds for choosing a side before the first wave; 0 skips the wait.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_CHOICE_SECONDS;
    public static final ModConfigSpec.IntValue FW_CARAVAN_COUNTDOWN_SECONDS;
    /**
     * Minimum pause after a wave; the help text also requires blocks_per_wave of travel.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVE_PAUSE;
    /**
     * After this many seconds, raiders far from the caravan give up.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_WAVE_MAX_SECONDS;
    /**
     * Escorts must stay within 64 blocks; 30 s beyond that fails the escort.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_ESCORT_RADIUS;
    public static final ModConfigSpec.IntValue FW_CARAVAN_ESCORT_GRACE;
    /**
     * Seconds the pack animals stay after the trader's death.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_CARGO_SECONDS;
    /**
     * Seconds after arrival before the caravan is removed.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_ARRIVAL_SECONDS;
    /**
     * Seconds before leftover reward and cargo chests vanish; 0 keeps them.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_CHEST_SECONDS;
    /**
     * Caravan time limit, 120..14400 s.
     */
    public static final ModConfigSpec.IntValue FW_CARAVAN_MAX_SECONDS;
    /**
     * Castle score pair "100,200", checked by SettlementCosts.valid like the village pair.
     */
    public static final ModConfigSpec.ConfigValue<String> FW_SETTLE_SCORE_CASTLE;
    /**
     * Score per bought upgrade level. Three levels add 120 at the default of 40.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_SCORE_PER_UPGRADE;
    /**
     * Defined in [faction_wars.settlements.sieges].
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_SIEGES;
    /**
     * Minecraft days between sieges of one settlement, 0..100.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_SIEGE_COOLDOWN_DAYS;
    /**
     * Chance per minute once the cooldown is over. The chance that ten such minutes pass without a
     * siege is 0.85^10, about 0.20.
     */
    public static final ModConfigSpec.DoubleValue FW_SETTLE_SIEGE_CHANCE;
    /**
     * Health of the lord or elder as commander, 20..20000.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_SIEGE_LORD_HEALTH;
    /**
     * Army multiplier used only without adaptive strength; castles default to 2.0 and villages to
     * 1.0.
     */
    public static final ModConfigSpec.DoubleValue FW_SETTLE_SIEGE_ARMY_VILLAGE;
    public static final ModConfigSpec.DoubleValue FW_SETTLE_SIEGE_ARMY_CASTLE;
    /**
     * true hands the settlement to the attacking faction; false only plunders it.
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_SIEGE_TAKEOVER;
    /**
     * In castles, attackers clear each ward before the next gate when true.
     */
    public static final ModConfigSpec.BooleanValue FW_SETTLE_SIEGE_CLEAR_FIRST;
    /**
     * Upper limit on that clearing time; 0 waits until all guards are dead.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_SIEGE_CLEAR_SECONDS;
    /**
     * Range -1..3600. -1 keeps only the slow respawn_minutes refill.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_SIEGE_REFILL_SECONDS;
    /**
     * Defined in [faction_wars.settlements.quests].
     */
    public static final ModConfigSpec.BooleanValue QUEST_ENABLED;
    /**
     * Range 1..3, matching the three quest kinds a lord offers.
     */
    public static final ModConfigSpec.IntValue QUEST_MAX_ACTIVE;
    /**
     * Minecraft days between new quest offers.
     */
    public static final ModConfigSpec.IntValue QUEST_ROTATION_DAYS;
    /**
     * Marks per required kill. The help text gives 6 to 16 kills, so 192 to 512 Marks at 32.
     */
    public static final ModConfigSpec.IntValue QUEST_BOUNTY_COINS;
    public static final ModConfigSpec.IntValue QUEST_BOUNTY_REP;
    /**
     * Multiplies the villager-based value of delivered goods; 1.5 pays half again as much.
     */
    public static final ModConfigSpec.DoubleValue QUEST_DELIVERY_MULTIPLIER;
    public static final ModConfigSpec.IntValue QUEST_DELIVERY_REP;
    /**
     * Marks for the leader's Wanted Poster.
     */
    public static final ModConfigSpec.IntValue QUEST_WANTED_COINS;
    public static final ModConfigSpec.IntValue QUEST_WANTED_REP;
    /**
     * Outpost distance from the settlement, 250 to 500 blocks by default; the ranges differ (32..
     * and 64..).
     */
    public static final ModConfigSpec.IntValue QUEST_WANTED_MIN;
    public static final ModConfigSpec.IntValue QUEST_WANTED_MAX;
    /**
     * true reuses an existing pillager outpost in range when there is one.
     */
    public static final ModConfigSpec.BooleanValue QUEST_WANTED_EXISTING;
    /**
     * Camp appears within 96 blocks by default.
     */
    public static final ModConfigSpec.IntValue QUEST_WANTED_SPAWN_RANGE;
    /**
     * Gang size around the leader; the help text adds or removes one at random, so 3 to 5 at the
     * default.
     */
    public static final ModConfigSpec.IntValue QUEST_WANTED_ESCORT;
    /**
     * Multiplies the leader's normal health: a 24-health pillager leader gets 72 at 3.0.
     */
    public static final ModConfigSpec.DoubleValue QUEST_WANTED_HEALTH;
    public static final ModConfigSpec.BooleanValue QUEST_WANTED_GLOWING;
    /**
     * Defined in [faction_wars.settlements.merchants].
     */
    public static final ModConfigSpec.BooleanValue TRADE_MERCHANTS;
    /**
     * Merchants per palisade village, 0..8.
     */
    public static final ModConfigSpec.IntValue TRADE_MERCHANTS_VILLAGE;
    /**
     * Merchants per castle town, 0..12.
     */
    public static final ModConfigSpec.IntValue TRADE_MERCHANTS_CASTLE;
    /**
     * Merchant orders on or off.
     */
    public static final ModConfigSpec.BooleanValue TRADE_ORDERS;
    /**
     * Reputation for a finished order, 0..200.
     */
    public static final ModConfigSpec.IntValue TRADE_ORDER_REPUTATION;
    /**
     * Market-day interval in Minecraft days; 0 keeps merchants fixed.
     */
    public static final ModConfigSpec.IntValue TRADE_ROTATION_DAYS;
    /**
     * Weaponsmiths and armorers also sell medieval-integration gear when true.
     */
    public static final ModConfigSpec.BooleanValue TRADE_MERCHANT_MOD_GEAR;
    /**
     * Defined in [faction_wars.settlements.lord]. A contract costs 250 Marks by default.
     */
    public static final ModConfigSpec.IntValue TRADE_CONTRACT_COST;
    /**
     * Real hours between two lord contracts per player, 0..720.
     */
    public static final ModConfigSpec.IntValue TRADE_CONTRACT_HOURS;
    /**
     * Range -1..1,000,000; -1 takes the banner off sale.
     */
    public static final ModConfigSpec.IntValue TRADE_BANNER_COST;
    /**
     * Bounded by SettlementType.VILLAGE.minRadius and maxRadius, so that enum's limits also decide
     * what the file may hold.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_VILLAGE_RADIUS;
    /**
     * Largest ground height difference allowed inside the palisade.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_VILLAGE_MAX_HEIGHT;
    /**
     * Bounded by SettlementType.CASTLE's radius limits.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_CASTLE_RADIUS;
    /**
     * Largest smoothed height difference allowed inside the castle wall.
     */
    public static final ModConfigSpec.IntValue FW_SETTLE_CASTLE_MAX_HEIGHT;
    /**
     * Defined in [faction_wars.notice]. Players within 256 blocks of an event get its messages.
     */
    public static final ModConfigSpec.IntValue FW_NOTICE_RADIUS;
    /**
     * Plays the raid horn with important messages when true.
     */
    public static final ModConfigSpec.BooleanValue FW_NOTICE_SOUND;
    /**
     * Each of the five event kinds has an enabled/display pair in its own table under notice.
     */
    public static final ModConfigSpec.BooleanValue FW_NOTICE_WAR_ENABLED;
    public static final ModConfigSpec.EnumValue<Notices.Display> FW_NOTICE_WAR_DISPLAY;
    public static final ModConfigSpec.BooleanValue FW_NOTICE_SIEGE_ENABLED;
    public static final ModConfigSpec.EnumValue<Notices.Display> FW_NOTICE_SIEGE_DISPLAY;
    public static final ModConfigSpec.BooleanValue FW_NOTICE_HUNT_ENABLED;
    public static final ModConfigSpec.EnumValue<Notices.Display> FW_NOTICE_HUNT_DISPLAY;
    /**
     * Default false: ambush notices stay silent unless turned on.
     */
    public static final ModConfigSpec.BooleanValue FW_NOTICE_AMBUSH_ENABLED;
    public static final ModConfigSpec.EnumValue<Notices.Display> FW_NOTICE_AMBUSH_DISPLAY;
    public static final ModConfigSpec.BooleanValue FW_NOTICE_CARAVAN_ENABLED;
    public static final ModConfigSpec.EnumValue<Notices.Display> FW_NOTICE_CARAVAN_DISPLAY;
    /**
     * Gives new players the guidebook on first join.
     */
    public static final ModConfigSpec.BooleanValue GUIDE_ON_FIRST_JOIN;
    /**
     * Constructed with both BUILDER and GUN_BUILDER after every other common key, and before
     * either builder is built.
     */
    public static final ArmedGuardConfig ARMED_GUARD;
    /**
     * Defined in [animations]; off by default.
     */
    public static final ModConfigSpec.BooleanValue ANIM_EPIC_FIGHT_GUNS;
    public static final ModConfigSpec.BooleanValue ANIM_EPIC_FIGHT_BOWS;
    /**
     * Defined in [animations.epic_fight_moves], default MOD_MOBS; constants come from
     * EpicFight.MoveMobs.
     */
    public static final ModConfigSpec.EnumValue<EpicFight.MoveMobs> EF_MOVES_MOBS;
    public static final ModConfigSpec.BooleanValue EF_SKILL_ATTACKS;
    /**
     * Cooldown between special attacks. At 10 s, the help text's ±25% gives 7.5 to 12.5 s.
     */
    public static final ModConfigSpec.DoubleValue EF_SKILL_COOLDOWN;
    /**
     * Chance per second in melee range for a ready mob.
     */
    public static final ModConfigSpec.DoubleValue EF_SKILL_CHANCE;
    public static final ModConfigSpec.BooleanValue EF_METEOR_SLAM;
    /**
     * At 15 s, ±25% gives 11.25 to 18.75 s between slams.
     */
    public static final ModConfigSpec.DoubleValue EF_SLAM_COOLDOWN;
    public static final ModConfigSpec.DoubleValue EF_SLAM_CHANCE;
    /**
     * Impact damage is attack damage x this: a mob with 10 attack damage hits for 15.
     */
    public static final ModConfigSpec.DoubleValue EF_SLAM_DAMAGE;
    public static final ModConfigSpec.DoubleValue EF_SLAM_RADIUS;
    public static final ModConfigSpec.DoubleValue EF_SLAM_AIM_BELOW;
    /**
     * Chance of a passive skill on spawn. With equal weights of 1.0 each, both skills come out at
     * about 15%.
     */
    public static final ModConfigSpec.DoubleValue EF_PASSIVE_CHANCE;
    public static final ModConfigSpec.DoubleValue EF_ADAPTIVE_SKIN_WEIGHT;
    public static final ModConfigSpec.DoubleValue EF_SWORDMASTER_WEIGHT;
    /**
     * Constants come from EpicFight.JumpStyle; the default is RANDOM.
     */
    public static final ModConfigSpec.EnumValue<EpicFight.JumpStyle> EF_JUMP_STYLE;
    /**
     * Built from BUILDER once every common define is in place.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Built from GUN_BUILDER, after ArmedGuardConfig has added to it.
     */
    public static final ModConfigSpec GUN_SPEC;
    /**
     * Assigned only after IRON has had the chance to add its keys.
     */
    public static final ModConfigSpec MAGIC_SPEC;
    /**
     * Built last, after MEDIEVAL has been constructed.
     */
    public static final ModConfigSpec MEDIEVAL_SPEC;

    /**
     * The GV guard pouch switch was dropped in 1.2 (ConfigMigration.migrate12); no spec defines it,
     * so it stays null and the retired pouch/PouchHandler, which null-checks it, stays off.
     */
    public static final ModConfigSpec.BooleanValue POUCH_ENABLED = null;

    static {
        // Opens guns.toml [extra_mobs]. The multi-line comment becomes that table's comment.
        GUN_BUILDER.comment("Extra mobs that may spawn with a gun.",
                        "A mob can also be in [extra_mobs] of common.toml (vanilla weapons) and magic.toml (mages): then it is rolled ONCE",
                        "and gets at most one of them, e.g. gun_chance 0.05 + mage_chance 0.05 = 5% gun, 5% mage, 90% normal.")
                .push("extra_mobs");
        // The ModConfigSpec handle from defineListAllowEmpty is wrapped in ExtraValue.gun.
        // isValidId rejects elements that aren't parseable ids.
        EXTRA_ENTITIES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Additional entity IDs that may spawn with a random TaCZ gun.",
                        "With [extra_mobs] ai_enabled = true they also get this mod's gun AI and actually shoot.")
                .defineListAllowEmpty("entities", List.of("minecraft:zombie", "minecraft:pillager"),
                        () -> "minecraft:zombie", Config::isValidId));
        // Chance 0..1 per listed mob.
        EXTRA_GUN_CHANCE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Chance (0.0 - 1.0) that a mob from 'entities' gets a gun.")
                .defineInRange("gun_chance", 0.05, 0.0, 1.0));
        EXTRA_DROP_CHANCE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Chance (0.01 - 0.5) that such a mob drops its gun and ammo on death.",
                        "Faction Wars mobs: [faction_wars] drop_chance, Armed Guards: [armed_guard] drop_chance.")
                .defineInRange("drop_chance", 0.25, 0.01, 0.5));
        // Default true; EXTRA_AI_EXCLUDED can still opt single mobs out, as shouldGetExtraAi reads
        // both.
        EXTRA_AI_ENABLED = ExtraValue.gun(GUN_BUILDER.comment(
                        "Give mobs from 'entities' this mod's gun AI, so they aim, shoot and reload.",
                        "They keep their own target selection (zombies hunt players and villagers, pillagers raid villages).")
                .define("ai_enabled", true));
        // Empty by default, so every listed mob gets the AI while ai_enabled is on.
        EXTRA_AI_EXCLUDED = ExtraValue.gun(GUN_BUILDER.comment(
                        "Mobs from 'entities' that get a gun but NOT this mod's AI.",
                        "Use this for mobs whose own mod already makes them shoot TaCZ guns.")
                .defineListAllowEmpty("ai_excluded", List.of(), () -> "minecraft:pillager", Config::isValidId));
        // Closes [extra_mobs] before the weapons table.
        GUN_BUILDER.pop();

        // Opens guns.toml [weapons].
        GUN_BUILDER.comment("Which guns armed mobs of this mod can get (all of them: extra mobs, Faction Wars, Armed Guards, mercenaries).")
                .push("weapons");
        // Elements are only checked to be Strings. The default leaves out rpg, and the help text
        // treats an empty list as all types.
        ALLOWED_TYPES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Gun types (the 'type' field of a gunpack index) that may be picked. Empty list = all types.",
                        "Types: pistol, smg, rifle, shotgun, sniper, mg, rpg ('Heavy Weapon' in the creative menu).",
                        "'rpg' is excluded by default: it contains launchers, cannons and some melee weapons.")
                .defineListAllowEmpty("allowed_types", List.of("pistol", "smg", "rifle", "shotgun", "sniper", "mg"),
                        () -> "rifle", o -> o instanceof String));
        // Patterns are checked by isValidPattern. An empty list means no whitelist restriction,
        // per the help text.
        WHITELIST = ExtraValue.gun(GUN_BUILDER.comment(
                        "If not empty, ONLY these guns may be picked.",
                        "Entries: full gun id (\"tacz:ak47\"), a whole pack (\"create_armorer:*\") or a sub folder (\"destiny:sword/*\").",
                        "The type filter above still applies.")
                .defineListAllowEmpty("whitelist", List.of(), () -> "tacz:ak47", Config::isValidPattern));
        BLACKLIST = ExtraValue.gun(GUN_BUILDER.comment(
                        "These guns are never picked. Same format as the whitelist.")
                .defineListAllowEmpty("blacklist", List.of(), () -> "tacz:ak47", Config::isValidPattern));
        // Closes [weapons].
        GUN_BUILDER.pop();

        // Opens guns.toml [ammo].
        GUN_BUILDER.comment("Ammo that armed mobs spawn with (off hand). Armed Guards: start_magazines in [armed_guard], mercenaries:",
                        "start_magazines in [mercenaries].")
                .push("ammo");
        // Range 0..64 magazines.
        MIN_MAGAZINES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Minimum number of full magazines of matching ammo put into the off hand on spawn.",
                        "The amount is capped at the ammo's max stack size.")
                .defineInRange("min_magazines", 2, 0, 64));
        MAX_MAGAZINES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Maximum number of full magazines of matching ammo put into the off hand on spawn.")
                .defineInRange("max_magazines", 4, 0, 64));
        // Closes [ammo].
        GUN_BUILDER.pop();

        // Opens guns.toml [ai]. It stays open across the smart_fire subtable.
        GUN_BUILDER.comment("This mod's gun AI: Armed Guards, mercenaries, Faction Wars mobs and mobs from [extra_mobs].")
                .push("ai");
        AI_HEADSHOT_CHANCE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Chance (0.0 - 1.0) that a shot aims at the head instead of the body center.")
                .defineInRange("headshot_chance", 0.15, 0.0, 1.0));
        // Range 0..30 degrees, default 2.0.
        MONSTER_SPREAD_DEGREES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Extra aim spread in degrees for every monster with a gun (extra mobs, Faction Wars mobs, mercenaries",
                        "that are monsters), ON TOP of the combat profile's spread_degrees. Makes monsters a bit less accurate than guards.")
                .defineInRange("monster_spread_degrees", 2.0, 0.0, 30.0));
        FRIENDLY_SPREAD_DEGREES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Extra aim spread in degrees for Armed Guards and mercenaries that are no monsters, ON TOP of the combat",
                        "profile's spread_degrees. 0 = as the profile.")
                .defineInRange("friendly_spread_degrees", 0.0, 0.0, 30.0));
        // 0.1..10, default 1.0.
        AI_RELOAD_TIME_MULTIPLIER = ExtraValue.gun(GUN_BUILDER.comment(
                        "Multiplier for the gun's own reload time. 1.0 = same as a player.")
                .defineInRange("reload_time_multiplier", 1.0, 0.1, 10.0));
        AI_FRIENDLY_FIRE_WIDTH = ExtraValue.gun(GUN_BUILDER.comment(
                        "Base width in blocks of the corridor checked for friendlies before every shot.",
                        "It widens automatically with distance and aim spread.")
                .defineInRange("friendly_fire_width", 1.0, 0.0, 5.0));
        // Default KEEP_DISTANCE.
        AI_OUT_OF_AMMO = ExtraValue.gun(GUN_BUILDER.comment(
                        "What a mob does when it has no ammo left at all (gun, off hand and pouch empty).",
                        "MELEE = charge in and fight with the gun. KEEP_DISTANCE = back off and wait for resupply.")
                .defineEnum("out_of_ammo", OutOfAmmo.KEEP_DISTANCE));
        // Still in [ai], since smart_fire is pushed after it. Default false.
        AI_ENDERMEN_DODGE_BULLETS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Endermen dodge TaCZ bullets like arrows: they teleport away and take no damage.",
                        "TaCZ melee weapons (blades, wrench ...) still hit them. Armed mobs then only attack endermen in melee.")
                .define("endermen_dodge_bullets", false));
        // Pushed while ai is open, giving [ai.smart_fire].
        GUN_BUILDER.comment("Smart fire: mobs fire like a sensible player instead of as fast as the gun allows.",
                        "Without it, a mob pulls the trigger every tick the gun is ready. Semi-auto guns with a high fire rate in",
                        "their gunpack (some snipers) then fire like machine guns, because a player would have to click each shot.",
                        "The gun's own fire rate still applies on top: the mob never fires faster than the gun can.",
                        "Applies to all armed mobs of this mod (guards, extra mobs, Faction Wars).")
                .push("smart_fire");
        // Carries no comment of its own; the table comment above describes it.
        SMART_FIRE_ENABLED = ExtraValue.gun(GUN_BUILDER.define("enabled", true));
        SMART_FIRE_AUTO_RATE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Full-auto and burst guns (MGs, SMGs, assault rifles): at most this many shots per second.")
                .defineInRange("auto_shots_per_second", 5.0, 0.5, 20.0));
        SMART_FIRE_BURST_SHOTS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Full-auto: after this many shots in a row a short pause (burst fire). 0 = no pauses.")
                .defineInRange("burst_shots", 6, 0, 100));
        SMART_FIRE_BURST_PAUSE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Length of the pause between two bursts, in seconds.")
                .defineInRange("burst_pause_seconds", 0.8, 0.05, 10.0));
        SMART_FIRE_SEMI_RATE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Semi-auto guns (pistols, shotguns, rifles in semi mode): at most this many shots per second.")
                .defineInRange("semi_shots_per_second", 2.5, 0.2, 20.0));
        SMART_FIRE_SNIPER_RATE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Smart sniper: guns with the sniper combat profile, at most this many shots per second",
                        "(1.0 = one shot per second), no matter how fast the gun could fire.")
                .defineInRange("sniper_shots_per_second", 1.0, 0.1, 10.0));
        // Closes [ai.smart_fire].
        GUN_BUILDER.pop();
        // Closes [ai]; the two pops must match the two pushes.
        GUN_BUILDER.pop();

        // Opens guns.toml [profiles]. Its keys come first, and then each ProfileConfig adds a
        // subtable.
        GUN_BUILDER.comment("Combat profiles. Each gun type belongs to one profile, which decides range and distance keeping.",
                        "Melee weapons (bullet range below melee_bullet_range) and explosive weapons are detected automatically.")
                .push("profiles");
        // The custom validator accepts only the four lowercase names, the same set as
        // isValidOverride.
        PROFILE_FALLBACK = ExtraValue.gun(GUN_BUILDER.comment(
                        "Profile for gun types that are not listed in any profile. One of: sniper, rifle, pistol, heavy.")
                .define("fallback", "rifle",
                        o -> o instanceof String s && Set.of("sniper", "rifle", "pistol", "heavy").contains(s)));
        // Entries are checked by isValidOverride; empty by default.
        PROFILE_GUN_OVERRIDES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Put single guns into a different profile than their type would. Format: \"gun=profile\".",
                        "The gun part works like the whitelist: \"eos:eos_riku_t2\", \"eos:*\" or \"destiny:sword/*\".",
                        "Example: [\"eos:eos_riku_t2=rifle\"] makes a bow filed as pistol fight at rifle range.")
                .defineListAllowEmpty("gun_overrides", List.of(), () -> "tacz:glock_17=rifle", Config::isValidOverride));
        // Range 0..64 blocks.
        MELEE_BULLET_RANGE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Guns whose bullet flies less than this many blocks are treated as melee weapons (e.g. swords).")
                .defineInRange("melee_bullet_range", 8.0, 0.0, 64.0));
        // The arguments after the type list are max range, preferred distance, retreat distance,
        // move speed and spread, in that order. The constructor pushes and pops [profiles.sniper]
        // itself.
        PROFILE_SNIPER = new ProfileConfig(GUN_BUILDER, "sniper", "Long range, keeps its distance.", List.of("sniper"),
                64.0, 40.0, 20.0, 0.8, 0.5);
        // Rifle profile, covering the rifle, smg and mg types.
        PROFILE_RIFLE = new ProfileConfig(GUN_BUILDER, "rifle", "Mid range: rifles, SMGs and machine guns.",
                List.of("rifle", "smg", "mg"), 32.0, 20.0, 8.0, 0.8, 2.0);
        // Pistol profile, covering pistol and shotgun.
        PROFILE_PISTOL = new ProfileConfig(GUN_BUILDER, "pistol", "Short range: pistols and shotguns.",
                List.of("pistol", "shotgun"), 16.0, 10.0, 4.0, 0.9, 3.0);
        // Heavy profile, covering rpg.
        PROFILE_HEAVY = new ProfileConfig(GUN_BUILDER, "heavy",
                "'Heavy Weapon' in the creative menu: launchers and cannons. Moves slower.", List.of("rpg"), 48.0, 24.0,
                12.0, 0.6, 4.0);
        // Assembled after all four profiles are assigned. Referencing a profile before its
        // constructor runs would put null in the list.
        PROFILES = List.of(PROFILE_SNIPER, PROFILE_RIFLE, PROFILE_PISTOL, PROFILE_HEAVY);
        // Closes [profiles].
        GUN_BUILDER.pop();

        // Opens guns.toml [suppression].
        GUN_BUILDER.comment("Suppressive fire: bullets flying past slow you down for a moment.")
                .push("suppression");
        SUPPRESSION_ENABLED = ExtraValue.gun(GUN_BUILDER.comment(
                        "Suppressive fire: bullets from these gun types fired by armed mobs slow down everyone they hit",
                        "or fly close past (near misses count too). Under sustained fire the slowness builds up to max_level.",
                        "Allies of the shooter are not affected.")
                .define("enabled", true));
        // The element supplier gives "mg" as the sample.
        SUPPRESSION_TYPES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Gun types that cause suppression (as in the gunpack index: pistol, smg, rifle, shotgun, sniper, mg, rpg).")
                .defineListAllowEmpty("types", List.of("mg", "smg", "rifle"), () -> "mg", o -> o instanceof String));
        SUPPRESSION_TARGETS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Who gets slowed: PLAYERS, MOBS or BOTH.")
                .defineEnum("targets", SuppressionTargets.BOTH));
        SUPPRESSION_SECONDS = ExtraValue.gun(GUN_BUILDER.comment(
                        "How long the slowness lasts after the last bullet, in seconds.")
                .defineInRange("duration_seconds", 2.0, 0.1, 30.0));
        SUPPRESSION_LEVEL = ExtraValue.gun(GUN_BUILDER.comment(
                        "Slowness level of the first bullet (1 = Slowness I).")
                .defineInRange("level", 1, 1, 5));
        // Range 1..5, like level.
        SUPPRESSION_MAX_LEVEL = ExtraValue.gun(GUN_BUILDER.comment(
                        "Highest slowness level under sustained fire (one level more every half second of fire).")
                .defineInRange("max_level", 3, 1, 5));
        SUPPRESSION_RADIUS = ExtraValue.gun(GUN_BUILDER.comment(
                        "How close (in blocks) a bullet has to fly past to suppress.")
                .defineInRange("radius", 2.5, 0.5, 8.0));
        // Closes [suppression].
        GUN_BUILDER.pop();

        // Opens common.toml [extra_mobs], independent of the guns.toml table of the same name.
        BUILDER.comment("Extra mobs with vanilla weapons, e.g. zombies with bows or crossbows. Works without any other mod.",
                        "Bows and crossbows shoot with this mod's AI (unless the mob can already use them, like skeletons and pillagers).",
                        "A mob can also be in [extra_mobs] of guns.toml (guns) and magic.toml (mages): then it is rolled ONCE and gets at",
                        "most one of them, e.g. weapon_chance 0.1 + gun_chance 0.05 = 10% vanilla weapon, 5% gun, 85% normal.")
                .push("extra_mobs");
        // Empty by default, so vanilla-weapon mobs are off until ids are listed.
        VANILLA_EXTRA_ENTITIES = BUILDER.comment(
                        "Entity IDs, e.g. \"minecraft:zombie\". Empty = off. All mobs: config/lorvilor/entities.txt.")
                .defineListAllowEmpty("entities", List.of(), () -> "minecraft:zombie", Config::isValidId);
        VANILLA_EXTRA_CHANCE = BUILDER.comment(
                        "Chance that such a mob spawns with a weapon from the list below.")
                .defineInRange("weapon_chance", 0.1, 0.0, 1.0);
        // Entries are checked by VanillaWeapons.isValidEntry.
        VANILLA_EXTRA_WEAPONS = BUILDER.comment(
                        "Weapons as \"item;weight\". Replaces what the mob holds (only vanilla items or an empty hand).")
                .defineListAllowEmpty("weapons", List.of("minecraft:bow;60", "minecraft:crossbow;40"),
                        () -> "minecraft:bow;10", VanillaWeapons::isValidEntry);
        VANILLA_EXTRA_DROP_CHANCE = BUILDER.comment(
                        "Chance that such a mob drops its weapon on death (vanilla mobs: 0.085).")
                .defineInRange("drop_chance", 0.085, 0.0, 1.0);
        // Closes the common [extra_mobs].
        BUILDER.pop();

        // Opens common.toml [coins].
        BUILDER.comment("Coins: a currency without items, shown in the inventory next to the gear score.",
                        "1 Sovereign = 10 Marks, 1 Elder Sigil = 10 Sovereigns, 1 Ancient Relic = 100 Elder Sigils. Counted in Marks.",
                        "Earned in events (Faction Wars), spent at the lord and the merchants of settlements",
                        "([faction_wars.settlements.merchants] and [faction_wars.settlements.lord]). Amounts below are in Marks.")
                .push("coins");
        COINS_ENABLED = BUILDER.comment("false = no coins are paid out (balances are kept).")
                .define("enabled", true);
        COINS_EVENT_MOB = BUILDER.comment("For killing a mob of an event (siege, battle, caravan raid, hunt ...).")
                .defineInRange("event_mob", 5, 0, 100000);
        COINS_EVENT_LEADER = BUILDER.comment("For killing the leader of a siege.")
                .defineInRange("event_leader", 10, 0, 100000);
        COINS_WAVE = BUILDER.comment("For each wave of a siege or caravan raid beaten (defenders and escorts nearby).")
                .defineInRange("wave_survived", 10, 0, 100000);
        COINS_SIEGE_WON = BUILDER.comment("For a won siege (defending your base or a settlement, or taking a settlement).")
                .defineInRange("siege_won", 30, 0, 100000);
        COINS_CARAVAN = BUILDER.comment("For escorting a caravan to its destination.")
                .defineInRange("caravan_escorted", 20, 0, 100000);
        COINS_HUNT = BUILDER.comment("For surviving a hunt or ambush.")
                .defineInRange("hunt_survived", 10, 0, 100000);
        // Default 0, so only event kills pay.
        COINS_NORMAL_MOB = BUILDER.comment(
                        "For killing a normal hostile mob (not from an event). 0 = nothing, otherwise mob farms print money.")
                .defineInRange("normal_mob", 0, 0, 100000);
        COINS_MULTIPLIER = BUILDER.comment("All rewards above are multiplied by this.")
                .defineInRange("reward_multiplier", 1.0, 0.0, 100.0);
        COINS_COPPER_PER_MARK = BUILDER.comment(
                        "Copper ingots for one Mark when exchanging at the lord of a settlement (one way, no change back).")
                .defineInRange("copper_per_mark", 1, 1, 64);
        COINS_ON_DEATH = BUILDER.comment(
                        "What happens to your coins when you die: KEEP or PARTIAL (you lose death_loss_percent).")
                .defineEnum("on_death", CoinDeath.KEEP);
        // Range 1..100, used together with PARTIAL.
        COINS_DEATH_LOSS = BUILDER.comment("With on_death = PARTIAL: percent of your coins lost on death.")
                .defineInRange("death_loss_percent", 25, 1, 100);

        // Pushed inside coins, giving [coins.trading].
        BUILDER.comment("Villagers and the wandering trader in coins. Prices in emeralds become coins: marks_per_emerald Marks for",
                        "one emerald. Merchants and the lord of settlements: [faction_wars.settlements.merchants] and [faction_wars.settlements.lord].")
                .push("trading");
        TRADE_VILLAGERS = BUILDER.comment(
                        "Villagers and the wandering trader: VANILLA (emeralds, as always), COINS (their offers, paid in coins, in the",
                        "coin window) or BOTH (right-click = coins, sneak + right-click = emeralds).")
                .defineEnum("villagers", VillagerTrading.VANILLA);
        // Range 1..100000 Marks per emerald.
        TRADE_MARKS_PER_EMERALD = BUILDER.comment("Marks for one emerald (10 Marks = 1 Sovereign).")
                .defineInRange("marks_per_emerald", 128, 1, 100000);
        TRADE_ROUND_SOVEREIGNS = BUILDER.comment(
                        "Prices in whole Sovereigns: buying rounds up, selling rounds down.")
                .define("round_to_sovereigns", true);
        // Closes [coins.trading].
        BUILDER.pop();

        // Closes [coins].
        BUILDER.pop();

        // Opens common.toml [diplomacy]. It stays open through truce, disguise, reputation,
        // mercenaries and teams.
        BUILDER.comment("Diplomacy: how guards treat players (warnings, lowering the weapon, strikes, white flag, disguise),",
                        "reputation with the factions and mercenaries. Warnings and white flag count for all guards.")
                .push("diplomacy");
        MESSAGES_ENABLED = BUILDER.comment("Guards talk to players (warnings, truce, disguise).")
                .define("messages", true);
        MESSAGE_DISPLAY = BUILDER.comment("Where messages appear: CHAT or ACTION_BAR (above the hotbar).")
                .defineEnum("message_display", MessageDisplay.CHAT);
        STAND_DOWN_SECONDS = BUILDER.comment(
                        "After standing down, guards leave an unarmed player alone for this many seconds.",
                        "Attacking a guard, villager or iron golem ends this immediately.")
                .defineInRange("stand_down_seconds", 60, 0, 3600);
        AGGRESSION_MEMORY_SECONDS = BUILDER.comment(
                        "How long guards remember attacks on a guard, villager or iron golem (strikes), and how long",
                        "an aggressor stays an aggressor. Aggressors are shot without a warning, lowering the weapon doesn't help.",
                        "0 = disabled (every attack only causes a normal warning).")
                .defineInRange("aggression_memory_seconds", 30, 0, 3600);
        // Range 1..10. With 1, the first hit already makes an aggressor.
        STRIKES_BEFORE_AGGRESSION = BUILDER.comment(
                        "Number of attacks within aggression_memory_seconds after which a player counts as aggressor.",
                        "With 2, the first hit still gets a warning (e.g. an accident), the second one doesn't.")
                .defineInRange("strikes_before_aggression", 2, 1, 10);
        WARNING_SECONDS = BUILDER.comment(
                        "Guards (Armed Guards, mercenaries) aim at a player for this many seconds and warn them before opening fire.",
                        "0 = no warning.")
                .defineInRange("warning_seconds", 3.0, 0.0, 30.0);
        LOWER_WEAPON_STANDS_DOWN = BUILDER.comment(
                        "A warned player who puts their weapon away during the warning is left alone for stand_down_seconds.",
                        "Swords, axes, bows, crossbows, tridents, maces and guns count as weapons.")
                .define("lower_weapon_stands_down", true);

        // Opens [diplomacy.truce].
        BUILDER.comment("White flag: guards don't attack players holding one of these items in either hand.")
                .push("truce");
        TRUCE_ENABLED = BUILDER.comment("White flag on or off: for Armed Guards (also as mercenaries) and guards from Guard Villagers, and for",
                        "surrendering in events (surrender_in_events).")
                .define("enabled", true);
        TRUCE_ITEMS = BUILDER.comment("Items that count as a white flag. The ominous banner never counts, even though it is a white banner.")
                .defineListAllowEmpty("items", List.of("minecraft:white_wool", "minecraft:white_banner"),
                        () -> "minecraft:white_wool", Config::isValidId);
        TRUCE_BREAK_SECONDS = BUILDER.comment(
                        "Attacking a guard, villager or iron golem under a white flag voids the truce for this many seconds.")
                .defineInRange("break_cooldown_seconds", 60, 0, 3600);
        TRUCE_SURRENDER = BUILDER.comment("Faction Wars events: raising the white flag surrenders to the side that is after you.",
                        "Hunt, ambush and caravan raid: they take all your TaCZ guns, ammo and attachments and let you go",
                        "(a caravan escort counts as failed). Siege (the player it was declared on): you capitulate, the attackers",
                        "plunder containers in your base and leave. Battle: you are a spectator again. The loot is gone for good.")
                .define("surrender_in_events", true);
        // Defined here in truce, though declared near the plunder fields.
        TRUCE_SURRENDER_GRACE = BUILDER.comment(
                        "The flag only counts if you haven't hit anyone of that event for this many seconds.")
                .defineInRange("surrender_grace_seconds", 3, 0, 60);
        TRUCE_PLUNDER_SHARE = BUILDER.comment(
                        "Siege surrender: share of all filled container slots in your base that gets plundered.",
                        "Base = your team's FTB Chunks claims around the commander, otherwise base.radius around your /base set",
                        "(or around the commander without a base).")
                .defineInRange("plunder_share", 0.25, 0.0, 1.0);
        TRUCE_PLUNDER_MAX_STACKS = BUILDER.comment(
                        "Siege surrender: never more than this many stacks are taken.")
                .defineInRange("plunder_max_stacks", 27, 0, 1000);
        TRUCE_PLUNDER_TACZ_SHARE = BUILDER.comment(
                        "Siege surrender: this share of the plundered stacks is TaCZ items (guns, ammo, attachments) if there are",
                        "enough, the rest is random other items.")
                .defineInRange("plunder_tacz_share", 0.5, 0.0, 1.0);
        // Closes [diplomacy.truce].
        BUILDER.pop();

        // Opens [diplomacy.disguise].
        BUILDER.comment("Disguise: players holding or wearing an ominous banner are ignored by illagers.")
                .push("disguise");
        DISGUISE_ENABLED = BUILDER.comment("Ominous banner disguise on or off. Faction banners: faction_banners below.")
                .define("enabled", true);
        DISGUISE_GUARDS_ATTACK = BUILDER.comment(
                        "Armed Guards treat players disguised with an ominous banner as enemies (not as mercenaries: those follow",
                        "their owner).")
                .define("guards_attack_disguised", true);
        DISGUISE_BREAK_SECONDS = BUILDER.comment(
                        "Attacking an illager while disguised blows the cover for this many seconds.",
                        "Same for faction banners: attacking a mob of that faction (or an ally of it).")
                .defineInRange("break_cooldown_seconds", 60, 0, 3600);
        DISGUISE_FACTION_BANNERS = BUILDER.comment(
                        "Faction banners (bought from the lord or village elder of a settlement): whoever holds or wears one is taken",
                        "for one of that faction. Its mobs and their allies leave you alone until you attack one of them (or have",
                        "attacked their side in the current event). Banners rebuilt in a loom don't count, only real faction banners",
                        "(and copies of them). Banners taken down in settlements and villages are decoration and don't count either.")
                .define("faction_banners", true);
        DISGUISE_ENEMIES_ATTACK = BUILDER.comment(
                        "With a faction banner, the enemies of that faction see an enemy in you: their hostile mobs, mobs of events",
                        "and Armed Guards attack you.")
                .define("faction_banner_enemies_attack", true);
        // Closes [diplomacy.disguise].
        BUILDER.pop();

        // Opens [diplomacy.reputation].
        BUILDER.comment("Faction Wars reputation per player and faction (-1000 to 1000). Shown above the gear score in the inventory.",
                        "Tiers: Hated <= -500, Hostile <= -100, Neutral, Friendly >= 100, Allied >= 500.",
                        "Hostile/Hated: that faction's event mobs always attack you and its caravans don't trade with you.",
                        "Hated factions also hunt and ambush you more often. Friendly/Allied: caravan discount.",
                        "Allied: in a siege they send help in the last wave (if they are enemies of the attackers).",
                        "Mobs of a faction outside events (normal zombies, piglins ...) leave you alone from natural_mobs on (default Friendly).",
                        "Residents of settlements leave you alone unless you are Hostile or Hated.")
                .push("reputation");
        // Defined without a comment; the table comment covers it.
        REP_ENABLED = BUILDER.define("enabled", true);
        REP_KILL = BUILDER.comment("Reputation lost with a faction for killing one of its event mobs.")
                .defineInRange("kill_loss", 5, 0, 1000);
        REP_KILL_ENEMY_BONUS = BUILDER.comment(
                        "Reputation gained in total by the enemies of that faction for the same kill, split evenly",
                        "(at least 1 each). 6 with 3 enemies = 2 each, with 9 enemies = 1 each. Arch enemies get their share x arch_enemy_multiplier.")
                .defineInRange("kill_bonus_enemies_total", 6, 0, 1000);
        REP_KILL_ALLY_PENALTY = BUILDER.comment(
                        "Reputation lost with every ally of that faction (allied_with, same family) for the same kill.")
                .defineInRange("kill_loss_allies", 2, 0, 1000);
        REP_ARCH_MULTIPLIER = BUILDER.comment(
                        "Arch enemies (arch_enemies in factions.json): the bonus with them counts this many times.")
                .defineInRange("arch_enemy_multiplier", 2.0, 1.0, 10.0);
        REP_CARAVAN_ARRIVED = BUILDER.comment(
                        "Gained with the caravan's faction for escorting it to its destination.")
                .defineInRange("caravan_escorted", 50, 0, 1000);
        REP_CARAVAN_TRADER_KILLED = BUILDER.comment(
                        "Lost with the caravan's faction when you helped the raiders and the trader died.")
                .defineInRange("caravan_robbed_loss", 100, 0, 1000);
        REP_CARAVAN_RAID_BONUS = BUILDER.comment(
                        "Gained with the raiders' faction in that case (not for bandits).")
                .defineInRange("caravan_robbed_bonus", 30, 0, 1000);
        REP_WHITE_FLAG_ESCORT = BUILDER.comment(
                        "Lost with the caravan's faction when you surrender with the white flag while escorting it.")
                .defineInRange("escort_surrender_loss", 25, 0, 1000);
        REP_CARAVAN_TRADE = BUILDER.comment("Gained with the caravan's faction per trade.")
                .defineInRange("caravan_trade", 2, 0, 1000);
        REP_SIEGE_WON = BUILDER.comment(
                        "Gained with every enemy of the attackers when you win a siege.")
                .defineInRange("siege_won", 20, 0, 1000);
        REP_DISCOUNT_FRIENDLY = BUILDER.comment(
                        "Caravan discount at Friendly (0.2 = 20 % cheaper).")
                .defineInRange("discount_friendly", 0.2, 0.0, 0.9);
        REP_DISCOUNT_ALLIED = BUILDER.comment("Caravan discount at Allied.")
                .defineInRange("discount_allied", 0.4, 0.0, 0.9);
        // Range -1000..0.
        REP_BUYOUT_LIMIT = BUILDER.comment(
                        "Wanted poster: the fixer buys your reputation back up to this value, never higher.",
                        "Price = the faction's \"fine\" in caravan_trades.json x every started 100 below this value.")
                .defineInRange("buyout_limit", -200, -1000, 0);
        REP_FIXER_SECONDS = BUILDER.comment("How long the fixer from a wanted poster stays.")
                .defineInRange("fixer_seconds", 60, 10, 600);
        REP_ALLY_REINFORCEMENTS = BUILDER.comment(
                        "Siege, last wave: soldiers an Allied faction sends to help you. 0 = none.")
                .defineInRange("ally_reinforcements", 4, 0, 32);
        REP_NATURAL_PEACE = BUILDER.comment(
                        "Normal mobs of a faction (not from an event, e.g. zombies at night, piglins, pillager patrols) don't attack you",
                        "from this reputation on: FRIENDLY, ALLIED, or OFF (they act like in vanilla). Hit one of them and it fights back,",
                        "its faction's mobs around it too, for 30 seconds. Event mobs follow their own rule (they attack Hostile and Hated).")
                .defineEnum("natural_mobs", Reputation.NaturalPeace.FRIENDLY);
        // Closes [diplomacy.reputation].
        BUILDER.pop();

        // Opens [diplomacy.mercenaries].
        BUILDER.comment(
                        "Mercenaries: faction soldiers that follow you until they die. Hired with a mercenary contract",
                        "(right-click a block). You need at least Friendly reputation with the contract's faction.",
                        "Contracts: rare reward for escorting a caravan or winning a siege, or bought from a caravan at Friendly.",
                        "Right-click your mercenary: equipment, ammo pouch, follow / wait / guard, rename, dismiss.",
                        "They only shoot with ammo from their own pouch or off hand. Death is final.")
                .push("mercenaries");
        MERC_ENABLED = BUILDER.define("enabled", true);
        MERC_MAX = BUILDER.comment("Mercenaries per player at the same time.")
                .defineInRange("max_per_player", 15, 1, 100);
        MERC_CONTRACT_CHANCE = BUILDER.comment(
                        "Chance for a contract as reward: per escort when a caravan arrives, and for the owner of a won siege",
                        "(then from a faction that is hostile to the attackers and Friendly with you).")
                .defineInRange("contract_reward_chance", 0.01, 0.0, 1.0);

        // Pushes guns.toml [mercenaries] while the common mercenaries table stays open. The
        // builders are independent, so interleaving their calls doesn't change either file's
        // nesting.
        GUN_BUILDER.comment("Mercenaries: ammo of new mercenaries. Everything else: common.toml [diplomacy.mercenaries].")
                .push("mercenaries");
        MERC_START_MAGAZINES = ExtraValue.gun(
                GUN_BUILDER.comment(
                                "Full magazines a new mercenary brings along (only if he spawns with a gun).")
                        .defineInRange("start_magazines", 3, 0, 64));
        // Closes guns.toml [mercenaries] only.
        GUN_BUILDER.pop();
        // Back on BUILDER, so this and the following keys still land in [diplomacy.mercenaries].
        MERC_TELEPORT_DISTANCE = BUILDER.comment(
                        "Following mercenaries teleport to you when they are further away than this (blocks).")
                .defineInRange("teleport_distance", 24, 8, 128);
        MERC_GUARD_RADIUS = BUILDER.comment(
                        "Guard mode: radius around the guard point they patrol and defend.")
                .defineInRange("guard_radius", 32, 4, 128);
        MERC_WORK_RADIUS = BUILDER.comment(
                        "Work mode: radius around the work point (fields, animals, chests with ammo).",
                        "Wait and guard mode also take ammo from chests within this radius.")
                .defineInRange("work_radius", 32, 4, 128);
        MERC_REST_RADIUS = BUILDER.comment(
                        "Off duty (schedule day only / night only): they look for a free bed this far from their guard or work point.")
                .defineInRange("rest_radius", 32, 4, 128);
        MERC_ENGAGE_RADIUS = BUILDER.comment(
                        "Mercenaries with a gun take on enemies up to this far away (blocks). Without a gun: at most 24.")
                .defineInRange("engage_radius", 68, 16, 128);
        MERC_ANIMAL_TARGET = BUILDER.comment(
                        "Animal breeding: default breeding stock, the number of adult animals per kind they keep (can be changed per mercenary).",
                        "They keep breeding up to twice that number (calves included) and slaughter grown-up adults above the stock.",
                        "Named, leashed and tamed animals are never touched.")
                .defineInRange("animal_target", 6, 2, 64);
        MERC_MAX_CONTAINERS = BUILDER.comment(
                        "Barrels/chests a mercenary can be linked to for his work. Linking a linked one again unlinks it.")
                .defineInRange("max_containers", 5, 1, 16);
        MERC_CRAFT_SECONDS = BUILDER.comment(
                        "Crafting task: seconds per craft at the crafting table. Lower = faster, but more server work",
                        "on servers with many crafting mercenaries. He only checks his barrels every few seconds.")
                .defineInRange("craft_seconds", 2.0, 0.25, 60.0);
        MERC_KILLS_COUNT = BUILDER.comment(
                        "Kills of your mercenaries change your reputation like your own kills.")
                .define("kills_count_for_reputation", true);
        // Closes [diplomacy.mercenaries].
        BUILDER.pop();

        // Opens [diplomacy.teams].
        BUILDER.comment("Player factions (teams): shared reputation, shared bases, team members protect each other.",
                        "With FTB Teams installed its party teams are used (create and manage them with /ftbteams),",
                        "otherwise /faction create | invite | join | leave | kick | rename | color | transfer | disband | info | list.",
                        "Joining a team freezes your own reputation; you get it back when you leave.")
                .push("teams");
        TEAMS_ENABLED = BUILDER.define("enabled", true);
        TEAMS_MAX_MEMBERS = BUILDER.comment(
                        "Most members per team (own teams only, FTB Teams has its own rules). 0 = no limit.")
                .defineInRange("max_members", 0, 0, 1000);
        TEAMS_FRIENDLY_FIRE = BUILDER.comment(
                        "Can team members hurt each other and each other's mercenaries?")
                .define("friendly_fire", false);
        TEAMS_MERC_COMMANDS = BUILDER.comment(
                        "Team members may give orders to each other's mercenaries: wait, guard, work, task, schedule, animals.",
                        "Follow, equipment and pouch, barrels, recipes, rename, dismiss and \"make villager\" stay with the owner.")
                .define("members_command_mercs", true);
        // Closes [diplomacy.teams].
        BUILDER.pop();
        // Closes [diplomacy].
        BUILDER.pop();

        // Opens guns.toml [resupply].
        GUN_BUILDER.comment("Ammo resupply: armed mobs slowly get ammo for their gun at resupply places, so they don't run dry.",
                        "Mobs that got their gun from this mod get it in the off hand, Armed Guards in their pouch (walking to the bell:",
                        "[armed_guard.resupply]). Mobs of a running Faction Wars event also get the war supply ([faction_wars] resupply_seconds),",
                        "mercenaries are supplied by their owner.")
                .push("resupply");
        RESUPPLY_EXTRA_MOBS = ExtraValue.gun(GUN_BUILDER.comment(
                        "All other mobs that got their gun from this mod get resupplied: mobs from [extra_mobs] (e.g. pillagers),",
                        "settlement guards, event mobs. Not mercenaries. If the off hand holds something else (shield, food), nothing is",
                        "put there.")
                .define("extra_mobs", true));
        RESUPPLY_ARMED_GUARDS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Armed Guards get resupplied (into the pouch).")
                .define("armed_guards", true));
        RESUPPLY_INTERVAL_SECONDS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Seconds between resupplies for each mob.")
                .defineInRange("interval_seconds", 300, 10, 86400));
        RESUPPLY_MAGAZINES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Full magazines added per resupply.")
                .defineInRange("magazines_per_resupply", 1, 1, 64));
        RESUPPLY_MAX_MAGAZINES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Resupply stops once the mob carries this many full magazines in total (off hand, pouch).")
                .defineInRange("max_magazines", 6, 1, 64));
        RESUPPLY_ANYWHERE = ExtraValue.gun(
                GUN_BUILDER.comment(
                                "If true, mobs are resupplied everywhere and the places below are ignored.")
                        .define("anywhere", false));
        // Entries are checked by isValidStructureEntry; the supplier's sample is the village tag.
        RESUPPLY_STRUCTURES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Structures in which mobs get resupplied. Structure IDs or structure tags (prefixed with #).",
                        "Defaults: all villages, pillager outposts and woodland mansions.")
                .defineListAllowEmpty("structures",
                        List.of("#minecraft:village", "minecraft:pillager_outpost", "minecraft:mansion"),
                        () -> "#minecraft:village", Config::isValidStructureEntry));
        RESUPPLY_BELL_RADIUS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Mobs within this many blocks of a village bell also get resupplied (player-built villages). 0 = disabled.")
                .defineInRange("bell_radius", 48, 0, 256));
        // Closes guns.toml [resupply].
        GUN_BUILDER.pop();

        // Opens common.toml [faction_wars]. It stays open until the notice tables close.
        BUILDER.comment("Faction Wars: factions that fight each other, and wars you can watch or join.",
                        "Factions themselves are defined in config/lorvilor/factions.json.")
                .push("faction_wars");
        FW_ENABLED = BUILDER.comment(
                        "Master switch. false = no factions, events, caravans, settlements, reputation and teams.",
                        "Mercenaries you already have and contracts keep working ([diplomacy.mercenaries] enabled).")
                .define("enabled", true);
        // Opens guns.toml [faction_wars]. The same path is pushed again later for the adaptive gun
        // values.
        GUN_BUILDER.comment("Faction Wars: guns for event mobs (style \"guns\").")
                .push("faction_wars");
        FW_WAR_GUN_CHANCE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Chance that a mob spawned by Faction Wars (battles, sieges, reinforcements) gets a gun (gun mod, e.g. TaCZ). Mobs with hands get one (zombies, skeletons, pillagers,",
                        "vindicators, piglins, wither skeletons ...) plus everything in guns.toml [extra_mobs] entities.",
                        "Per mob in factions.json: \"guns\": false / true.",
                        "With [faction_wars.rules.adaptive] this is the chance at normal_score (score 100): lower for weak players, every",
                        "mob armed from gun_chance_full_score on.")
                .defineInRange("gun_chance", 0.5, 0.0, 1.0));
        FW_DROP_CHANCE = ExtraValue.gun(GUN_BUILDER.comment(
                        "Chance (0.01 - 0.5) that a Faction Wars mob drops its gun on death, and separately its ammo: event mobs,",
                        "settlement guards and the gangs of wanted camps. Kept low so they are no easy gun farm.")
                .defineInRange("drop_chance", 0.25, 0.01, 0.5));
        FW_WAR_RESUPPLY_SECONDS = ExtraValue.gun(GUN_BUILDER.comment(
                        "War supply: every this many seconds every war mob with a gun gets ammo, also in combat and anywhere",
                        "(not while fleeing, not after the war). 0 = off. Ammo for Armed Guards and extra mobs: [resupply].")
                .defineInRange("resupply_seconds", 20, 0, 3600));
        FW_WAR_RESUPPLY_MAGAZINES = ExtraValue.gun(GUN_BUILDER.comment(
                        "Magazines per war supply.")
                .defineInRange("resupply_magazines", 1, 1, 64));
        FW_WAR_RESUPPLY_MAX = ExtraValue.gun(GUN_BUILDER.comment(
                        "War supply stops at this many magazines carried (off hand or pouch).")
                .defineInRange("resupply_max_magazines", 3, 1, 64));
        // Closes guns.toml [faction_wars].
        GUN_BUILDER.pop();
        // Defined directly in [faction_wars].
        FW_PLAYER_DAMAGE_MULTIPLIER = BUILDER.comment(
                        "Damage that Faction Wars mobs deal to players is multiplied by this (0.01 - 1.0).",
                        "1.0 = normal, 0.25 = a quarter (default: full-auto guns kill players in seconds otherwise). Their accuracy is set per combat profile in guns.toml [profiles] (spread_degrees).",
                        "With [faction_wars.rules.adaptive] this is the value at normal_score (score 100), see player_damage_at_zero / _at_max.")
                .defineInRange("player_damage_multiplier", 0.25, 0.01, 1.0);

        // Opens [faction_wars.factions].
        BUILDER.comment("Factions outside of events: who attacks whom, friendly fire, village banners and the factions of naturally",
                        "spawned mobs.")
                .push("factions");
        FW_RELATIONS_OUTSIDE_EVENTS = BUILDER.comment(
                        "Factions also apply to normal mobs, outside of wars:",
                        "enemy factions attack each other (e.g. pillagers vs. zombies), allies never attack each other.",
                        "false = factions only matter for mobs spawned by a war.")
                .define("relations_outside_events", true);
        FW_FRIENDLY_FIRE = BUILDER.comment(
                        "If false, allies can't hurt each other (stray bullets, arrows, explosions from allied mobs).")
                .define("friendly_fire", false);
        FW_VILLAGE_BANNERS = BUILDER.comment(
                        "Generated villages (vanilla and mods, #minecraft:village) get the banner of their villagers' faction next to",
                        "their bell, once per village when a player comes near (old worlds too). Settlements of this mod always have theirs.",
                        "Taken down, these banners keep their look but don't disguise you; the real one is sold by lords and elders.")
                .define("village_banners", true);
        // Opens [faction_wars.factions.natural_mobs].
        BUILDER.comment("Naturally spawned mobs belong to a faction of their family, sub-factions included",
                        "(e.g. a zombie can be Undead, Grave Legion or Plague Choir). Monsters of a faction plus the mobs a faction spawns",
                        "in wars (village guards, iron golems). Assigned once when the mob first appears, then kept.")
                .push("natural_mobs");
        NAT_ENABLED = BUILDER.comment(
                        "false = natural mobs only belong to the main faction of their type, as before.")
                .define("enabled", true);
        NAT_GROUPING = BUILDER.comment(
                        "GROUP = mobs that spawn together share a faction, a whole village or outpost belongs to one faction.",
                        "TERRITORY = the world is split into areas (territory_size), each area belongs to one faction per family.",
                        "RANDOM = every mob for itself.")
                .defineEnum("grouping", NaturalFactions.Grouping.GROUP);
        NAT_GROUP_RADIUS = BUILDER.comment(
                        "GROUP: mobs of the same family spawning within this many blocks of each other (within 5 seconds) form a group.")
                .defineInRange("group_radius", 16, 1, 64);
        // Elements are only checked to be Strings.
        NAT_SETTLEMENT_FAMILIES = BUILDER.comment(
                        "GROUP: families that live in settlements. A new mob takes the faction of the nearest member of its family",
                        "within settlement_radius, no matter when that one came (a village stays one faction).")
                .defineListAllowEmpty("settlement_families", List.of("villagers", "illagers"), () -> "villagers",
                        value -> value instanceof String);
        NAT_SETTLEMENT_RADIUS = BUILDER.comment("GROUP: radius for settlement_families.")
                .defineInRange("settlement_radius", 48, 8, 128);
        NAT_TERRITORY_SIZE = BUILDER.comment("TERRITORY: size of one area in blocks.")
                .defineInRange("territory_size", 256, 32, 4096);
        NAT_KILLS_REP = BUILDER.comment(
                        "Killing natural faction mobs changes your reputation, like event mobs. Off by default:",
                        "otherwise every zombie at night costs reputation with the Undead.")
                .define("kills_change_reputation", false);
        // Closes natural_mobs.
        BUILDER.pop();
        // Closes factions.
        BUILDER.pop();

        // Opens [faction_wars.nameplates].
        BUILDER.comment("Nameplates above faction mobs. LOOK = only while you look at the mob, ALWAYS = always visible, OFF = none.",
                        "Mobs that already have a name are left alone.")
                .push("nameplates");
        FW_NAMEPLATES = BUILDER.comment(
                        "Mobs of battles, hunts, ambushes, sieges and caravans (also started by command): role and faction,",
                        "e.g. \"Rifleman | Illagers\".")
                .defineEnum("event_mobs", NaturalFactions.Nameplate.ALWAYS);
        NAT_NAMEPLATE = BUILDER.comment(
                        "Naturally spawned mobs of a faction and the gang of a wanted camp, e.g. \"Zombie | Grave Legion\".",
                        "Natural mobs keep despawning normally.")
                .defineEnum("natural_mobs", NaturalFactions.Nameplate.LOOK);
        // Closes nameplates.
        BUILDER.pop();

        // Opens [faction_wars.rules]. It holds the war-wide rules plus the events, base and
        // adaptive subtables.
        BUILDER.comment("Rules for ALL Faction Wars events (battles, sieges, hunts, ambushes; natural or by command).")
                .push("rules");
        FW_WAR_MAX_ALIVE = BUILDER.comment(
                        "Never more than this many mobs alive per side at once (keeps the server fast). Applies to battles, sieges,",
                        "hunts and ambushes: bigger groups (adaptive strength, siege reinforcements) follow when others die.")
                .defineInRange("max_alive_per_side", 30, 1, 200);
        FW_WAR_CLEANUP_SECONDS = BUILDER.comment(
                        "After a war ended, the survivors stay this many seconds, then they leave (are removed).")
                .defineInRange("cleanup_seconds", 30, 0, 3600);
        FW_RESTORE_WORLD = BUILDER.comment(
                        "Map reset: everything a war changed (blocks dug out, walls built, explosions, fire) is put back",
                        "after it ended, including chest contents. While on, blocks broken by war mobs drop nothing (no duplication).",
                        "Blocks a player placed in the meantime are never overwritten.")
                .define("restore_world", true);
        FW_RESTORE_DELAY = BUILDER.comment(
                        "Seconds after the end of a war until the map is reset.")
                .defineInRange("restore_delay_seconds", 10, 0, 3600);
        FW_EVENT_FIRE = BUILDER.comment(
                        "If false, war mobs can't set blocks on fire (blaze fireballs, ghast explosions). Burning mobs still burn.")
                .define("event_fire", true);
        FW_WAR_SUN_PROTECTION = BUILDER.comment(
                        "Undead spawned by a war don't burn in sunlight.")
                .define("sun_protection", true);
        FW_WAR_BONUS_HEALTH = BUILDER.comment(
                        "Extra max health for every mob spawned by a war, so battles last longer.",
                        "Added on top of the mob's normal health (zombie 20 -> 120 with the default).",
                        "Note: vanilla Minecraft caps max health at 1024; mods like AttributeFix lift that cap.",
                        "With [faction_wars.rules.adaptive] this is the value at normal_score (score 100).")
                .defineInRange("bonus_health", 100.0, 0.0, 10000.0);
        FW_WAR_BONUS_ARMOR = BUILDER.comment(
                        "Extra armor points for every mob spawned by a war (a full diamond set is 20, Minecraft caps armor at 30).",
                        "With [faction_wars.rules.adaptive] this is the value at normal_score (score 100), see bonus_armor_at_zero / _at_max.",
                        "Note: many TaCZ guns ignore part of the armor, health helps more against guns.")
                .defineInRange("bonus_armor", 15.0, 0.0, 30.0);
        FW_WAR_BONUS_TOUGHNESS = BUILDER.comment(
                        "Extra armor toughness for every mob spawned by a war (diamond armor has 8 in total).")
                .defineInRange("bonus_armor_toughness", 0.0, 0.0, 20.0);
        FW_WAR_DAMAGE_MULTIPLIER = BUILDER.comment(
                        "Damage that war mobs deal to each other is multiplied by this. 0.5 = battles last about twice as long.",
                        "Damage to and from players is not changed.")
                .defineInRange("mob_damage_multiplier", 0.75, 0.05, 5.0);
        FW_SQUAD_SIZE = BUILDER.comment(
                        "Mobs spawn in small squads of this size instead of one big pile, so a single burst can't hit them all.")
                .defineInRange("squad_size", 3, 1, 48);
        FW_SPREAD_WIDTH = BUILDER.comment(
                        "How wide (in blocks) the squads of one group are spread out. Used for battles, hunts and siege waves.")
                .defineInRange("spread_width", 36, 0, 128);

        // Opens [faction_wars.rules.events]. The five EventSettings below become its subtables.
        BUILDER.comment("Natural events: battles, hunts, ambushes, caravans and (optional) sieges that start on their own near players.",
                        "They never start inside bases (see [faction_wars.rules.base]) or near settlements, and never on top of each other:",
                        "a player who takes part in a running event (or stands near one, also a settlement siege) gets no new one.",
                        "Which factions take part: \"events\" per faction in factions.json (faction editor: tab Events).",
                        "For testing: /armedmobs event trigger <type>.")
                .push("events");
        FW_EVENTS_ENABLED = BUILDER.comment(
                        "Master switch for natural events. false = only the commands start wars.")
                .define("enabled", true);
        FW_EVENTS_INTERVAL = BUILDER.comment(
                        "Seconds between two checks per player (default 30 minutes). Every check rolls the chance of each event, at",
                        "most one starts. With the default chances about 6 of 10 checks bring an event.")
                .defineInRange("check_interval_seconds", 1800, 10, 7200);
        FW_EVENTS_COOLDOWN = BUILDER.comment(
                        "Minutes after a natural event near a player before the next one can start for him.")
                .defineInRange("min_minutes_between_events", 30, 0, 1440);
        FW_EVENTS_MAX_ACTIVE = BUILDER.comment(
                        "Natural events running at the same time on the whole server.")
                .defineInRange("max_active_events", 3, 1, 32);
        FW_EVENTS_DIMENSIONS = BUILDER.comment(
                        "Dimensions where natural events happen.")
                .defineListAllowEmpty("dimensions", List.of("minecraft:overworld"),
                        () -> "minecraft:overworld", o -> o instanceof String);
        FW_EVENTS_SKIP_CREATIVE = BUILDER.comment(
                        "No natural events for players in creative or spectator mode.")
                .define("skip_creative", true);
        FW_EVENTS_MIN_FROM_PLAYERS = BUILDER.comment(
                        "Battles, hunts and sieges never spawn closer than this to ANY player (so nobody sees them pop up).",
                        "Ambushes only keep this distance to other players, not to the one they ambush.")
                .defineInRange("min_distance_from_players", 32, 0, 256);
        FW_EVENTS_MIN_FROM_SETTLEMENTS = BUILDER.comment(
                        "No natural event while the player is closer than this to the edge of a settlement, and no event mob, battle",
                        "or caravan route that close to one. Natural sieges of settlements are not affected. 0 = no limit.")
                .defineInRange("min_distance_from_settlements", 128, 0, 1024);
        FW_EVENTS_DESPAWN_DISTANCE = BUILDER.comment(
                        "A natural battle or siege with no player within this many blocks for a minute is called off (and cleaned up).",
                        "Hunters and ambushers give up when their prey gets this far away.")
                .defineInRange("despawn_distance", 160, 48, 1024);

        // The last three numbers are the minimum distance, maximum distance and score gate. A size
        // of 6 means the size key is defined.
        FW_EVENT_BATTLE = new EventSettings(BUILDER, "battle",
                "Two hostile factions fight each other somewhere near a player. Players are spectators until they join in.",
                true, 0.30, 6, "Mobs per side at normal_score, scaled with the gear score. Also /armedmobs war start without a size.",
                48, 96, 0);
        // Re-pushes battle, so the two keys below join the table EventSettings just closed.
        BUILDER.push("battle");
        FW_WAR_SIDE_GAP = BUILDER.comment(
                        "Distance between the two sides when they spawn (in blocks). Every battle, also /armedmobs war start.")
                .defineInRange("side_gap", 32, 8, 96);
        FW_WAR_MAX_SECONDS = BUILDER.comment(
                        "A battle ends without a winner after this many seconds. Every battle, also /armedmobs war start.")
                .defineInRange("max_duration_seconds", 600, 60, 7200);
        // Closes the second battle push.
        BUILDER.pop();

        // Hunt event with size 5, 48 to 72 blocks and score gate 20.
        FW_EVENT_HUNT = new EventSettings(BUILDER, "hunt",
                "A hunting party of a faction tracks a player down. They always know where he is. Kill them or get away.",
                true, 0.15, 5, "Hunters at normal_score, scaled with the gear score.",
                48, 72, 20);
        // Re-pushes hunt for max_seconds.
        BUILDER.push("hunt");
        FW_HUNT_MAX_SECONDS = BUILDER.comment(
                        "Hunters give up after this many seconds.")
                .defineInRange("max_seconds", 300, 30, 3600);
        // Closes the hunt re-push.
        BUILDER.pop();

        // Ambush event with size 4, 16 to 24 blocks and score gate 20.
        FW_EVENT_AMBUSH = new EventSettings(BUILDER, "ambush",
                "A small group appears close by (out of the player's sight) and attacks at once. Silent by default, see [notice.ambush].",
                true, 0.15, 4, "Ambushers at normal_score, scaled with the gear score.",
                16, 24, 20);
        // Re-pushes ambush for max_seconds.
        BUILDER.push("ambush");
        FW_AMBUSH_MAX_SECONDS = BUILDER.comment(
                        "Ambushers give up after this many seconds.")
                .defineInRange("max_seconds", 180, 30, 3600);
        // Closes the ambush re-push.
        BUILDER.pop();

        // Size 0 and minDistance -1 skip the size and distance keys, so the null sizeComment is
        // never read.
        FW_EVENT_SIEGE = new EventSettings(BUILDER, "siege",
                "A faction besieges a player's base while he is at home: his /base set, or (with FTB Chunks) his team's claim he stands in. Waves and their size: [faction_wars.siege].",
                false, 0.10, 0, null, -1, 0, 50);

        // Size 0 skips the size key, while 64 and 96 still define the distances.
        FW_EVENT_CARAVAN = new EventSettings(BUILDER, "caravan",
                "A caravan (trader, guards, pack animals) travels past a player and gets raided on the way. Pick a side in the chat: defend it (escort it to the end for a reward), help the raiders, or stay out. Which faction sends which caravan: \"caravan\" per faction in factions.json. Smugglers (\"time\": \"night\") only travel at night. Picked by family: every family equally often, the main faction half of the time.",
                true, 0.20, 0, null, 64, 96, 0);
        // Closes events.
        BUILDER.pop();

        // Opens [faction_wars.rules.base].
        BUILDER.comment("Bases: natural events never start inside them (plus their radius). A base is any of the following.")
                .push("base");
        FW_BASE_RADIUS = BUILDER.comment(
                        "Protected radius in blocks around a base set with /base set.")
                .defineInRange("radius", 64, 8, 512);
        FW_BASE_FTB_CHUNKS = BUILDER.comment(
                        "If FTB Chunks is installed: claimed chunks count as base, and a player's own team claims are his home for",
                        "natural sieges (no /base set needed). Ignored without FTB Chunks.")
                .define("ftb_chunks", true);
        // Closes base.
        BUILDER.pop();

        // Opens [faction_wars.rules.adaptive].
        BUILDER.comment("Adaptive strength: Faction Wars events adapt to the players they happen to.",
                        "Every player gets a gear score from armor, melee weapon, gun (see [faction_wars.rules.adaptive.ranged_ratings]) and magic.",
                        "The scores of all players within group_radius are ADDED UP (a group gets stronger enemies), up to max_score.",
                        "Every value below goes in straight lines from score 0 over normal_score to max_score. At normal_score the values from",
                        "[faction_wars] (gun_chance, player_damage_multiplier) and [faction_wars.rules] (bonus_health, bonus_armor) apply.",
                        "Check a player with /armedmobs event score [player], or hover the gear score in the inventory.")
                .push("adaptive");
        FW_ADAPTIVE_ENABLED = BUILDER.comment(
                        "Events adapt to the players' gear: natural ones, /armedmobs event trigger and wars or sieges started by command.")
                .define("enabled", true);
        FW_ADAPTIVE_GROUP_RADIUS = BUILDER.comment(
                        "Players within this many blocks of the target count as his group: their scores are added up.")
                .defineInRange("group_radius", 48, 0, 256);
        FW_ADAPTIVE_WEAKEN = BUILDER.comment(
                        "Sieges, hunts, ambushes and caravan raids get weaker while they run if the group shrinks (players leave",
                        "or never join in): every 20 seconds the score of the players still around is checked. Never stronger than at",
                        "the start, never weaker than the target player alone. Affects later waves, damage to players and the",
                        "health and armor bonus of event mobs still alive.")
                .define("weaken_when_players_leave", true);
        FW_ADAPTIVE_MAX_SCORE = BUILDER.comment(
                        "Highest (group) score. The *_at_max values are reached here.")
                .defineInRange("max_score", 1000, 100, 100000);
        FW_ADAPTIVE_NORMAL_SCORE = BUILDER.comment(
                        "Score at which everything is exactly as set up in the other sections (mob count x1, gun_chance,",
                        "player_damage_multiplier, [rules] bonus_health and bonus_armor). About 105 = full iron armor, iron sword and an AKM.")
                .defineInRange("normal_score", 100, 1, 100000);
        // Elements are checked by AdaptiveStyles.isValid.
        FW_ADAPTIVE_STYLES = BUILDER.comment(
                        "How Faction Wars enemies get stronger. Any of:",
                        "  standard = better vanilla gear with the score (see [faction_wars.rules.adaptive.gear_tiers]), needs no other mod",
                        "  medieval = better weapons and armor from medieval mods with the score (medieval.toml [gear_tiers]),",
                        "             needs Epic Knights, Fantasy Armor, Armor of the Ages, Epic Fight or similar",
                        "  guns     = gun chance with a gun mod (TaCZ)",
                        "  magic    = battle mages with Iron's Spells",
                        "  all      = everything of the above that is installed (default)",
                        "E.g. [\"guns\", \"magic\"] = guns and mages, no gear tiers. A style whose mod is missing is skipped,",
                        "if nothing is left, standard is used (see the log). Also applies to events that are not adaptive.")
                .defineListAllowEmpty("styles", List.of("all"), () -> "all", AdaptiveStyles::isValid);

        // Opens [faction_wars.rules.adaptive.scoring].
        BUILDER.comment("Gear score of one player: armor + best melee weapon + best ranged weapon in the inventory + magic.")
                .push("scoring");
        FW_ADAPTIVE_ARMOR_PER_POINT = BUILDER.comment(
                        "Points per armor point and per armor toughness point worn. Netherite (20 + 12) x 2.85 = 91.")
                .defineInRange("armor_per_point", 2.85, 0.0, 100.0);
        FW_ADAPTIVE_PROTECTION_PER_LEVEL = BUILDER.comment(
                        "Points per level of Protection and Blast Protection on the armor (Projectile Protection does not work",
                        "against TaCZ bullets and does not count). 4 x Protection IV = 36.")
                .defineInRange("protection_per_level", 2.25, 0.0, 100.0);
        FW_ADAPTIVE_HEALTH_PER_HEART = BUILDER.comment(
                        "Points per extra heart above 10.")
                .defineInRange("health_per_heart", 1.5, 0.0, 100.0);
        FW_ADAPTIVE_MELEE_PER_DAMAGE = BUILDER.comment(
                        "Points per attack damage of the best melee weapon (incl. Sharpness). Iron sword 6 x 2.5 = 15.",
                        "TaCZ melee weapons (blades, wrench ...) count here with their damage, not as guns.")
                .defineInRange("melee_per_damage", 2.5, 0.0, 100.0);

        // Opens magic.toml [gear_score], the only table this class defines on MAGIC_BUILDER.
        MAGIC_BUILDER.comment("Gear score: points for magic (spell power and mana from gear).")
                .push("gear_score");
        FW_ADAPTIVE_MAGIC_PER_POWER = ExtraValue.magic(MAGIC_BUILDER.comment(
                        "Iron's Spells: points per +1% spell power (spell power x best school power, from armor, spell book,",
                        "staff ...). +40% = 40 x 1.0 = 40.")
                .defineInRange("magic_per_spell_power_percent", 1.0, 0.0, 100.0));
        FW_ADAPTIVE_MAGIC_PER_MANA = ExtraValue.magic(MAGIC_BUILDER.comment(
                        "Iron's Spells: points per 100 max mana above the normal 100. +500 mana = 5 x 5 = 25.")
                .defineInRange("magic_per_100_mana", 5.0, 0.0, 1000.0));
        // Closes magic.toml [gear_score] before the common scoring table closes.
        MAGIC_BUILDER.pop();
        // Closes scoring.
        BUILDER.pop();

        // Opens [faction_wars.rules.adaptive.ranged_ratings] for bows and crossbows.
        BUILDER.comment("Points of bows and crossbows. Only the best ranged weapon in the inventory counts.",
                        "Guns are rated in config/lorvilor/guns.toml [gear_score].")
                .push("ranged_ratings");
        // Opens guns.toml [gear_score] for the gun ratings.
        GUN_BUILDER.comment("Gear score: points for guns. Only the best ranged weapon in the inventory counts.",
                        "The column \"rating\" in config/lorvilor/guns.txt shows the result for every gun.")
                .push("gear_score");
        FW_ADAPTIVE_TYPE_RATINGS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Rating per gun type as \"type:base:spread\". Within its type a gun gets up to +/- spread depending on its",
                        "damage per second compared to the other guns of that type. \"other\" is used for types not listed.")
                .defineListAllowEmpty("type_ratings",
                        List.of("pistol:20:6", "smg:30:6", "shotgun:30:6", "rifle:50:10", "mg:100:10", "sniper:100:10",
                                "rpg:90:30", "other:40:10"),
                        () -> "rifle:50:10", o -> o instanceof String));
        FW_ADAPTIVE_GUN_RATINGS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Fine tuning per gun: \"namespace:gun:value\" sets the rating, \"namespace:gun:+5\" or \":-5\" changes the",
                        "automatic rating. Gun ids are in guns.txt.")
                .defineListAllowEmpty("gun_ratings",
                        List.of("immersive_armorer:dual_barrel_cannon:130", "eos:eos_helenas_nail:130", "pgp:cf10:130",
                                "pgp:ns20:130", "twx:twx_nyp:130", "pgpre:z750:140", "eos:eos_riku_t2:90"),
                        () -> "tacz:ak47:+10", o -> o instanceof String));
        FW_ADAPTIVE_NO_AMMO_NEEDED = ExtraValue.gun(GUN_BUILDER.comment(
                        "Guns that always count as loaded (they don't use ammo, e.g. through a gunpack script).")
                .defineListAllowEmpty("no_ammo_needed", List.of("pgpre:z750"), () -> "pgpre:z750",
                        o -> o instanceof String));
        FW_ADAPTIVE_EXPLOSIVE_MIN = ExtraValue.gun(GUN_BUILDER.comment(
                        "Guns with explosive bullets get at least this rating.")
                .defineInRange("explosive_min_rating", 80.0, 0.0, 1000.0));
        FW_ADAPTIVE_EXTENDED_MAG_BONUS = ExtraValue.gun(GUN_BUILDER.comment(
                        "Bonus when anything sits in the extended magazine slot of the gun.")
                .defineInRange("extended_mag_bonus", 10.0, 0.0, 1000.0));
        FW_ADAPTIVE_NO_AMMO_FACTOR = ExtraValue.gun(GUN_BUILDER.comment(
                        "A gun without ammo (empty, and no matching ammo or ammo box in the inventory) counts with this factor.")
                .defineInRange("no_ammo_factor", 0.5, 0.0, 1.0));
        FW_ADAPTIVE_AMMO_MEMORY = ExtraValue.gun(GUN_BUILDER.comment(
                        "A gun keeps counting as loaded for this many seconds after the player last had ammo for it, so the score",
                        "doesn't jump up and down while he shoots, reloads or picks up ammo. 0 = only what he has right now.")
                .defineInRange("ammo_memory_seconds", 300, 0, 86400));
        // Closes guns.toml [gear_score]; the bow keys below go back to the common table.
        GUN_BUILDER.pop();
        // Defined on BUILDER inside ranged_ratings.
        FW_ADAPTIVE_BOW_RATING = BUILDER.comment("Rating of a bow.")
                .defineInRange("bow_rating", 14.0, 0.0, 1000.0);
        FW_ADAPTIVE_CROSSBOW_RATING = BUILDER.comment("Rating of a crossbow.")
                .defineInRange("crossbow_rating", 28.0, 0.0, 1000.0);
        // Closes ranged_ratings.
        BUILDER.pop();

        // Opens [faction_wars.rules.adaptive.gear_tiers].
        BUILDER.comment("Style \"standard\": event mobs get better vanilla gear with the (group) score of their event.",
                        "Swords and axes become the material of the tier (only if better), empty-handed zombies, piglins, vindicators and",
                        "wither skeletons get a sword, bows get Power, crossbows Quick Charge. Weapons from other mods stay as they are.",
                        "Armor only on mobs that show it (zombies, skeletons, piglins, guards). Nothing of it is ever dropped.")
                .push("gear_tiers");
        // Entries are checked by GearTiers.isValidEntry.
        FW_ADAPTIVE_GEAR_TIERS = BUILDER.comment(
                        "\"from_score;weapon;armor;enchant\". The highest tier reached counts. Weapon: none, wooden, stone, iron, golden,",
                        "diamond, netherite. Armor: none, leather, chainmail, iron, golden, diamond, netherite. Enchant: Sharpness/Power",
                        "level (capped at the max level), armor gets Protection one level lower. Empty = no gear tiers.")
                .defineListAllowEmpty("tiers", GearTiers.DEFAULT_TIERS,
                        () -> "100;iron;iron;1", GearTiers::isValidEntry);
        FW_ADAPTIVE_GEAR_ARMOR_CHANCE = BUILDER.comment("Chance per armor piece.")
                .defineInRange("armor_chance", 0.75, 0.0, 1.0);
        FW_ADAPTIVE_GEAR_LOWER_CHANCE = BUILDER.comment(
                        "Chance that a mob gets one tier less (so not all look the same).")
                .defineInRange("lower_tier_chance", 0.30, 0.0, 1.0);
        // Closes gear_tiers.
        BUILDER.pop();

        // Opens [faction_wars.rules.adaptive.effects].
        BUILDER.comment("What the score does. Values at score 0, at normal_score and at max_score, straight lines in between.")
                .push("effects");
        FW_ADAPTIVE_SIZE_AT_ZERO = BUILDER.comment("Mob count factor at score 0. At normal_score it is 1.0.")
                .defineInRange("size_at_zero", 0.6, 0.1, 1.0);
        FW_ADAPTIVE_SIZE_AT_MAX = BUILDER.comment(
                        "Mob count factor at max_score (10 = +1 per 100 points with the defaults).",
                        "Never more than [rules] max_alive_per_side are on the field per side: the rest follows as reinforcements.")
                .defineInRange("size_at_max", 10.0, 1.0, 100.0);
        FW_ADAPTIVE_HEALTH_AT_ZERO = BUILDER.comment(
                        "Bonus health at score 0. At normal_score it is [rules] bonus_health.")
                .defineInRange("bonus_health_at_zero", 25.0, 0.0, 10000.0);
        FW_ADAPTIVE_HEALTH_AT_MAX = BUILDER.comment(
                        "Bonus health of normal mobs at max_score.")
                .defineInRange("bonus_health_at_max", 300.0, 0.0, 10000.0);
        FW_ADAPTIVE_HEALTH_AT_MAX_LARGE = BUILDER.comment(
                        "Bonus health of large mobs (iron golems, ravagers ...) at max_score.")
                .defineInRange("bonus_health_at_max_large", 1000.0, 0.0, 100000.0);
        FW_ADAPTIVE_LARGE_MOB_HEALTH = BUILDER.comment(
                        "Mobs with at least this much normal max health count as large mobs.")
                .defineInRange("large_mob_health", 60.0, 1.0, 10000.0);
        FW_ADAPTIVE_LARGE_MOBS = BUILDER.comment(
                        "Mobs that always count as large mobs (entity ids).")
                .defineListAllowEmpty("large_mobs", List.of(),
                        () -> "minecraft:iron_golem", o -> o instanceof String);
        FW_ADAPTIVE_ARMOR_AT_ZERO = BUILDER.comment("Bonus armor at score 0.")
                .defineInRange("bonus_armor_at_zero", 4.0, 0.0, 30.0);
        FW_ADAPTIVE_ARMOR_AT_MAX = BUILDER.comment("Bonus armor at max_score. Minecraft caps armor at 30.")
                .defineInRange("bonus_armor_at_max", 30.0, 0.0, 30.0);
        FW_ADAPTIVE_TOUGHNESS_START = BUILDER.comment(
                        "Armor toughness starts at this score (on top of [rules] bonus_armor_toughness).")
                .defineInRange("toughness_start_score", 500, 0, 100000);
        FW_ADAPTIVE_TOUGHNESS_STEP_SCORE = BUILDER.comment(
                        "Toughness goes up every this many points after toughness_start_score.")
                .defineInRange("toughness_step_score", 50, 1, 100000);
        FW_ADAPTIVE_TOUGHNESS_PER_STEP = BUILDER.comment(
                        "Toughness at toughness_start_score and per step after it (0.5 -> 5.5 at 1000). Minecraft caps it at 20.")
                .defineInRange("toughness_per_step", 0.5, 0.0, 20.0);

        // Pushes guns.toml [faction_wars] again, so these keys join gun_chance and the war supply
        // keys defined earlier.
        GUN_BUILDER.push("faction_wars");
        FW_ADAPTIVE_GUN_AT_ZERO = ExtraValue.gun(GUN_BUILDER.comment(
                        "Gun chance at score 0.")
                .defineInRange("gun_chance_at_zero", 0.2, 0.0, 1.0));
        FW_ADAPTIVE_GUN_FULL_SCORE = ExtraValue.gun(GUN_BUILDER.comment(
                        "From this score on every mob that can carry a gun gets one.")
                .defineInRange("gun_chance_full_score", 500, 1, 100000));
        // Closes that second gun faction_wars push.
        GUN_BUILDER.pop();
        FW_ADAPTIVE_DAMAGE_AT_ZERO = BUILDER.comment(
                        "Damage multiplier against players at score 0. At normal_score it is player_damage_multiplier.")
                .defineInRange("player_damage_at_zero", 0.15, 0.01, 1.0);
        FW_ADAPTIVE_DAMAGE_AT_MAX = BUILDER.comment(
                        "Damage multiplier against players at max_score (1.0 = full gun damage).")
                .defineInRange("player_damage_at_max", 1.0, 0.01, 1.0);
        // Closes effects.
        BUILDER.pop();

        // Closes adaptive.
        BUILDER.pop();
        // Closes rules, leaving [faction_wars] open.
        BUILDER.pop();

        // Opens [faction_wars.siege]. It stays open through melee, wave_rewards, war_chest and
        // perks.
        BUILDER.comment("Sieges: /armedmobs war declare <faction>. A faction attacks your commander in 5 waves:",
                        "scouts, vanguard, main force, elite troops, then their leader with an escort. Keep the commander alive to win.",
                        "A wave is over when all of its attackers are dead, then the next one comes after its preparation time.")
                .push("siege");
        FW_SIEGE_COMMANDER_HEALTH = BUILDER.comment(
                        "Health of your commander (a villager that can't move). If he dies, the siege is lost.",
                        "Vanilla caps max health at 1024; above that you need a mod like AttributeFix.")
                .defineInRange("commander_health", 2500, 20, 20000);
        FW_SIEGE_COMMANDER_PLAYER_DAMAGE = BUILDER.comment(
                        "If false, players can't hurt the commander (no accidental friendly fire, no griefing).")
                .define("commander_player_damage", false);
        // A plain String value checked by SiegeWaves.validPrep. The default lists five durations
        // in seconds, one per wave.
        FW_SIEGE_PREP = BUILDER.comment(
                        "Preparation time in seconds before each of the 5 waves (before the first: after the alarm).",
                        "Rising, so you can use the pause for the War Chest, repairs and healing.")
                .define("preparation_seconds", "30,45,60,75,90", SiegeWaves::validPrep);
        FW_SIEGE_STRENGTH = BUILDER.comment(
                        "Multiplies the number of attackers in every wave (and the reinforcements). 1.0 = as below.")
                .defineInRange("strength", 1.0, 0.1, 10.0);
        FW_SIEGE_SCOUTS = BUILDER.comment(
                        "Wave 1, scouts (faster than normal). Base numbers: multiplied by the strength of the siege",
                        "(score of the settlement and of the defenders, [faction_wars.rules.adaptive]) and by strength. 0 = no scouts.")
                .defineInRange("wave_scouts", 4.5, 0.0, 48.0);
        // Each of these one-line defines adds a base wave size to [faction_wars.siege].
        FW_SIEGE_WAVE_VANGUARD = BUILDER.comment("Wave 2, vanguard.").defineInRange("wave_vanguard", 9.0, 0.0, 96.0);
        FW_SIEGE_WAVE_SIZE = BUILDER.comment("Wave 3, main force.").defineInRange("wave_main_force", 12.0, 1.0, 96.0);
        FW_SIEGE_WAVE_ELITE = BUILDER.comment("Wave 4, elite troops: one gear tier better than the others.")
                .defineInRange("wave_elite", 9.0, 0.0, 96.0);
        FW_SIEGE_ESCORT = BUILDER.comment("Wave 5: mobs that come with their leader.")
                .defineInRange("wave_leader_escort", 10.0, 0.0, 96.0);
        FW_SIEGE_REINFORCE_SECONDS = BUILDER.comment(
                        "Wave 5: as long as the enemy leader lives, reinforcements arrive every this many seconds.",
                        "The last wave is \"survive and kill their leader\". Once he has fallen, no more come.")
                .defineInRange("leader_reinforcement_seconds", 30, 5, 600);
        FW_SIEGE_REINFORCE_SIZE = BUILDER.comment(
                        "Mobs per reinforcement group (base number like the waves). 0 = no reinforcements.")
                .defineInRange("wave_reinforcements", 10.0, 0.0, 96.0);
        FW_SIEGE_STRAGGLER_SECONDS = BUILDER.comment(
                        "A wave only ends when all of its attackers are dead. After this many seconds the rest of the wave",
                        "glows and marches in, so nobody has to search the woods for them.")
                .defineInRange("straggler_seconds", 120, 30, 1800);
        FW_SIEGE_STRAGGLER_GIVE_UP = BUILDER.comment(
                        "Stragglers that are still far away after another this many seconds and don't move (stuck, or in",
                        "unloaded chunks) count as beaten.")
                .defineInRange("straggler_give_up_seconds", 60, 10, 1800);
        FW_SIEGE_LEADER_HEALTH = BUILDER.comment(
                        "Total health of the enemy leader. Vanilla caps max health at 1024; above that you need a mod like AttributeFix.")
                .defineInRange("leader_health", 3000, 20, 20000);
        FW_SIEGE_LEADER_ARMOR = BUILDER.comment(
                        "Total armor of the enemy leader (Minecraft caps armor at 30).")
                .defineInRange("leader_armor", 30, 0, 30);
        FW_SIEGE_DISTANCE = BUILDER.comment(
                        "How far from the commander (in blocks) the waves spawn.")
                .defineInRange("wave_distance", 40, 16, 96);
        FW_SIEGE_MORALE = BUILDER.comment(
                        "Morale: once the leader is dead and this share of the last wave has fallen, the rest flee.",
                        "0.6 = 60 %. 1.0 = they fight to the last mob.")
                .defineInRange("morale_threshold", 0.6, 0.0, 1.0);
        // Default LEADER_AND_ENGINEERS.
        FW_SIEGE_BREAKERS = BUILDER.comment(
                        "Who may break and place blocks during a siege. Attackers start as soon as they can't go on",
                        "(no path to their target, or standing still for a moment), not after a fixed time.",
                        "ALL_ATTACKERS = every attacker digs tunnels, pillars up to targets higher up, builds bridges over gaps",
                        "  and covers lava and other dangerous blocks. No engineers are spawned in this mode.",
                        "LEADER_AND_ENGINEERS = only the leader digs. Engineers (only players can hurt them) build pillars,",
                        "  bridges and cover walls.",
                        "OFF = nobody changes the world. With the gamerule mobGriefing = false nothing is changed either.")
                .defineEnum("breakers", Breakers.LEADER_AND_ENGINEERS);
        FW_SIEGE_MAX_HARDNESS = BUILDER.comment(
                        "Hardest block attackers can break. Stone 1.5, iron block 5, obsidian 50.",
                        "Never: blocks with hardness -1 (bedrock ...) and the block tag #lorvilor:siege_unbreakable.")
                .defineInRange("max_block_hardness", 50.0, 0.0, 1000.0);
        FW_SIEGE_BLOCK_HEALTH = BUILDER.comment(
                        "Block health = hardness x this. Each hit does 1 damage (more with a pickaxe or axe, and for big mobs).",
                        "Several attackers on the same block add up their damage. 6: stone 9 hits, obsidian 300 hits.")
                .defineInRange("block_health_per_hardness", 6.0, 0.1, 1000.0);
        FW_SIEGE_BREAK_INTERVAL = BUILDER.comment(
                        "Ticks between two hits of one attacker on a block (20 = 1 second).")
                .defineInRange("break_interval_ticks", 10, 1, 200);
        FW_SIEGE_BUILD_INTERVAL = BUILDER.comment(
                        "Ticks between two blocks placed by one attacker.")
                .defineInRange("build_interval_ticks", 10, 1, 200);
        FW_SIEGE_LADDERS = BUILDER.comment(
                        "At a wall (the target is higher), attackers put ladders on it and climb up.",
                        "Others use the same ladders, and also ladders players placed. Uses one block per ladder.")
                .define("ladders", true);
        FW_SIEGE_CLIMB_METHOD = BUILDER.comment(
                        "How attackers get up without a wall in front of them (or if ladders = false):",
                        "SCAFFOLDING = scaffolding tower under themselves, the others climb up inside it.",
                        "STAIRS = stairs (one block up and one forward per step, sideways along walls), needs room.",
                        "PILLAR = pillar of build_block, only the builder gets up.",
                        "If the chosen method is impossible right there, they fall back to a pillar.")
                .defineEnum("climb_method", ClimbMethod.SCAFFOLDING);
        FW_SIEGE_CLIMB_MARGIN = BUILDER.comment(
                        "When attackers start climbing toward a higher target: horizontal distance <= height difference + this,",
                        "or a wall blocks their way. Farther away they first walk on and bridge gaps at their current height,",
                        "so nobody builds a pillar far away and stands on it. Up there they bridge toward the target too.")
                .defineInRange("climb_distance", 4, 0, 64);
        FW_SIEGE_BUILD_BLOCKS = BUILDER.comment(
                        "Blocks all attackers (or engineers) together may place per wave. The block type is build_block in factions.json.")
                .defineInRange("max_build_blocks_per_wave", 128, 0, 4096);
        FW_SIEGE_ENGINEERS = BUILDER.comment(
                        "Only with breakers = LEADER_AND_ENGINEERS: engineers per wave. Only players can hurt them (with TaCZ and a gun",
                        "in the inventory only while their charge counts down). They build pillars, bridges and cover walls. 0 = none.")
                .defineInRange("engineers_per_wave", 1, 0, 8);
        FW_SIEGE_BREACH = BUILDER.comment(
                        "Engineers blow a hole into whatever blocks the way when they are close to the commander",
                        "(or the attackers are stuck) and can't get through. Only blocks are destroyed, nobody is hurt.",
                        "Breaks everything except bedrock-like blocks and #lorvilor:siege_unbreakable, also obsidian",
                        "(max_block_hardness does not apply). The floor right under the commander is spared. Restored by the map reset.",
                        "TNT = he places a charge that goes off after 3 seconds. EXPLODE = he blows himself up, a new one",
                        "arrives after engineer_respawn_seconds. OFF = no blasting.")
                .defineEnum("engineer_breach", BreachMode.EXPLODE);
        FW_SIEGE_BREACH_RADIUS = BUILDER.comment(
                        "Radius of the hole a charge blows (in blocks). 4 = about 9x9x9.")
                .defineInRange("breach_radius", 4, 1, 8);
        FW_SIEGE_BREACH_RANGE = BUILDER.comment(
                        "Engineers start blasting when they are this close to the commander (in blocks) and can't reach him.")
                .defineInRange("breach_range", 10, 2, 48);
        FW_SIEGE_BREACH_COOLDOWN = BUILDER.comment(
                        "Seconds between two charges of one engineer.")
                .defineInRange("breach_cooldown_seconds", 5, 1, 600);
        FW_SIEGE_ENGINEER_RESPAWN = BUILDER.comment(
                        "Seconds until a missing engineer is replaced (e.g. after he blew himself up). Arrives from outside like a wave.")
                .defineInRange("engineer_respawn_seconds", 10, 1, 600);
        FW_SIEGE_EXPLODE_AT_COMMANDER = BUILDER.comment(
                        "Only with engineer_breach = EXPLODE: engineers also blow up as soon as they reach the commander",
                        "(within 3 blocks to the side), even if nothing blocks the way, e.g. when the others would have to build up.")
                .define("explode_at_commander", true);
        FW_SIEGE_FUSE_SECONDS = BUILDER.comment(
                        "Only with engineer_breach = EXPLODE: seconds between arming and the blast. During this time the engineer",
                        "glows, can be hit and can be killed - but only by players. Killed in time = no blast. The commander warns by radio.")
                .defineInRange("engineer_fuse_seconds", 5, 1, 30);
        FW_SIEGE_ENGINEER_DAMAGE = BUILDER.comment(
                        "Damage to the commander if he is within the blast of an engineer who blew himself up. 0 = blocks only.")
                .defineInRange("engineer_commander_damage", 250.0, 0.0, 100000.0);
        FW_SIEGE_UNREACHABLE = BUILDER.comment(
                        "If the commander counts as unreachable (no attacker found a path and he took no damage for stuck_seconds):",
                        "BREAK_BLOCKS = keep breaking and building. Waves 1 and 2 call the next wave early. If nobody is left who",
                        "  can break blocks and there is still no progress after give_up_seconds, they withdraw (no winner).",
                        "CANCEL = they withdraw right away. With breakers = OFF or mobGriefing = false, CANCEL is always used.")
                .defineEnum("unreachable_action", UnreachableAction.BREAK_BLOCKS);
        FW_SIEGE_STUCK_SECONDS = BUILDER.comment(
                        "Seconds without a path to the commander, without hitting him and without breaking a block",
                        "until he counts as unreachable.")
                .defineInRange("stuck_seconds", 30, 5, 600);
        FW_SIEGE_GIVE_UP_SECONDS = BUILDER.comment(
                        "With BREAK_BLOCKS: extra seconds without progress before the attackers withdraw.")
                .defineInRange("give_up_seconds", 60, 10, 1800);
        FW_SIEGE_RADIO = BUILDER.comment(
                        "The commander reports in chat what happens (scouts spotted, leader fallen, ...).")
                .define("radio_messages", true);
        FW_SIEGE_REWARD = BUILDER.comment(
                        "After a won siege a supply chest appears next to the commander.",
                        "Contents: loot table lorvilor:chests/war_reward (can be changed with a datapack).")
                .define("reward_chest", true);
        FW_SIEGE_MAX_MINUTES = BUILDER.comment(
                        "A siege ends without a winner after this many minutes.")
                .defineInRange("max_duration_minutes", 45, 5, 240);

        // Opens [faction_wars.siege.melee].
        BUILDER.comment("Balance without guns (no TaCZ, or style \"guns\" off): the attackers mirror the gear of the best",
                        "defender instead of getting stronger with the score. The score (settlement, upgrades, defenders) only",
                        "decides how many come. Gear tiers: 0 none, 1 leather / wooden, 2 golden, 3 chainmail / stone,",
                        "4 iron, 5 diamond, 6 netherite (medieval mods: their items with about the same armor or damage).")
                .push("melee");
        FW_SIEGE_MELEE = BUILDER.comment(
                        "Use this balance when no guns are in play. false = the normal adaptive strength (built for guns).")
                .define("enabled", true);
        FW_SIEGE_MELEE_VILLAGE_TIER = BUILDER.comment(
                        "Gear of the attackers of a village compared to the best defender (-1 = one tier below).")
                .defineInRange("village_tier", -1, -6, 6);
        FW_SIEGE_MELEE_CASTLE_TIER = BUILDER.comment(
                        "Castle towns (0 = the same tier as the best defender).")
                .defineInRange("castle_tier", 0, -6, 6);
        FW_SIEGE_MELEE_BASE_TIER = BUILDER.comment(
                        "Sieges of a player base.")
                .defineInRange("base_tier", -1, -6, 6);
        FW_SIEGE_MELEE_ELITE_TIER = BUILDER.comment(
                        "Wave 4 (elite troops) gets this many tiers more.")
                .defineInRange("elite_tier", 1, 0, 6);
        FW_SIEGE_MELEE_LOWER_CHANCE = BUILDER.comment(
                        "Chance that an attacker gets one tier less (some variety, e.g. stone or golden swords against iron).")
                .defineInRange("lower_tier_chance", 0.3, 0.0, 1.0);
        FW_SIEGE_MELEE_ARMOR_CHANCE = BUILDER.comment(
                        "Chance per armor piece that an attacker wears one of his tier.")
                .defineInRange("armor_chance", 0.75, 0.0, 1.0);
        FW_SIEGE_MELEE_BONUS_HEALTH = BUILDER.comment(
                        "Extra health of every attacker (instead of [faction_wars.rules] bonus_health and the adaptive curve).")
                .defineInRange("bonus_health", 10.0, 0.0, 1000.0);
        FW_SIEGE_MELEE_BONUS_ARMOR = BUILDER.comment(
                        "Extra armor points of every attacker (the gear already counts).")
                .defineInRange("bonus_armor", 0.0, 0.0, 30.0);
        FW_SIEGE_MELEE_UPGRADE_WEIGHT = BUILDER.comment(
                        "Settlement upgrades count this much of score_per_upgrade for the number of attackers.")
                .defineInRange("upgrade_weight", 0.5, 0.0, 1.0);
        FW_SIEGE_MELEE_LEADER_HEALTH = BUILDER.comment(
                        "Total health of the enemy leader (instead of leader_health, which is made for guns).")
                .defineInRange("leader_health", 150, 20, 20000);
        FW_SIEGE_MELEE_LEADER_ARMOR = BUILDER.comment(
                        "Total armor of the enemy leader.")
                .defineInRange("leader_armor", 10, 0, 30);
        // Closes melee.
        BUILDER.pop();

        // Opens [faction_wars.siege.wave_rewards].
        BUILDER.comment("After every beaten wave (not the last) every defending player nearby gets this.")
                .push("wave_rewards");
        FW_SIEGE_REWARD_HEAL = BUILDER.comment("Full health and food.").define("heal", true);
        FW_SIEGE_REWARD_BREAD = BUILDER.comment("Bread into the inventory (dropped at your feet if it's full). 0 = none.")
                .defineInRange("bread", 6, 0, 64);
        FW_SIEGE_REWARD_CLEANSE = BUILDER.comment("Remove harmful effects (poison, wither, slowness ...).")
                .define("cleanse", true);
        FW_SIEGE_REWARD_ARROWS = BUILDER.comment("Arrows if you carry a bow or crossbow. 0 = none.")
                .defineInRange("arrows", 16, 0, 64);
        FW_SIEGE_REWARD_MAGAZINES = BUILDER.comment("TaCZ: magazines of ammo for the gun in your hand. 0 = none.")
                .defineInRange("gun_magazines", 1, 0, 10);
        FW_SIEGE_REWARD_REPAIR = BUILDER.comment(
                        "Percent of durability back for the worn armor and the weapon in your hand. 0 = none.")
                .defineInRange("repair_percent", 10, 0, 100);
        FW_SIEGE_REWARD_MANA = BUILDER.comment("Iron's Spells: full mana.").define("mana", true);
        FW_SIEGE_REWARD_HEAL_GUARDS = BUILDER.comment(
                        "Guards and Heavy Knights of the settlement (in a base: the mercenaries of the defenders) are healed too.")
                .define("heal_guards", true);
        // Closes wave_rewards.
        BUILDER.pop();

        // Opens [faction_wars.siege.war_chest].
        BUILDER.comment(
                        "War chest: the defenders buy help with their coins, before the first wave and between waves (closed while a",
                        "wave attacks). Opened with the [War Chest] button in the chat or by right-clicking the lord of the besieged",
                        "settlement. Everything bought counts for all defenders (players and NPCs) until the siege ends, \"next wave\"",
                        "offers only for the next wave.")
                .push("war_chest");
        FW_WAR_CHEST = BUILDER.comment("Offer the war chest in sieges (needs coins).")
                .define("enabled", true);
        FW_WAR_CHEST_SCALING = BUILDER.comment(
                        "Prices grow with the siege strength: price x strength / 200, between 0.5x and 2x (adaptive strength only).")
                .define("price_scaling", true);
        FW_WAR_CHEST_BRIBE = BUILDER.comment(
                        "Bribed Sergeant: this many percent fewer attackers in the next wave.")
                .defineInRange("bribe_percent", 25, 1, 90);
        FW_WAR_CHEST_MILITIA = BUILDER.comment(
                        "Militia (settlements of villager factions): villagers with leather armor and simple weapons.")
                .defineInRange("militia_count", 6, 1, 32);
        FW_WAR_CHEST_BANNERS = BUILDER.comment(
                        "Call the Banners: soldiers of an allied faction for the next wave.")
                .defineInRange("banners_count", 6, 1, 32);
        FW_WAR_CHEST_SELLSWORDS = BUILDER.comment(
                        "Sellswords: mercenaries for the rest of the siege.")
                .defineInRange("sellswords_count", 10, 1, 32);
        FW_WAR_CHEST_SALLY = BUILDER.comment(
                        "Sally Forth: seconds the Heavy Knights fight outside the walls.")
                .defineInRange("sally_seconds", 60, 10, 600);
        // Opens [faction_wars.siege.war_chest.prices].
        BUILDER.comment("Prices in Marks before the scaling. -1 = not for sale. The second level of Iron Will and Barber-Surgeon",
                        "costs the \"_2\" price on top.")
                .push("prices");
        // Each entry: offer id, default price in Marks, description.
        String[][] prices = {
                {"watchfires", "40", "Every attacker glows until the siege ends."},
                {"caltrops", "80", "Attackers reaching the walls get Slowness II and Weakness I for 10 s."},
                {"boiling_oil", "180", "Villages and castles: oil pours down on attackers crowding before the gate (every 20 s)."},
                {"repair_gate", "60", "Villages and castles: one gate charge back (or rebuild the last fallen gate). Per charge."},
                {"bribed_sergeant", "80", "The next wave comes with bribe_percent fewer attackers. Per wave."},
                {"iron_will", "120", "Resistance I for all defenders."},
                {"iron_will_2", "200", "Upgrade to Resistance II."},
                {"barber_surgeon", "100", "Regeneration I for all defenders."},
                {"barber_surgeon_2", "180", "Upgrade to Regeneration II."},
                {"blood_frenzy", "150", "NPC defenders: double damage, Regeneration II, but 50% more damage taken."},
                {"hellfire_strike", "150", "NPC defenders set attackers on fire (arrows like Flame, blades like Fire Aspect)."},
                {"militia", "100", "Settlements of villager factions: militia_count villagers take up arms."},
                {"call_the_banners", "250", "An allied faction sends banners_count soldiers for the next wave. Per wave."},
                {"sellswords", "375", "sellswords_count mercenaries for the rest of the siege."},
                {"court_mage", "200", "Iron's Spells: a battle mage for the rest of the siege."},
                {"sally_forth", "120", "Settlements with Heavy Knights: they ride out when the next wave arrives. Per wave."},
        };
        // One key per array row, in array order, so the file and the LinkedHashMap list the offers
        // in the same order.
        for (String[] price : prices) {
            // The offer id is both the config key and the map key. Integer.parseInt reads the
            // default from the row, and the range -1..1000000 lets -1 mark an offer not for sale.
            FW_WAR_CHEST_PRICES.put(price[0], BUILDER.comment(price[2])
                    .defineInRange(price[0], Integer.parseInt(price[1]), -1, 1000000));
        }
        // Closes prices.
        BUILDER.pop();
        // Closes war_chest.
        BUILDER.pop();

        // Opens [faction_wars.siege.perks].
        BUILDER.comment("Perks: after waves 1 to 4 every defending player picks one of three perks. They count only for him, only",
                        "near the siege and only until it ends. Not picked before the next wave: a random one of the three.",
                        "Common perks stack (up to 4 times), rare and epic ones only once per siege.")
                .push("perks");
        FW_PERKS = BUILDER.comment("Offer perks in sieges.")
                .define("enabled", true);
        FW_PERKS_POPUP = BUILDER.comment(
                        "Open the perk window by itself after a wave (not over another open window).",
                        "false = only the [Choose a perk] button in the chat.")
                .define("open_window", true);
        // A comma string of four percents checked by WarPerks.validChances.
        FW_PERKS_RARE = BUILDER.comment(
                        "Chance in percent that a slot is rare, after wave 1, 2, 3 and 4. The rest (minus epic) is common.")
                .define("rare_chances", "30,32,35,40", WarPerks::validChances);
        FW_PERKS_EPIC = BUILDER.comment(
                        "Chance in percent that a slot is epic, after wave 1, 2, 3 and 4.")
                .define("epic_chances", "10,13,15,20", WarPerks::validChances);
        // Elements are only checked to be Strings.
        FW_PERKS_DISABLED = BUILDER.comment(
                        "Perks that are never offered, e.g. [\"thunderclap\", \"plunderer\"]. Ids: thick_skin, second_wind,",
                        "swift_step, sharpened_edge, steady_aim, iron_stomach, sure_footing, quick_hands, bloodthirst, shield_wall,",
                        "fire_ward, hunters_eye, warlords_presence, executioner, plunderer, last_stand, vampiric_edge, berserker,",
                        "thunderclap, unbreakable.")
                .defineListAllowEmpty("disabled", List.of(), () -> "", value -> value instanceof String);
        // Closes perks.
        BUILDER.pop();
        // Closes siege, back in [faction_wars].
        BUILDER.pop();

        // Opens [faction_wars.caravan].
        BUILDER.comment("Caravans: a trader with guards and pack animals travels along a route. The trader IS the caravan:",
                        "if he dies, the caravan is lost and the pack animals can be killed for their cargo (a chest).",
                        "Who sends which caravan (trader, guard, pack animal, time): \"caravan\" per faction in factions.json. 2 guards at",
                        "normal_score, more with the gear score (at most 6), like the raiders.",
                        "Rewards and cargo come from loot tables lorvilor:chests/caravan_reward_<faction> and caravan_cargo_<faction>.")
                .push("caravan");
        FW_CARAVAN_PACK_ANIMALS = BUILDER.comment(
                        "Pack animals per caravan. Each carries cargo (a chest when it dies after the trader).")
                .defineInRange("pack_animals", 2, 0, 8);
        FW_CARAVAN_PACK_HEALTH = BUILDER.comment(
                        "Extra health of a pack animal.")
                .defineInRange("pack_bonus_health", 200.0, 0.0, 10000.0);
        FW_CARAVAN_TRADER_HEALTH_ZERO = BUILDER.comment(
                        "Trader max health at gear score 0.")
                .defineInRange("trader_health_at_zero", 750.0, 1.0, 100000.0);
        FW_CARAVAN_TRADER_HEALTH = BUILDER.comment(
                        "Trader max health at normal_score (score 100), also without adaptive strength.")
                .defineInRange("trader_health", 1500.0, 1.0, 100000.0);
        FW_CARAVAN_TRADER_HEALTH_MAX = BUILDER.comment(
                        "Trader max health at max_score.")
                .defineInRange("trader_health_at_max", 5000.0, 1.0, 100000.0);
        FW_CARAVAN_TRADER_REGEN = BUILDER.comment(
                        "The trader heals this many percent of his max health per second (0.25 = 3.75 HP/s at 1500).")
                .defineInRange("trader_regen_percent", 0.25, 0.0, 100.0);
        FW_CARAVAN_SHIELD_THRESHOLD = BUILDER.comment(
                        "Below this share of his health the trader turns invisible and invulnerable for a moment. 0 = never.")
                .defineInRange("shield_below_health", 0.5, 0.0, 1.0);
        FW_CARAVAN_SHIELD_SECONDS = BUILDER.comment(
                        "How long the trader stays invisible and invulnerable.")
                .defineInRange("shield_seconds", 5, 1, 60);
        FW_CARAVAN_SHIELD_COOLDOWN = BUILDER.comment(
                        "Seconds before the trader can do it again.")
                .defineInRange("shield_cooldown_seconds", 60, 1, 3600);
        FW_CARAVAN_GUARD_RESPAWN = BUILDER.comment(
                        "A fallen guard is back next to the trader after this many seconds, as long as the trader lives.")
                .defineInRange("guard_respawn_seconds", 15, 1, 600);
        FW_CARAVAN_WAVES_ZERO = BUILDER.comment(
                        "Raid waves at gear score 0. Also sets the route length.")
                .defineInRange("waves_at_zero", 2, 1, 50);
        FW_CARAVAN_WAVES = BUILDER.comment(
                        "Raid waves at normal_score (score 100).")
                .defineInRange("waves", 3, 1, 50);
        FW_CARAVAN_WAVES_MAX = BUILDER.comment(
                        "Raid waves at max_score.")
                .defineInRange("waves_at_max", 10, 1, 50);
        FW_CARAVAN_BLOCKS_PER_WAVE = BUILDER.comment(
                        "The caravan travels this far between two raid waves (also sets the route length).")
                .defineInRange("blocks_per_wave", 50, 8, 512);
        FW_CARAVAN_EXTRA_BLOCKS = BUILDER.comment(
                        "Extra route length (start and final stretch). 3 waves: 3 x 50 + 100 = 250 blocks.")
                .defineInRange("extra_blocks", 100, 16, 2048);
        FW_CARAVAN_RAIDERS = BUILDER.comment(
                        "Factions that raid caravans. Empty = the enemies of the caravan's faction (hostile_to) plus its own faction.",
                        "A faction that raids its own caravan shows up as Bandits (red names).")
                .defineListAllowEmpty("raider_factions", List.of(),
                        () -> "illagers", o -> o instanceof String);
        FW_CARAVAN_WAVE_SIZE = BUILDER.comment(
                        "Raiders per wave at normal_score (score 100), scaled with the gear score like all events.")
                .defineInRange("wave_size", 6, 1, 48);
        FW_CARAVAN_WAVE_SIZE_MAX = BUILDER.comment(
                        "Never more raiders than this in one wave.")
                .defineInRange("max_wave_size", 10, 1, 48);
        FW_CARAVAN_WAVE_DISTANCE = BUILDER.comment(
                        "Raiders spawn in a ring this far from the trader.")
                .defineInRange("wave_spawn_distance", 24, 8, 64);
        FW_CARAVAN_CHOICE_SECONDS = BUILDER.comment(
                        "Before the first wave the caravan stops and nearby players pick a side in the chat",
                        "(defend, help the raiders, stay out). The caravan is invulnerable meanwhile. 0 = no waiting.")
                .defineInRange("choice_seconds", 30, 0, 120);
        FW_CARAVAN_COUNTDOWN_SECONDS = BUILDER.comment(
                        "Countdown before each wave (the caravan stays invulnerable).")
                .defineInRange("countdown_seconds", 5, 0, 60);
        FW_CARAVAN_WAVE_PAUSE = BUILDER.comment(
                        "After a wave the caravan moves on. The next wave comes after at least this many seconds",
                        "and blocks_per_wave blocks.")
                .defineInRange("raid_pause_seconds", 20, 0, 600);
        FW_CARAVAN_WAVE_MAX_SECONDS = BUILDER.comment(
                        "After this many seconds, raiders of a wave that are far from the caravan give up (removed).")
                .defineInRange("wave_max_seconds", 180, 30, 1800);
        FW_CARAVAN_ESCORT_RADIUS = BUILDER.comment(
                        "Escorts must stay within this many blocks of the trader.")
                .defineInRange("escort_radius", 64, 8, 256);
        FW_CARAVAN_ESCORT_GRACE = BUILDER.comment(
                        "An escort that is too far away for this many seconds has failed.")
                .defineInRange("escort_grace_seconds", 30, 0, 600);
        FW_CARAVAN_CARGO_SECONDS = BUILDER.comment(
                        "After the trader died, his pack animals stay this many seconds before they run off (are removed).")
                .defineInRange("cargo_seconds", 120, 10, 3600);
        FW_CARAVAN_ARRIVAL_SECONDS = BUILDER.comment(
                        "After the caravan arrived (or gave up), it moves on (is removed) after this many seconds.")
                .defineInRange("despawn_after_arrival_seconds", 15, 1, 600);
        FW_CARAVAN_CHEST_SECONDS = BUILDER.comment(
                        "Reward and cargo chests disappear (with whatever is left inside) after this many seconds. 0 = they stay.")
                .defineInRange("chest_despawn_seconds", 30, 0, 3600);
        FW_CARAVAN_MAX_SECONDS = BUILDER.comment(
                        "A caravan gives up after this many seconds.")
                .defineInRange("max_duration_seconds", 2400, 120, 14400);
        // Closes caravan.
        BUILDER.pop();

        // Opens [faction_wars.settlements]. It stays open through upgrades, sieges, quests,
        // merchants, lord, natural, village and castle.
        BUILDER.comment(
                        "Settlements of the factions, built by this mod. Two kinds:",
                        "village = palisade village (wooden wall, watchtowers, ground leveled),",
                        "castle = castle town (stone wall with round towers, gatehouse, town with market, keep on the highest point; follows the terrain).",
                        "They generate with the world like villages (see [natural]) and can be founded by command:",
                        "/armedmobs settlement create <village|castle> [faction] [radius] [force].")
                .push("settlements");
        FW_SETTLE_ENABLED = BUILDER.comment(
                        "false = no settlements are built (unfinished ones pause).")
                .define("enabled", true);
        FW_SETTLE_BLOCKS_PER_TICK = BUILDER.comment(
                        "Blocks placed per server tick while a settlement is built. Lower = smoother on slow servers, higher = faster.",
                        "Blocks that are already right don't count.")
                .defineInRange("blocks_per_tick", 1000, 50, 20000);
        FW_SETTLE_NO_MONSTERS = BUILDER.comment(
                        "No monsters spawn on their own inside settlements (that's why they need only a few lanterns).",
                        "Mobs of events and sieges are not affected.")
                .define("no_monster_spawns", true);
        FW_SETTLE_PROTECTION = BUILDER.comment(
                        "Players can't break or place blocks, use buckets or blow anything up in the chunks of a settlement.",
                        "Creative players with operator rights are exempt.")
                .define("protection", true);
        FW_SETTLE_PROTECT_CONTAINERS = BUILDER.comment(
                        "Players can't open chests, barrels, furnaces and other containers in settlements. Doors are always fine.")
                .define("protect_containers", true);
        FW_SETTLE_RESIDENTS = BUILDER.comment(
                        "Settlements are populated: villagers (one per bed) and Armed Guards on walls and towers, a lord or elder at",
                        "the leader's seat. Other factions: their own soldiers instead. Residents stay at home, don't despawn,",
                        "and leave you alone unless your reputation with their faction is Hostile or Hated (or you attack them).")
                .define("residents", true);
        FW_SETTLE_RESPAWN_MINUTES = BUILDER.comment(
                        "A dead resident is replaced after this many minutes (one at a time, while a player is near).")
                .defineInRange("respawn_minutes", 5, 1, 1440);
        FW_SETTLE_GUARD_MULTIPLIER = BUILDER.comment(
                        "Number of guards: castle = one per tower post plus one per 10 wall-walk posts (at most 40),",
                        "village = one per tower plus one per 20 palisade posts (at most 16), times this. Guards always wear full",
                        "armor (at least chainmail; whole sets of Epic Knights or Fantasy Armor if installed) and fight with at least iron.")
                .defineInRange("guard_multiplier", 1.0, 0.25, 4.0);
        FW_SETTLE_KNIGHTS = BUILDER.comment(
                        "Heavy Knights per settlement: Armed Guards in the best armor with a netherite longsword (Epic Fight) or",
                        "netherite sword. They guard the second gate of a castle (in a village: inside the gate). With Epic Fight they",
                        "use the Meteor Slam. Every faction has them.")
                .defineInRange("heavy_knights", 2, 0, 8);
        FW_SETTLE_KNIGHT_RESPAWN_MINUTES = BUILDER.comment(
                        "A fallen Heavy Knight is replaced after this many minutes (while a player is near, not during a siege).")
                .defineInRange("heavy_knight_respawn_minutes", 10, 1, 1440);
        FW_SETTLE_KNIGHT_PARRY = BUILDER.comment(
                        "Chance that a Heavy Knight parries a melee hit from the front (no damage, the attacker is thrown back).")
                .defineInRange("heavy_knight_parry_chance", 0.5, 0.0, 1.0);
        FW_SETTLE_KNIGHT_HEALTH = BUILDER.comment("Health of a Heavy Knight.")
                .defineInRange("heavy_knight_health", 40, 20, 1000);
        FW_SETTLE_GUARD_ALERT_RADIUS = BUILDER.comment(
                        "Someone (player or mob) attacks a resident: every guard and Heavy Knight of the settlement within this",
                        "many blocks of the victim goes for the attacker. 0 = off (only the victim and its neighbours react).")
                .defineInRange("guard_alert_radius", 24, 0, 64);

        // Opens [faction_wars.settlements.upgrades].
        BUILDER.comment("Upgrades bought at the lord of a settlement (right-click him), paid in coins (Marks, see [coins]).",
                        "They are lost when the settlement is taken by another faction.")
                .push("upgrades");
        FW_SETTLE_GATE_CHARGES = BUILDER.comment(
                        "Charges of the sappers a gate holds without upgrade, every gate level one more (3 / 4 / 5 / 6).",
                        "Every charge cracks it further, near the end blocks fall out, the last one blows it open.")
                .defineInRange("gate_charges", 3, 1, 20);
        FW_SETTLE_GATE_COSTS = BUILDER.comment(
                        "Gate levels 1, 2 and 3 in Marks (each one charge more).")
                .define("gate_costs", "50,150,400", SettlementCosts::valid);
        FW_SETTLE_GUARD_COSTS = BUILDER.comment(
                        "Guard levels 1, 2 and 3 in Marks. Each level: better armor (chainmail / iron / diamond / netherite or the",
                        "matching third of the Epic Knights and Fantasy Armor sets), 10% more guards and more Heavy Knights",
                        "(2 / 3 / 4 / 6). On level 3 the Heavy Knights also parry arrows and bullets.")
                .define("guard_costs", "80,250,600", SettlementCosts::valid);
        FW_SETTLE_BARRACKS_COST = BUILDER.comment(
                        "Special \"Barracks\" in Marks: during a siege fallen guards and Heavy Knights are replaced after every",
                        "beaten wave (without it nobody comes during a siege).")
                .defineInRange("barracks_cost", 300, 0, 10000000);

        FW_SETTLE_SCORE_VILLAGE = BUILDER.comment(
                        "Score of a village for the strength of sieges, \"smallest,biggest\" (radius 18 ... 40).",
                        "Siege strength = score of the settlement + its upgrades + the gear score of all defending players,",
                        "at most [faction_wars.rules.adaptive] max_score, like the score of every event.")
                .define("score_village", "30,60", SettlementCosts::valid);
        FW_SETTLE_SCORE_CASTLE = BUILDER.comment(
                        "Score of a castle town, \"smallest,biggest\" (radius 36 ... 64).")
                .define("score_castle", "100,200", SettlementCosts::valid);
        FW_SETTLE_SCORE_PER_UPGRADE = BUILDER.comment("Score per bought upgrade level (gate, guards, special).")
                .defineInRange("score_per_upgrade", 40, 0, 1000);
        // Closes upgrades.
        BUILDER.pop();

        // Opens [faction_wars.settlements.sieges].
        BUILDER.comment("Sieges of settlements: an enemy faction attacks in 5 waves (scouts, vanguard, main force, elite, leader).",
                        "The gates close. Only the gates can be blown open (by engineers), everything else stays intact; engineers also put",
                        "ladders and scaffolding on the walls. Villagers hide, guards hold the walls, the lord in his hall is the commander:",
                        "if he falls, the attackers kill everyone left and their faction moves in. Players nearby pick a side in the chat.",
                        "Uses the rules of [faction_wars.siege] (waves, engineers, breach, morale). Test: /armedmobs settlement siege <id> [faction].")
                .push("sieges");
        FW_SETTLE_SIEGES = BUILDER.comment(
                        "Settlements are besieged now and then on their own (only while a player is near).")
                .define("enabled", true);
        FW_SETTLE_SIEGE_COOLDOWN_DAYS = BUILDER.comment(
                        "At most one siege per settlement in this many Minecraft days (counted from its founding or last siege).")
                .defineInRange("cooldown_days", 3, 0, 100);
        FW_SETTLE_SIEGE_CHANCE = BUILDER.comment(
                        "Chance per minute that a siege starts, once the cooldown is over and a player is near.")
                .defineInRange("chance_per_minute", 0.15, 0.0, 1.0);
        FW_SETTLE_SIEGE_LORD_HEALTH = BUILDER.comment(
                        "Health of the lord or elder during a siege (he is the commander).")
                .defineInRange("lord_health", 300, 20, 20000);
        FW_SETTLE_SIEGE_ARMY_VILLAGE = BUILDER.comment(
                        "Waves against a village are this many times the normal siege size ([faction_wars.siege]).",
                        "Only without [faction_wars.rules.adaptive]: with it the score of the settlement decides (see [upgrades]).")
                .defineInRange("army_multiplier_village", 1.0, 0.25, 10.0);
        FW_SETTLE_SIEGE_ARMY_CASTLE = BUILDER.comment(
                        "Waves against a castle town are this many times the normal siege size.")
                .defineInRange("army_multiplier_castle", 2.0, 0.25, 10.0);
        FW_SETTLE_SIEGE_TAKEOVER = BUILDER.comment(
                        "true = if the lord falls, the attackers kill all residents and their faction takes the settlement.",
                        "false = they only plunder it and withdraw, the residents come back over time.")
                .define("takeover", true);
        FW_SETTLE_SIEGE_CLEAR_FIRST = BUILDER.comment(
                        "Castles: the attackers only go for the next gate (inner gate, door of the hall) once every guard and",
                        "Heavy Knight between the gates is dead. Until then they hunt them down and the sappers wait.")
                .define("clear_ward_first", true);
        FW_SETTLE_SIEGE_CLEAR_SECONDS = BUILDER.comment(
                        "At the latest this many seconds after a gate fell they go for the next one anyway (guards nobody",
                        "can reach, e.g. on a tower). 0 = wait until all are dead.")
                .defineInRange("clear_ward_max_seconds", 120, 0, 3600);
        FW_SETTLE_SIEGE_REFILL_SECONDS = BUILDER.comment(
                        "After a siege (held, plundered or called off) all missing residents move back in at once this many",
                        "seconds after it ended: villagers, guards, Heavy Knights, merchants. -1 = only the normal slow refill",
                        "(respawn_minutes). A settlement that was taken gets the residents of its new faction anyway.")
                .defineInRange("refill_after_seconds", 60, -1, 3600);
        // Closes sieges.
        BUILDER.pop();

        // Opens [faction_wars.settlements.quests].
        BUILDER.comment("Quests of the lords (tab \"Quests\" in the lord's window). Every lord has three offers for every player, one",
                        "of each kind, new every rotation_days Minecraft days: a bounty (slay N warriors of an enemy faction), a delivery",
                        "(bring exactly N of a good) and a wanted leader (kill the leader of an enemy gang at a pillager outpost and bring",
                        "his Wanted Poster as proof). Offered to everyone above Hated reputation, so Hostile players can win a faction",
                        "back. Accepted quests stay until handed in or abandoned (button \"Quests\" below the inventory). Coins in Marks.")
                .push("quests");
        QUEST_ENABLED = BUILDER.comment(
                        "false = lords give no quests (accepted ones stay in the save).")
                .define("enabled", true);
        // Range 1..3.
        QUEST_MAX_ACTIVE = BUILDER.comment(
                        "Accepted quests at the same time, from all lords together.")
                .defineInRange("max_active", 3, 1, 3);
        QUEST_ROTATION_DAYS = BUILDER.comment(
                        "New offers every this many Minecraft days.")
                .defineInRange("rotation_days", 7, 1, 365);
        QUEST_BOUNTY_COINS = BUILDER.comment(
                        "Bounty: Marks per required kill (6 to 16 kills).")
                .defineInRange("bounty_coins_per_kill", 32, 0, 100000);
        QUEST_BOUNTY_REP = BUILDER.comment(
                        "Bounty: reputation with the lord's faction.")
                .defineInRange("bounty_reputation", 20, 0, 1000);
        QUEST_DELIVERY_MULTIPLIER = BUILDER.comment(
                        "Delivery: the goods are paid at about what villagers pay (in emeralds, see [coins.trading] marks_per_emerald)",
                        "times this.")
                .defineInRange("delivery_value_multiplier", 1.5, 0.0, 100.0);
        QUEST_DELIVERY_REP = BUILDER.comment(
                        "Delivery: reputation with the lord's faction.")
                .defineInRange("delivery_reputation", 15, 0, 1000);
        QUEST_WANTED_COINS = BUILDER.comment(
                        "Wanted: Marks for the leader's Wanted Poster.")
                .defineInRange("wanted_coins", 750, 0, 1000000);
        QUEST_WANTED_REP = BUILDER.comment(
                        "Wanted: reputation with the lord's faction.")
                .defineInRange("wanted_reputation", 40, 0, 1000);
        QUEST_WANTED_MIN = BUILDER.comment(
                        "Wanted: the gang's outpost is at least this many blocks from the settlement ...")
                .defineInRange("wanted_min_distance", 250, 32, 10000);
        QUEST_WANTED_MAX = BUILDER.comment(
                        "... and at most this many.")
                .defineInRange("wanted_max_distance", 500, 64, 20000);
        QUEST_WANTED_EXISTING = BUILDER.comment(
                        "Wanted: use a pillager outpost of the world in that distance if there is one (like /locate). Otherwise",
                        "(or false) a new outpost is built on free land when you get close.")
                .define("wanted_existing_outposts", true);
        QUEST_WANTED_SPAWN_RANGE = BUILDER.comment(
                        "Wanted: the camp (outpost, leader, gang) appears when you get this close and its chunks are loaded.",
                        "If the spot is built up (chests, beds, signs ... where the outpost would stand) or in a base, the camp moves to a",
                        "free spot 40 to 72 blocks away. Only if everything around is taken does it move further.")
                .defineInRange("wanted_spawn_range", 96, 32, 256);
        QUEST_WANTED_ESCORT = BUILDER.comment(
                        "Wanted: gang members around the leader (one more or less at random).")
                .defineInRange("wanted_escort", 4, 0, 16);
        QUEST_WANTED_HEALTH = BUILDER.comment(
                        "Wanted: health of the leader, times his normal health.")
                .defineInRange("wanted_leader_health", 3.0, 1.0, 20.0);
        QUEST_WANTED_GLOWING = BUILDER.comment(
                        "Wanted: the leader glows (easier to find in the camp).")
                .define("wanted_glowing", true);
        // Closes quests.
        BUILDER.pop();

        // Opens [faction_wars.settlements.merchants].
        BUILDER.comment("Merchants in settlements, paid in coins. Prices: villager trades of their job, marks_per_emerald in",
                        "[coins.trading].")
                .push("merchants");
        TRADE_MERCHANTS = BUILDER.comment(
                        "Merchants in settlements (market stalls, village square): residents with a name and a job, e.g. \"Morgrin the",
                        "Bonesmith\" in a settlement of the undead. Their goods follow the job (the villager trades of that profession, a",
                        "gunsmith with TaCZ), always paid in coins. They trade from Neutral reputation on, Friendly and Allied get a discount.")
                .define("enabled", true);
        TRADE_MERCHANTS_VILLAGE = BUILDER.comment(
                        "Merchants in a palisade village.")
                .defineInRange("per_village", 2, 0, 8);
        TRADE_MERCHANTS_CASTLE = BUILDER.comment(
                        "Merchants in a castle town (at most one per market stall).")
                .defineInRange("per_castle", 6, 0, 12);
        TRADE_ORDERS = BUILDER.comment(
                        "Merchants have an order: bring them a load of goods for more coins than they normally pay, plus reputation.",
                        "A new one each Minecraft day after it is done.")
                .define("orders", true);
        TRADE_ORDER_REPUTATION = BUILDER.comment(
                        "Reputation for a finished order.")
                .defineInRange("order_reputation", 5, 0, 200);
        TRADE_ROTATION_DAYS = BUILDER.comment(
                        "Market day: every this many Minecraft days a new merchant moves into every stall: new name, job, look,",
                        "goods (1 to 3 offers per level, prices vary by up to 20%) and a new order. All settlements change on the",
                        "same day (counted from day 0 of the world). 0 = merchants never change.")
                .defineInRange("rotation_days", 7, 0, 365);
        TRADE_MERCHANT_MOD_GEAR = BUILDER.comment(
                        "Weaponsmiths and armorers of settlements also sell weapons and armor of medieval mods (everything medieval.toml",
                        "detects, see medieval.txt: Epic Knights, Simply Swords, Fantasy Armor ...; exclude items there). Castle towns: 2 to 4",
                        "pieces from the middle to the strong end of the ranking, villages: 1 to 3 from the weaker half. Never the strongest",
                        "fifth or epic items (boss weapons). Price by rank, about 3 to 23 emeralds.")
                .define("mod_gear", true);
        // Closes merchants.
        BUILDER.pop();

        // Opens [faction_wars.settlements.lord].
        BUILDER.comment("The lord (or village elder) of a settlement sells contracts and the faction banner, in Marks.")
                .push("lord");
        TRADE_CONTRACT_COST = BUILDER.comment(
                        "Price of a mercenary contract at the lord of a settlement, in Marks (needs Friendly reputation).")
                .defineInRange("contract_cost", 250, 0, 1000000);
        TRADE_CONTRACT_HOURS = BUILDER.comment(
                        "Real hours between two contracts from lords (per player).")
                .defineInRange("contract_hours", 24, 0, 720);
        TRADE_BANNER_COST = BUILDER.comment(
                        "Price of the faction banner at the lord or village elder of a settlement, in Marks (needs Friendly reputation).",
                        "Carrying it disguises you as one of that faction (see [diplomacy.disguise] faction_banners). -1 = not for sale.")
                .defineInRange("banner_cost", 150, -1, 1000000);
        // Closes lord.
        BUILDER.pop();

        // Opens [faction_wars.settlements.natural].
        BUILDER.comment("Settlements that generate with the world (only in new chunks), in every overworld biome where the ground fits",
                        "(not on water, not too steep). Like villages, from a grid: on average one every 40 chunks, at least 16 chunks apart",
                        "and at least 10 chunks away from vanilla villages; 3 palisade villages for every castle town. Spacing and the ratio",
                        "come from the datapack (data/lorvilor/worldgen/structure_set/settlements.json), the biomes from the tag",
                        "lorvilor:has_structure/settlement. /locate structure lorvilor:village (or castle) finds them.")
                .push("natural");
        FW_SETTLE_NATURAL = BUILDER.comment(
                        "false = no new settlements generate (existing ones stay).")
                .define("enabled", true);
        FW_SETTLE_NATURAL_SPAWN_DISTANCE = BUILDER.comment(
                        "No settlement within this many blocks of the world spawn (and of 0 0).")
                .defineInRange("min_distance_from_spawn", 500, 0, 100000);
        FW_SETTLE_NATURAL_VILLAGE_RADIUS = BUILDER.comment(
                        "Radius of naturally generated palisade villages: smallest,largest (each one gets a random radius in between).")
                .define("village_radius", "22,32", NaturalSettlements::validRadius);
        FW_SETTLE_NATURAL_CASTLE_RADIUS = BUILDER.comment(
                        "Radius of naturally generated castle towns: smallest,largest.")
                .define("castle_radius", "40,56", NaturalSettlements::validRadius);
        // Default biome list. The "*" catch-all is last, so the specific biome and tag entries are
        // tried before it.
        List<String> biomeFactions = List.of("minecraft:dark_forest=illagers,woodland_covenant,raven_clan,nytheris",
                "minecraft:swamp=undead,grave_legion,plague_choir,nytheris",
                "minecraft:mangrove_swamp=undead,grave_legion,plague_choir,nytheris",
                "#minecraft:is_badlands=undead,grave_legion,plague_choir,drakaryn", "#minecraft:is_mountain=drakaryn",
                "minecraft:meadow=solaryn", "minecraft:cherry_grove=solaryn", "*=villagers,brass_guild,iron_watch");
        // Elements are only checked to be Strings.
        FW_SETTLE_NATURAL_FACTIONS = BUILDER.comment(
                        "Which faction lives in a new settlement, by the biome at its center: \"biome=faction,faction\" or \"#biome_tag=...\".",
                        "The first entry that matches and has at least one existing faction wins (one of them at random),",
                        "\"*\" matches everything. Factions that don't exist (e.g. the mage factions without Iron's Spells) are skipped.")
                .defineListAllowEmpty("biome_factions", biomeFactions, () -> "*=villagers", o -> o instanceof String);
        // Closes natural.
        BUILDER.pop();

        // Opens [faction_wars.settlements.village].
        BUILDER.comment("Palisade village.")
                .push("village");
        // The range comes from SettlementType.VILLAGE, and the default of 26 has to lie inside it.
        FW_SETTLE_VILLAGE_RADIUS = BUILDER.comment(
                        "Default radius of the palisade in blocks. Bigger = more houses (4 at 18, 6 at 26, 8 from 32 on).",
                        "The ground is leveled about 9 blocks further out.")
                .defineInRange("default_radius", 26, SettlementType.VILLAGE.minRadius, SettlementType.VILLAGE.maxRadius);
        FW_SETTLE_VILLAGE_MAX_HEIGHT = BUILDER.comment(
                        "A place is only used if the ground inside the palisade differs by at most this many blocks in height.",
                        "The ground is leveled, so higher values mean bigger cuts and fills.")
                .defineInRange("max_height_difference", 12, 2, 40);
        // Closes village.
        BUILDER.pop();

        // Opens [faction_wars.settlements.castle].
        BUILDER.comment("Castle town.")
                .push("castle");
        // The range comes from SettlementType.CASTLE, and the default of 45 has to lie inside it.
        FW_SETTLE_CASTLE_RADIUS = BUILDER.comment(
                        "Default radius of the stone wall in blocks. Fields lie outside the wall, so the whole settlement",
                        "reaches about 24 blocks further out.")
                .defineInRange("default_radius", 45, SettlementType.CASTLE.minRadius, SettlementType.CASTLE.maxRadius);
        FW_SETTLE_CASTLE_MAX_HEIGHT = BUILDER.comment(
                        "A place is only used if the (smoothed) ground inside the wall differs by at most this many blocks in height.",
                        "The castle follows the terrain, only buildings, the market and the keep get level ground.")
                .defineInRange("max_height_difference", 24, 4, 60);
        // Closes castle.
        BUILDER.pop();
        // Closes settlements, back in [faction_wars].
        BUILDER.pop();

        // Opens [faction_wars.notice].
        BUILDER.comment("Messages for events, per event type.")
                .push("notice");
        FW_NOTICE_RADIUS = BUILDER.comment(
                        "Players within this many blocks of an event get its messages.")
                .defineInRange("radius", 256, 16, 2048);
        FW_NOTICE_SOUND = BUILDER.comment(
                        "Play the raid horn with important messages.")
                .define("sound", true);
        // Opens [faction_wars.notice.faction_war]. Its comment names the display values shared by
        // all five event tables.
        BUILDER.comment("Display: TITLE (big text in the middle of the screen), CHAT, ACTION_BAR or TITLE_AND_CHAT.")
                .push("faction_war");
        FW_NOTICE_WAR_ENABLED = BUILDER.define("enabled", true);
        FW_NOTICE_WAR_DISPLAY = BUILDER.defineEnum("display", Notices.Display.TITLE);
        // Closes faction_war.
        BUILDER.pop();

        BUILDER.comment("Sieges of player bases and settlements.")
                .push("siege");
        FW_NOTICE_SIEGE_ENABLED = BUILDER.define("enabled", true);
        FW_NOTICE_SIEGE_DISPLAY = BUILDER.defineEnum("display", Notices.Display.TITLE);
        BUILDER.pop();

        BUILDER.comment("Hunting parties.")
                .push("hunt");
        FW_NOTICE_HUNT_ENABLED = BUILDER.define("enabled", true);
        FW_NOTICE_HUNT_DISPLAY = BUILDER.defineEnum("display", Notices.Display.TITLE);
        BUILDER.pop();

        BUILDER.comment("Off by default: an ambush is supposed to be a surprise.")
                .push("ambush");
        FW_NOTICE_AMBUSH_ENABLED = BUILDER.define("enabled", false);
        FW_NOTICE_AMBUSH_DISPLAY = BUILDER.defineEnum("display", Notices.Display.TITLE);
        BUILDER.pop();

        BUILDER.comment("The [Escort] button is always sent in the chat as well.")
                .push("caravan");
        FW_NOTICE_CARAVAN_ENABLED = BUILDER.define("enabled", true);
        FW_NOTICE_CARAVAN_DISPLAY = BUILDER.defineEnum("display", Notices.Display.TITLE);
        BUILDER.pop();
        // Closes notice.
        BUILDER.pop();
        // Closes [faction_wars], back at the top level of common.toml.
        BUILDER.pop();

        // Opens top-level [guide].
        BUILDER.comment("Guidebook (needs Patchouli): \"Armed Mobs Field Manual\". Can also be crafted from a book and gunpowder.")
                .push("guide");
        GUIDE_ON_FIRST_JOIN = BUILDER.comment("Give every player the guidebook the first time they join a world.")
                .define("give_on_first_join", true);
        // Closes guide.
        BUILDER.pop();

        // ArmedGuardConfig gets both builders at the top level. It must run here, before either
        // build() call, for anything it defines to be part of the specs.
        ARMED_GUARD = new ArmedGuardConfig(BUILDER, GUN_BUILDER);

        // Opens top-level [animations].
        BUILDER.comment("Animations. Only matters with Epic Fight installed: it animates Armed Guards with swords and other",
                        "melee weapons anyway. epic_fight_guns and epic_fight_bows decide who else it animates (purely visual), [epic_fight_moves] how mobs fight.")
                .push("animations");
        ANIM_EPIC_FIGHT_GUNS = BUILDER.comment(
                        "true = Armed Guards with a gun use this mod's Epic Fight gun pose (Epic Fight model, same pose as players).",
                        "false = the normal model with the usual gun pose.")
                .define("epic_fight_guns", false);
        ANIM_EPIC_FIGHT_BOWS = BUILDER.comment(
                        "true = Armed Guards with a bow or crossbow (also from medieval mods) use Epic Fight's bow and crossbow animations.",
                        "false = the normal model with the usual aiming pose.")
                .define("epic_fight_bows", false);
        // Opens [animations.epic_fight_moves].
        BUILDER.comment("Epic Fight moves for mobs (only with Epic Fight). Mobs have no skill slots like players, but they can use",
                        "the attacks of the weapon skills: Sweeping Edge, Guillotine, Heartpiercer, Steel Whirlwind, Rushing Tempo ...",
                        "And Meteor Slam: the mob jumps straight up (Demolition Leap or a double jump with Phantom Ascent) and slams",
                        "down onto its target (blocks stay intact, the cracks are only an effect).")
                .push("epic_fight_moves");
        EF_MOVES_MOBS = BUILDER.comment(
                        "Who uses them. OFF = nobody, ARMED_GUARDS = only Armed Guards,",
                        "MOD_MOBS = Armed Guards, mercenaries, war mobs and extra mobs of this mod, also every mob listed in",
                        "medieval.toml [extra_mobs] (other mobs keep plain Epic Fight).")
                .defineEnum("mobs", EpicFight.MoveMobs.MOD_MOBS);
        EF_SKILL_ATTACKS = BUILDER.comment(
                        "Special attacks of the weapon skills, now and then in melee.")
                .define("skill_attacks", true);
        EF_SKILL_COOLDOWN = BUILDER.comment(
                        "Seconds between two special attacks of the same mob (varies by +-25%).")
                .defineInRange("skill_cooldown_seconds", 10.0, 1.0, 600.0);
        EF_SKILL_CHANCE = BUILDER.comment(
                        "Chance per second in melee range that a ready mob uses its special attack.")
                .defineInRange("skill_chance_per_second", 0.3, 0.0, 1.0);
        EF_METEOR_SLAM = BUILDER.comment(
                        "Meteor Slam with longsword, spear, tachi and greatsword (like the player skill): from 3 to 6 blocks away.")
                .define("meteor_slam", true);
        EF_SLAM_COOLDOWN = BUILDER.comment(
                        "Seconds between two Meteor Slams of the same mob (varies by +-25%).")
                .defineInRange("meteor_slam_cooldown_seconds", 15.0, 2.0, 600.0);
        EF_SLAM_CHANCE = BUILDER.comment(
                        "Chance per second that a ready mob in range starts a Meteor Slam.")
                .defineInRange("meteor_slam_chance_per_second", 0.35, 0.0, 1.0);
        EF_SLAM_DAMAGE = BUILDER.comment(
                        "Impact damage = attack damage of the mob x this (a bit more after a higher jump). 0 = only the animation's own hit.")
                .defineInRange("meteor_slam_damage", 1.5, 0.0, 10.0);
        EF_SLAM_RADIUS = BUILDER.comment(
                        "Radius of the impact in blocks. Only hits the target and mobs that attack the slamming mob.")
                .defineInRange("meteor_slam_radius", 3.0, 1.0, 8.0);
        EF_SLAM_AIM_BELOW = BUILDER.comment(
                        "Where the slam aims: this many blocks below the target's feet. Meteor Slam flies where the mob looks,",
                        "aiming lower makes it steeper and shorter. Higher = lands shorter, lower = flies further (over the target).",
                        "Test with /armedmobs epicfight next meteor_slam: the chat shows how far from the target it landed.")
                .defineInRange("meteor_slam_aim_below", 2.0, 0.0, 10.0);
        EF_PASSIVE_CHANCE = BUILDER.comment(
                        "Chance that such a mob gets a passive skill when it spawns (rolled once, at most one per mob):",
                        "Adaptive Skin (+6 health, up to 45% resistance against repeated hits of the same kind: melee, projectile,",
                        "fire, magic, explosion) or Swordmaster (30% faster attacks with sword, longsword, tachi and uchigatana).")
                .defineInRange("passive_chance", 0.3, 0.0, 1.0);
        EF_ADAPTIVE_SKIN_WEIGHT = BUILDER.comment(
                        "How often Adaptive Skin is picked compared to Swordmaster. 0 = never.")
                .defineInRange("adaptive_skin_weight", 1.0, 0.0, 100.0);
        EF_SWORDMASTER_WEIGHT = BUILDER.comment(
                        "How often Swordmaster is picked compared to Adaptive Skin. 0 = never.")
                .defineInRange("swordmaster_weight", 1.0, 0.0, 100.0);
        EF_JUMP_STYLE = BUILDER.comment(
                        "Jump before the Meteor Slam, always straight up: LEAP = crouch and one high jump (Demolition Leap),",
                        "DOUBLE_JUMP = two jumps, the second with Phantom Ascent, RANDOM = one of both each time.")
                .defineEnum("jump", EpicFight.JumpStyle.RANDOM);
        // Closes epic_fight_moves.
        BUILDER.pop();
        // Closes animations; every push on BUILDER has now been popped.
        BUILDER.pop();

        // When IronSpells.INSTALLED is false, IRON stays null and magic.toml holds only the
        // gear_score table.
        IRON = IronSpells.INSTALLED ? new IronSpellsConfig(MAGIC_BUILDER) : null;

        // The common spec is built here, after the last BUILDER define.
        SPEC = BUILDER.build();
        // ArmedGuardConfig was the last to use GUN_BUILDER, so the gun spec can be built now.
        GUN_SPEC = GUN_BUILDER.build();
        // Built after IRON is created, so the integration's keys are included.
        MAGIC_SPEC = MAGIC_BUILDER.build();
        // MEDIEVAL must be assigned before MEDIEVAL_SPEC is built. It is null when
        // Medieval.INSTALLED is false, and isMedievalExtraEntity guards against that.
        MEDIEVAL = Medieval.INSTALLED ? new MedievalConfig(MEDIEVAL_BUILDER) : null;
        // Built even when MedievalConfig was skipped, in which case no keys were defined on
        // MEDIEVAL_BUILDER.
        MEDIEVAL_SPEC = MEDIEVAL_BUILDER.build();
    }
}
