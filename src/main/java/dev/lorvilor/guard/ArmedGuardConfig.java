/*
 * Builds every Armed Guard setting and splits it over two spec builders: b holds general
 * behaviour, pouch food, village staffing and recruiting, while g holds gun and ammo values for
 * guns.toml. Both builders get an armed_guard section first, and sub-sections are pushed and
 * popped in pairs, so every key lands at the path its neighbours' comments refer to. The gun
 * values from g are each wrapped with ExtraValue.gun and kept as ExtraValue fields; the others are
 * kept as raw spec values. GuardAccess reads inventory_access and the recruit values, and
 * GuardHuntHandler reads monsters_attack_guards.
 */
package dev.lorvilor.guard;

import dev.lorvilor.Config;
import dev.lorvilor.ExtraValue;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Config-Werte des eigenen Waffenwaechters, unter armed_guard. */
public final class ArmedGuardConfig {

    public final ModConfigSpec.BooleanValue attackMonsters;
    public final ModConfigSpec.BooleanValue monstersAttack;
    public final ModConfigSpec.BooleanValue retaliate;
    public final ModConfigSpec.ConfigValue<List<? extends String>> fallbackWeapons;
    /**
     * Kept as an ExtraValue, not an IntValue, because the raw value is defined on g and wrapped
     * with ExtraValue.gun.
     */
    public final ExtraValue<Integer> startMagazines;
    public final ModConfigSpec.ConfigValue<String> foodItem;
    public final ModConfigSpec.IntValue foodCount;
    public final ModConfigSpec.DoubleValue eatBelowHealth;
    public final ExtraValue<Double> gunChance;
    public final ExtraValue<Double> dropChance;
    public final ExtraValue<Boolean> walkToBell;
    public final ExtraValue<Integer> walkBelowMagazines;
    public final ExtraValue<Integer> bellSearchRadius;
    public final ModConfigSpec.BooleanValue villageEnabled;
    public final ModConfigSpec.IntValue villagersPerGuard;
    public final ModConfigSpec.IntValue minGuards;
    public final ModConfigSpec.IntValue maxGuards;
    public final ModConfigSpec.IntValue replaceMinutes;
    public final ModConfigSpec.IntValue villageRadius;
    public final ModConfigSpec.BooleanValue countVillagersGuards;
    /**
     * Each entry is a structure ID or a tag prefixed with #, checked one by one by
     * Config.isValidStructureEntry.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> structures;
    public final ModConfigSpec.BooleanValue structuresNeedVillagers;
    public final ModConfigSpec.BooleanValue patrolWorkstations;
    public final ModConfigSpec.IntValue maxDistanceFromBell;
    public final ModConfigSpec.ConfigValue<List<? extends String>> structurePieces;
    public final ModConfigSpec.IntValue guardsPerPiece;
    /**
     * Holds one of the strings in GuardAccess.MODES, because the key is defined with defineInList
     * over that list.
     */
    public final ModConfigSpec.ConfigValue<String> inventoryAccess;
    public final ModConfigSpec.BooleanValue recruitEnabled;
    public final ModConfigSpec.BooleanValue recruitNeedsHero;
    public final ModConfigSpec.BooleanValue recruitNeedsFriendly;
    public final ModConfigSpec.IntValue recruitReputationCost;
    public final ModConfigSpec.IntValue recruitCooldownMinutes;

    /**
     * Every push on b or g is matched by a pop before the constructor ends, so both builders leave
     * at the nesting level they came in with. A key defined between the wrong push and pop would
     * move to another section of the file.
     */
    public ArmedGuardConfig(ModConfigSpec.Builder b, ModConfigSpec.Builder g) {
        // b: allgemeine Werte, g: Waffen- und Munitionswerte (guns.toml [armed_guard]).
        g.comment("Armed Guard (lorvilor:guard): his gun and ammo settings.")
                .push("armed_guard");
        // Each string passed to comment becomes its own comment line above the armed_guard section
        // in the file.
        b.comment(
                "Armed Guard (lorvilor:guard): this mod's own guard with the player model.",
                "Spawn egg in the Armed Mobs Warfare creative tab, or /summon lorvilor:guard.",
                "Skins: config/lorvilor/skins/ (64x64 player skins, *_slim.png for slim arms, F3+T reloads).",
                "He belongs to the faction that lists him in factions.json (default: villagers and its sub-factions).",
                "Warning, white flag and disguise: [diplomacy] (the same for all guards). Gun and ammo settings: guns.toml [armed_guard].")
          .push("armed_guard");
        // The allowed values are a copy of GuardAccess.MODES, so a string that is not in that list
        // fails validation. The default is standard.
        this.inventoryAccess = b.comment(
                "Who may open his window (equipment, pouch, name). Creative mode always may.",
                "standard    = Friendly reputation with his faction OR the Hero of the Village effect",
                "friendly    = Friendly reputation only", "hero        = Hero of the Village only",
                "not_hostile = everyone he isn't hostile to", "anyone      = everyone",
                "operators   = server operators only",
                "Players he is hostile to (aggressors, his target, disguised players, Hostile reputation) never may,",
                "except with anyone or operators. Without reputation (Faction Wars off), Friendly counts as not hostile.")
                .defineInList("inventory_access", GuardAccess.STANDARD, new ArrayList<>(GuardAccess.MODES));
        b.comment("How Armed Guards fight: monsters, and their weapons without a gun mod.").push("combat");
        this.attackMonsters = b.comment(
                "He attacks monsters on sight. Enemies of his faction and disguised players ([diplomacy.disguise]",
                "guards_attack_disguised) are attacked anyway.")
                .define("attack_monsters", true);
        // Read by the hunt goal that GuardHuntHandler adds to zombies, skeletons and raiders. That
        // goal only picks a guard while this value is true.
        this.monstersAttack = b.comment(
                "Zombies, skeletons and illagers attack Armed Guards on sight, like they attack iron golems.",
                "With Faction Wars, enemies of his faction attack him anyway.")
                .define("monsters_attack_guards", true);
        // Empty lists are allowed, each element is checked by VanillaWeapons.isValidEntry, and the
        // supplier gives "minecraft:iron_sword;10" as the template for a new element.
        this.fallbackWeapons = b.comment(
                "Weapons when he gets no gun: no gun mod installed, empty gun list, or the gun chance missed in Faction Wars.",
                "Format \"item;weight\". Bows and crossbows shoot (endless arrows, like skeletons), everything else is melee.",
                "Empty = he fights with his fists.")
                .defineListAllowEmpty("fallback_weapons", VanillaWeapons.DEFAULT_LOADOUT,
                        () -> "minecraft:iron_sword;10", VanillaWeapons::isValidEntry);
        b.pop();
        b.comment("How Armed Guards treat players. Warning, \"lower your weapon\", strikes and aggressors: [diplomacy],",
                "white flag: [diplomacy.truce], disguise: [diplomacy.disguise] (the same for all guards).")
          .push("diplomacy");
        this.retaliate = b.comment(
                "Hit by a player, he fights back (warning first, then he shoots; a second hit makes you an aggressor).",
                "Nearby Armed Guards join in. false = he never attacks players because of a hit.")
                .define("retaliate_against_players", true);
        b.pop();
        // Opens armed_guard.pouch on b. Only food_item, food_count and eat_below_health go into
        // it, because start_magazines is defined on g.
        b.comment("His pouch (18 slots, open him with right-click). It drops when he dies.").push("pouch");
        // Defined on g while g is still directly at armed_guard, so it lands in guns.toml
        // [armed_guard] and not under a pouch section. It ranges from 0 to 64, with 2 as the
        // default.
        ModConfigSpec.IntValue startMagazinesRaw = g.comment(
                "Full magazines of reserve ammo put into the pouch on spawn.")
                .defineInRange("start_magazines", 2, 0, 64);
        this.startMagazines = ExtraValue.gun(startMagazinesRaw);
        // The validator accepts a String that is empty or that ResourceLocation.tryParse can read.
        // A non-string, or a string that fails to parse, is rejected.
        this.foodItem = b.comment("Food item put into the pouch on spawn. Empty = no food.")
                .define("food_item", "minecraft:bread",
                        o -> o instanceof String s && (s.isEmpty() || ResourceLocation.tryParse(s) != null));
        // With the defaults the pouch gets 4 bread; 0 is allowed and gives no food even when
        // food_item is set.
        this.foodCount = b.comment("Amount of food put into the pouch on spawn.")
                .defineInRange("food_count", 4, 0, 64);
        // Compared as a fraction of max health: with 20 max health and the default 0.6, the limit
        // is 12 health.
        this.eatBelowHealth = b.comment("He eats food from his pouch when out of combat and below this fraction of max health. 0 = never.")
                .defineInRange("eat_below_health", 0.6, 0.0, 1.0);
        // Closes the pouch section; the next three gun values go on g at the armed_guard level.
        b.pop();
        // Defined with var, then wrapped, like every other g value that is stored in an ExtraValue
        // field.
        var gunChanceRaw = g.comment(
                "Chance that a newly spawned Armed Guard gets a gun. The others get a weapon from medieval.toml [armed_guard]",
                "or common.toml [armed_guard.combat] fallback_weapons (sword, bow, crossbow). Faction Wars uses its own gun_chance.")
                .defineInRange("gun_chance", 1.0, 0.0, 1.0);
        this.gunChance = ExtraValue.gun(gunChanceRaw);
        // The range starts at 0.01, so the config cannot turn drops fully off; the top value is
        // 0.5.
        var dropChanceRaw = g.comment(
                "Chance (0.01 - 0.5) that an Armed Guard drops his gun on death, and separately his ammo. Kept low so",
                "guards are no easy gun farm. Faction Wars mobs: [faction_wars] drop_chance.")
                .defineInRange("drop_chance", 0.25, 0.01, 0.5);
        this.dropChance = ExtraValue.gun(dropChanceRaw);
        // Pushed on g only, so walk_to_bell, walk_below_magazines and bell_search_radius land in
        // guns.toml [armed_guard.resupply].
        g.comment("Walking to the bell for ammo. The resupply itself (where, how often, how much): [resupply].").push("resupply");
        var walkToBellRaw = g.comment(
                "Low on ammo, he walks to the nearest village bell, refills to max_magazines there and walks back.",
                "Completely out of ammo, he also falls back to the bell in the middle of a fight.")
                .define("walk_to_bell", true);
        this.walkToBell = ExtraValue.gun(walkToBellRaw);
        // The lower bound is 1, so a guard can never be set to wait until he carries zero
        // magazines; the default is 2.
        var walkBelowMagazinesRaw = g.comment(
                "He walks to the bell once he carries fewer than this many full magazines in total.")
                .defineInRange("walk_below_magazines", 2, 1, 64);
        this.walkBelowMagazines = ExtraValue.gun(walkBelowMagazinesRaw);
        // Ranges from 16 to 256 blocks, with 128 as the default.
        var bellSearchRadiusRaw = g.comment(
                "How far (in blocks) he looks for a bell to walk to.")
                .defineInRange("bell_search_radius", 128, 16, 256);
        this.bellSearchRadius = ExtraValue.gun(bellSearchRadiusRaw);
        // Closes resupply on g; g stays at armed_guard until the last line of the constructor.
        g.pop();
        b.comment(
                "Armed Guards in villages. A village is a bell with living villagers around it, so this works in old worlds,",
                "player-built villages and villages from structure mods. Abandoned (zombie) villages get none until cured.")
          .push("village");
        this.villageEnabled = b.comment(
                "Villages near players get Armed Guards. A village seen for the first time is staffed right away,",
                "after that fallen guards are replaced one at a time.")
                .define("enabled", true);
        this.villagersPerGuard = b.comment(
                "One guard per this many villagers in village_radius around the bell.")
                .defineInRange("villagers_per_guard", 2, 1, 64);
        // Both min_guards and max_guards accept 0 to 32, checked on their own.
        this.minGuards = b.comment(
                "Every village with at least one villager gets at least this many guards.")
                .defineInRange("min_guards", 2, 0, 32);
        this.maxGuards = b.comment(
                "Never more guards than this per village.")
                .defineInRange("max_guards", 8, 0, 32);
        // The upper bound of 1440 minutes is 24 hours.
        this.replaceMinutes = b.comment(
                "After the first staffing, at most one new guard per village every this many minutes.")
                .defineInRange("replace_minutes", 10, 1, 1440);
        // Ranges from 16 to 128 blocks, with 48 as the default.
        this.villageRadius = b.comment(
                "Villagers and guards within this many blocks of a bell belong to its village.",
                "Several bells in one village share their guards.")
                .defineInRange("village_radius", 48, 16, 128);
        this.countVillagersGuards = b.comment(
                "Guards from Guard Villagers count towards the number of guards (Armed Guards only fill the gap).")
                .define("count_guard_villagers_guards", false);
        // Empty lists are allowed, and "#minecraft:village" is both the default entry and the
        // template for new elements.
        this.structures = b.comment(
                "Structures that are staffed like villages while a player is inside them (also in old worlds).",
                "Structure IDs or tags (prefixed with #), mod structures too, e.g. \"#minecraft:village\",",
                "\"minecraft:pillager_outpost\" or \"create_sky_village:skyvillage\". Guard count as above, spawn point is",
                "the middle of the structure. Useful for villages without a bell. Empty = only bells.")
                .defineListAllowEmpty("structures", List.of("#minecraft:village"),
                        () -> "#minecraft:village", Config::isValidStructureEntry);
        this.structuresNeedVillagers = b.comment(
                "Structures from the list only get guards while living villagers are in them",
                "(abandoned zombie villages stay empty). false = every listed structure gets at least min_guards.")
                .define("structures_need_villagers", true);
        this.patrolWorkstations = b.comment(
                "Village guards patrol between the villagers' workstations and the bell when there is nothing to fight.")
                .define("patrol_workstations", true);
        // Accepts 0 to 1024, and by its comment 0 turns the limit off.
        this.maxDistanceFromBell = b.comment(
                "Village guards never go further than this many blocks from their bell: they stop chasing and walk back.",
                "If there is no way back (no progress for 30 seconds) or they drifted off much further (e.g. in water),",
                "they are put back at the bell. 0 = no limit.",
                "Guards spawned with an egg inside a village take the nearest bell as their home. Mercenaries and",
                "Faction Wars mobs have no home.")
                .defineInRange("max_distance_from_bell", 128, 0, 1024);
        // The validator only rejects non-strings and blank strings, so a wildcard pattern that
        // matches nothing still passes.
        this.structurePieces = b.comment(
                "Fallback for villages without bell or villagers: when one of these structure pieces is generated",
                "(new chunks only), guards_per_piece Armed Guards spawn there. * matches anything,",
                "e.g. \"examplemod:village/*/iron_golem\". Default: the iron golem piece every vanilla village has.")
                .defineListAllowEmpty("structure_pieces",
                        List.of("minecraft:village/common/iron_golem"),
                        () -> "minecraft:village/common/iron_golem",
                        o -> o instanceof String s && !s.isBlank());
        // Ranges from 0 to 16; by its comment 0 turns the piece fallback off.
        this.guardsPerPiece = b.comment(
                "Armed Guards per generated structure piece from structure_pieces. 0 = fallback off.",
                "Not while Guard Villagers is installed: it puts its own guards on these pieces.")
                .defineInRange("guards_per_piece", 2, 0, 16);
        // Closes village; recruit is pushed next as a sibling under armed_guard.
        b.pop();
        b.comment(
                "Recruiting: a player who may (see below) gets a \"Recruit\" button in his window. The guard leaves the",
                "village and the player gets a mercenary contract with exactly this guard (gear, pouch, name, skin).",
                "His village gets a new guard after [armed_guard.village] replace_minutes. Needs mercenaries to be enabled.")
          .push("recruit");
        this.recruitEnabled = b.comment("Players can recruit village guards as mercenaries.")
                .define("enabled", true);
        this.recruitNeedsHero = b.comment("The player needs the Hero of the Village effect.")
                .define("require_hero_of_the_village", true);
        this.recruitNeedsFriendly = b.comment(
                "The player needs Friendly reputation with the guard's faction (ignored without reputation).")
                .define("require_friendly", true);
        // Accepts 0 to 2000; GuardAccess.recruit only deducts it when reputation is enabled and
        // the value is above 0.
        this.recruitReputationCost = b.comment(
                "Reputation the player loses with the guard's faction for taking a guard away. 0 = free.")
                .defineInRange("reputation_cost", 25, 0, 2000);
        // The upper bound of 10080 minutes is seven days.
        this.recruitCooldownMinutes = b.comment(
                "After a recruit, no guard can be recruited within village_radius of him for this many minutes. 0 = no wait.")
                .defineInRange("cooldown_minutes", 60, 0, 10080);
        // Closes recruit, then armed_guard on b, then armed_guard on g, undoing the two opening
        // pushes.
        b.pop();
        b.pop();
        g.pop();
    }
}
