/*
 * Keeps a lazily built, power-ranked catalogue of the installed medieval weapons and armor, and
 * uses it to equip mobs. The first read through weapons() or armor() scans the item registry,
 * splits the items into one weapon list and one list per armor slot, and sorts each list from
 * weakest to strongest. It scans again when the detection settings change. The equip entry points
 * choose a percentile window, from the difficulty tier or from a configured maximum, and pick from
 * it, replacing gear only when the pick is stronger. Server start and datapack reload force a
 * rescan and write a readable listing to the config folder.
 */
package dev.lorvilor.weapons;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.compat.MedievalConfig;
import dev.lorvilor.factions.AdaptiveStyles;
import dev.lorvilor.factions.GearTiers;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.platform.Compat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Medieval "war mode": when a medieval mod is installed, equips mobs with the
 * actually installed medieval weapons and armor.
 *
 * <p>Selection is by a 0–100 power percentile: every medieval weapon and armor piece is
 * ranked by its numeric power (attack damage / armor + toughness, from the live
 * attributes), so "top 25 %" means exactly the strongest quarter of what is installed.
 * The percentile window follows the difficulty tier.
 *
 * <p>Blade users are medievalized; ranged wielders, mages and guns are never touched.
 */
public final class MedievalGear {

    /**
     * Static-only holder; never instantiated.
     */
    private MedievalGear() {}

    /**
     * For weapons, rating is 1.0 plus the main-hand attack bonus and toughness is 0. For armor,
     * rating is armor points plus toughness and speed is 0. Sorting and every no-downgrade check
     * compare rating.
     */
    public record Entry(Item item, ResourceLocation id, EquipmentSlot slot, double rating,
                        double speed, double toughness) {}
    /**
     * {@code "minScore;fromPercent;toPercent;enchant"}: from {@code minScore} on, the pick is
     * restricted to {@code fromPercent}–{@code toPercent} % of installed power and enchanted
     * at level {@code enchant}.
     */
    public record Tier(int minScore, int fromPercent, int toPercent, int enchant) {}

    /**
     * Name of the listing that writeFile places in the mod's config folder.
     */
    public static final String FILE_NAME = "medieval.txt";

    /**
     * Example: at difficulty 100 the tier "100;25;55;1" applies, so picks come from the 25–55 %
     * window, weapons get Sharpness 1 and armor gets Protection 0, because armor uses one level
     * less.
     */
    public static final List<String> DEFAULT_TIERS =
            List.of("25;0;25;0", "60;10;40;0", "100;25;55;1", "160;40;70;2",
                    "250;55;85;3", "400;70;95;4", "600;85;100;5");
    /**
     * The pattern only bounds digit counts; isValidTier checks the percent ranges.
     */
    private static final Pattern TIER =
            Pattern.compile("\\d{1,6};\\d{1,3};\\d{1,3};\\d{1,2}");

    /**
     * Takes Object so it can validate raw config list entries. "10;50;40;0" fails because from >
     * to, and "1;0;150;0" fails because 150 > 100. Whitespace around the entry is trimmed before
     * matching.
     */
    public static boolean isValidTier(Object entry) {
        if (!(entry instanceof String s) || !TIER.matcher(s.trim()).matches()) return false;
        String[] p = s.trim().split(";");
        int from = Integer.parseInt(p[1]);
        int to = Integer.parseInt(p[2]);
        return from <= 100 && to <= 100 && from <= to;
    }

    /**
     * Fixed iteration order for scanning, equipping, counting and the listing sections.
     */
    public static final EquipmentSlot[] ARMOR_SLOTS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Sorted weakest first; pick turns a percent into a list index, so that meaning depends on
     * this order.
     */
    private static List<Entry> weapons = List.of();
    /**
     * One list per armor slot, sorted like the weapons; rebuild replaces the whole map.
     */
    private static Map<EquipmentSlot, List<Entry>> armor = new EnumMap<>(EquipmentSlot.class);
    /** Signature of the config values the registry was built with — a change triggers a rebuild. */
    private static String builtKey = null;

    private static MedievalConfig cfg() {
        return Config.MEDIEVAL;
    }

    /**
     * Rebuilds the registry when the detection config changed since the last scan.
     */
    private static void ensureBuilt() {
        // Nothing is built while inactive; the public getters return empty lists in that case.
        if (!Medieval.active()) return;
        // Only settings that change which items are scanned go into the key. Tiers and chances are
        // read fresh on each use, so changing them needs no rescan.
        String key = cfg().excludeMods.get() + "|" + cfg().whitelist.get() + "|"
                + cfg().blacklist.get() + "|" + cfg().minWeaponDamage.get() + "|"
                + cfg().includeLances.get();
        if (!key.equals(builtKey)) {
            rebuild();
            // Stored only after a successful rebuild, so an exception during the scan leads to
            // another attempt next time.
            builtKey = key;
        }
    }

    /** Scans the item registry and ranks the detected weapons and armor pieces. */
    public static synchronized void rebuild() {
        // Results are collected in locals and only assigned to the static fields at the end.
        List<Entry> foundWeapons = new ArrayList<>();
        Map<EquipmentSlot, List<Entry>> foundArmor = new EnumMap<>(EquipmentSlot.class);
        // Pre-filled so that foundArmor.get(slot) below never returns null and empty slots still
        // have a list.
        for (EquipmentSlot slot : ARMOR_SLOTS) foundArmor.put(slot, new ArrayList<>());
        // Deactivation clears the catalogue instead of keeping stale entries.
        if (!Medieval.active()) {
            weapons = List.of();
            armor = foundArmor;
            return;
        }
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // The allow/deny filters run before classification, so a blacklisted item is neither a
            // weapon nor armor.
            if (item == Items.AIR || !allowed(id)) continue;
            ItemStack stack = new ItemStack(item);
            Entry weapon = asWeapon(item, id, stack);
            if (weapon != null) {
                foundWeapons.add(weapon);
                // A weapon match skips the armor test, so no item lands in both pools.
                continue;
            }
            Entry armorEntry = asArmor(item, id, stack);
            if (armorEntry != null) foundArmor.get(armorEntry.slot()).add(armorEntry);
        }
        // Ties on rating fall back to speed, then toughness, then the id string. This makes the
        // order independent of registry iteration order.
        Comparator<Entry> byPower = Comparator.comparingDouble(Entry::rating)
                .thenComparingDouble(Entry::speed)
                .thenComparingDouble(Entry::toughness)
                .thenComparing(entry -> entry.id().toString());
        foundWeapons.sort(byPower);
        foundArmor.values().forEach(list -> list.sort(byPower));
        // The weapon list is frozen as an immutable copy.
        weapons = List.copyOf(foundWeapons);
        armor = foundArmor;
    }

    /**
     * Three filters run in turn: an exact namespace exclusion, then a non-empty whitelist that
     * must match, then the blacklist. Example: with whitelist ["rustic:*"], "rustic:spear" passes
     * unless the blacklist also matches it.
     */
    private static boolean allowed(ResourceLocation id) {
        if (cfg().excludeMods.get().contains(id.getNamespace())) return false;
        String full = id.toString();
        List<? extends String> white = cfg().whitelist.get();
        if (!white.isEmpty() && white.stream().noneMatch(p -> matches(p, full))) return false;
        return cfg().blacklist.get().stream().noneMatch(entry -> matches(entry, full));
    }

    /** Exact id or trailing-{@code *} wildcard ({@code "rustic:*"} matches a whole mod). */
    static boolean matches(String pattern, String id) {
        // A trailing '*' becomes a prefix test: "rustic:*" checks the prefix "rustic:", and a lone
        // "*" matches every id.
        return pattern.endsWith("*")
                ? id.startsWith(pattern.substring(0, pattern.length() - 1))
                : pattern.equals(id);
    }

    private static Entry asWeapon(Item item, ResourceLocation id, ItemStack stack) {
        // An item counts as a melee weapon by its class or by the sword/axe item tags.
        boolean blade = item instanceof SwordItem || item instanceof AxeItem
                || item instanceof TridentItem
                || stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES);
        // Guns are excluded even when they carry a sword or axe tag.
        if (!blade || Guns.isGun(stack)) return null;
        // Lances are skipped unless the config includes them.
        if (!cfg().includeLances.get() && isLance(item)) return null;
        // Example: a main-hand bonus of 6 gives a rating of 7.0, which passes a minWeaponDamage of
        // 5.0.
        double rating = 1.0 + Compat.mainHandAttackBonus(stack);
        if (rating < cfg().minWeaponDamage.get()) return null;
        return new Entry(item, id, EquipmentSlot.MAINHAND, rating,
                Compat.mainHandAttackSpeed(stack), 0.0);
    }

    /** Lance-type melee polearms — polearm users, not blade users. No imports, name-based. */
    private static boolean isLance(Item item) {
        // Walks up the class chain and stops before Item, so a subclass of any class whose simple
        // name contains "Lance" also counts.
        Class<?> type = item.getClass();
        while (type != null && type != Item.class) {
            if (type.getSimpleName().contains("Lance")) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    private static Entry asArmor(Item item, ResourceLocation id, ItemStack stack) {
        // Only Equipable items whose slot is one of the four armor slots qualify.
        if (!(item instanceof Equipable equipable)) return null;
        EquipmentSlot slot = equipable.getEquipmentSlot();
        boolean isArmorSlot = false;
        for (EquipmentSlot armorSlot : ARMOR_SLOTS) isArmorSlot |= armorSlot == slot;
        if (!isArmorSlot) return null;
        double points = Compat.armorPoints(stack, slot);
        // Items that give zero armor points in their slot are dropped.
        if (points <= 0) return null; // capes, elytra, wings
        double toughness = Compat.armorToughness(stack, slot);
        // Example: 6 armor and 2 toughness give a rating of 8.0.
        return new Entry(item, id, slot, points + toughness, 0.0, toughness);
    }

    /**
     * Each call may trigger the lazy scan.
     */
    public static List<Entry> weapons() {
        ensureBuilt();
        return Medieval.active() ? weapons : List.of();
    }

    public static List<Entry> armor(EquipmentSlot slot) {
        ensureBuilt();
        // Non-armor slots such as MAINHAND are absent from the map and yield an empty list.
        return Medieval.active() ? armor.getOrDefault(slot, List.of()) : List.of();
    }

    /**
     * True as soon as any pool, weapon or armor, has an entry.
     */
    public static boolean available() {
        if (!Medieval.active()) return false;
        if (!weapons().isEmpty()) return true;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!armor(slot).isEmpty()) return true;
        }
        return false;
    }

    /** True if the stack is one of the installed medieval weapons. */
    public static boolean isMedievalWeapon(ItemStack stack) {
        // Matches by item identity against the catalogue, ignoring enchantments and other stack
        // data.
        if (stack.isEmpty()) return false;
        for (Entry entry : weapons()) {
            if (entry.item() == stack.getItem()) return true;
        }
        return false;
    }

    /** Picks from the {@code fromPercent}–{@code toPercent} power-quantile window of a pool. */
    static Entry pick(List<Entry> list, int fromPercent, int toPercent, RandomSource random) {
        int size = list.size();
        if (size == 0) return null;
        // Worked example with 10 entries and the window 25–55: first = floor(2.5) = 2 and last =
        // ceil(5.5) = 6, so indices 2–5 are drawn. With 100–100, first is clamped to 9 and last
        // becomes 10, giving the strongest entry.
        int first = Math.min(size - 1, (int) Math.floor(fromPercent / 100.0 * size));
        // last is at least first + 1 and at most size, so nextInt always gets a positive bound,
        // even when from > to or the list has one element.
        int last = Math.max(first + 1, Math.min(size, (int) Math.ceil(toPercent / 100.0 * size)));
        return list.get(first + random.nextInt(last - first));
    }

    /**
     * Parsed again on each call; invalid entries are skipped and the sort makes config order
     * irrelevant.
     */
    private static List<Tier> tiers() {
        List<Tier> result = new ArrayList<>();
        for (String entry : cfg().tiers.get()) {
            if (!isValidTier(entry)) continue;
            String[] p = entry.trim().split(";");
            result.add(new Tier(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]), Integer.parseInt(p[3])));
        }
        result.sort(Comparator.comparingInt(Tier::minScore));
        return result;
    }

    /** Index of the highest tier whose minScore the difficulty reached, or -1 before the first. */
    private static int tierIndex(List<Tier> tiers, float difficulty) {
        // Scans the whole list because tiers are sorted. With the default tiers, difficulty 120
        // gives index 2 and difficulty 10 gives -1.
        int index = -1;
        for (int i = 0; i < tiers.size(); i++) {
            if (difficulty >= tiers.get(i).minScore()) index = i;
        }
        return index;
    }

    /** Status text while this mob gets medieval blades, else null. */
    public static String describe(float difficulty) {
        // Uses the same gates as applyWar but skips the random rolls. Instead it reports the
        // share, for example 0.3 shows "(30% of mobs)".
        if (difficulty < 0 || !AdaptiveStyles.medieval() || !available()) return null;
        List<Tier> tiers = tiers();
        int index = tierIndex(tiers, difficulty);
        if (index < 0) return null;
        Tier tier = tiers.get(index);
        String text = "medieval " + tier.fromPercent() + "-" + tier.toPercent() + "%";
        if (tier.enchant() > 0) text += ", enchant " + tier.enchant();
        if (AdaptiveStyles.standard()) {
            text += String.format(java.util.Locale.ROOT, " (%.0f%% of mobs)",
                    cfg().shareWithStandard.get() * 100);
        }
        return text;
    }

    /** Medievalizes a mob by difficulty tier; false if nothing was equipped. */
    public static boolean applyWar(Mob mob, float difficulty, RandomSource random) {
        return applyWar(mob, difficulty, random, 0);
    }

    /** {@link #applyWar(Mob, float, RandomSource)} with the tier raised by {@code upgrade} notches. */
    public static boolean applyWar(Mob mob, float difficulty, RandomSource random, int upgrade) {
        return applyWar(mob, difficulty, random, upgrade, null);
    }

    /**
     * {@link #applyWar(Mob, float, RandomSource, int)} with an optional weapon
     * {@code allowed} filter. Armor is unaffected by the filter.
     */
    public static boolean applyWar(Mob mob, float difficulty, RandomSource random, int upgrade,
                                   java.util.function.Predicate<ItemStack> allowed) {
        if (difficulty < 0 || !AdaptiveStyles.medieval() || !available()) return false;
        // When standard styles also apply, only the shareWithStandard fraction of calls goes on.
        // With 0.4, about 60 % return false here.
        if (AdaptiveStyles.standard() && random.nextDouble() >= cfg().shareWithStandard.get()) return false;
        List<Tier> tiers = tiers();
        int index = tierIndex(tiers, difficulty);
        if (index < 0 && upgrade <= 0) return false; // below the first tier only an upgrade lifts the mob
        // Upgrades are clamped to the top tier: index 5 with upgrade 3 becomes 6 of 7. From -1,
        // upgrade 1 gives 0.
        index = Math.min(tiers.size() - 1, index + upgrade);
        // Reached with no valid tiers (min(-1, …) stays -1) or with a negative upgrade.
        if (index < 0) return false;
        // Occasionally a slightly weaker pick.
        if (index > 0 && random.nextDouble() < cfg().lowerTierChance.get()) index--;
        Tier tier = tiers.get(index);
        RegistryAccess access = mob.level().registryAccess();
        // Only blade users may have an empty main hand filled; others can only have an existing
        // sword or axe upgraded.
        boolean bladeUser = GearTiers.fightsWithBlade(mob) || mob instanceof ArmedGuard;
        boolean weapon = giveWeapon(mob, bladeUser, tier.fromPercent(), tier.toPercent(),
                tier.enchant(), 0, random, access, allowed);
        boolean gear = false;
        if (GearTiers.wearsArmor(mob)) {
            // Armor enchantment is one level below the tier's: enchant 3 gives Protection 2, and 0
            // stays 0.
            gear = giveArmor(mob, tier.fromPercent(), tier.toPercent(),
                    Math.max(0, tier.enchant() - 1), cfg().warArmorChance.get(), 0, random, access);
        }
        // giveWeapon also returns true when a stronger carried medieval weapon was kept unchanged.
        return weapon || gear;
    }

    /** Armed Mobs Warfare guards: medieval blade + armor up to the configured percentile. */
    public static boolean equipGuard(Mob guard, RandomSource random) {
        // Guards roll guardWeaponChance once, then pick from 0 % up to guardMaxPercent, without
        // enchantments and with a drop chance of 0.
        if (!Medieval.active() || random.nextDouble() >= cfg().guardWeaponChance.get()) return false;
        RegistryAccess access = guard.level().registryAccess();
        int max = cfg().guardMaxPercent.get();
        if (!giveWeapon(guard, true, 0, max, 0, 0, random, access)) return false;
        // Armor is tried only after a weapon is given, and its result does not change the return
        // value.
        giveArmor(guard, 0, max, 0, cfg().guardArmorChance.get(), 0, random, access);
        return true;
    }

    /** Chance for a configured extra entity to get medieval gear, 0 when none applies. */
    public static double extraChance(Mob mob) {
        // 0 when the entity type is not configured or no weapons were detected.
        return Config.isMedievalExtraEntity(mob.getType()) && !weapons().isEmpty()
                ? cfg().extraWeaponChance.get() : 0.0;
    }

    /** Equips a configured extra entity with a medieval weapon and, if it wears armor, armor. */
    public static boolean equipExtra(Mob mob) {
        RandomSource random = mob.getRandom();
        RegistryAccess access = mob.level().registryAccess();
        int max = cfg().extraMaxPercent.get();
        // The same drop chance applies to the weapon and to each armor piece.
        float drop = cfg().extraDropChance.get().floatValue();
        if (!giveWeapon(mob, true, 0, max, 0, drop, random, access)) return false;
        if (GearTiers.wearsArmor(mob)) {
            giveArmor(mob, 0, max, 0, cfg().extraArmorChance.get(), drop, random, access);
        }
        return true;
    }

    private static boolean canReplaceMainHand(Mob mob, boolean vanillaWeaponsAllowed) {
        ItemStack current = mob.getMainHandItem();
        // Guns, mages, bows and crossbows are never replaced.
        if (Guns.isGun(current) || IronSpells.isMage(mob) || VanillaWeapons.isRanged(current)) return false;
        // An empty hand is filled only when vanilla weapons are allowed for this mob.
        if (current.isEmpty()) return vanillaWeaponsAllowed;
        if (isMedievalWeapon(current)) return true; // keep the stronger of the two
        ResourceLocation vanillaId = BuiltInRegistries.ITEM.getKey(current.getItem());
        boolean vanilla = "minecraft".equals(vanillaId.getNamespace());
        // Otherwise only swords and axes from the "minecraft" namespace are replaceable; other
        // modded items stay.
        return vanilla && (current.getItem() instanceof SwordItem || current.getItem() instanceof AxeItem);
    }

    /**
     * Same as the filtered overload, without a weapon filter.
     */
    private static boolean giveWeapon(Mob mob, boolean vanillaWeaponsAllowed,
                                      int fromPercent, int toPercent, int sharpness, float dropChance,
                                      RandomSource random, RegistryAccess access) {
        return giveWeapon(mob, vanillaWeaponsAllowed, fromPercent, toPercent, sharpness,
                dropChance, random, access, null);
    }

    private static boolean giveWeapon(Mob mob, boolean vanillaWeaponsAllowed,
                                      int fromPercent, int toPercent, int sharpness, float dropChance,
                                      RandomSource random, RegistryAccess access,
                                      java.util.function.Predicate<ItemStack> allowed) {
        if (!canReplaceMainHand(mob, vanillaWeaponsAllowed)) return false;
        List<Entry> pool = weapons();
        if (allowed != null) {
            // The filter narrows the pool before picking, so the percent window is measured over
            // the allowed weapons only.
            pool = pool.stream().filter(e -> allowed.test(new ItemStack(e.item()))).toList();
        }
        Entry entry = pick(pool, fromPercent, toPercent, random);
        if (entry == null) return false;
        ItemStack current = mob.getMainHandItem();
        // Never downgrade: a carried medieval weapon stays when the pick is weaker.
        if (isMedievalWeapon(current) && 1.0 + Compat.mainHandAttackBonus(current) >= entry.rating()) {
            // The current stack is rated the same way as asWeapon, so the values are comparable.
            // Keeping it still counts as equipped.
            return true;
        }
        ItemStack weapon = new ItemStack(entry.item());
        // A level of 0 adds no enchantment.
        if (sharpness > 0) Compat.enchant(access, Enchantments.SHARPNESS, weapon, sharpness);
        mob.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        // The war path passes 0, so those weapons never drop.
        mob.setDropChance(EquipmentSlot.MAINHAND, dropChance);
        return true;
    }

    private static boolean giveArmor(Mob mob, int fromPercent, int toPercent, int protection,
                                     double chance, float dropChance,
                                     RandomSource random, RegistryAccess access) {
        boolean any = false;
        // Each slot rolls the chance separately: at 0.5, about half the slots are tried.
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (random.nextDouble() >= chance) continue;
            // Only empty slots or equippable pieces are replaced.
            ItemStack current = mob.getItemBySlot(slot);
            // A non-equippable item in an armor slot is left alone.
            if (!current.isEmpty() && !(current.getItem() instanceof Equipable)) continue;
            Entry entry = pick(armor(slot), fromPercent, toPercent, random);
            if (entry == null) continue;
            double currentRating = current.isEmpty() ? 0
                    : Compat.armorPoints(current, slot) + Compat.armorToughness(current, slot);
            // Replaces only when strictly stronger: a current 5.0 gives way to 8.0, but an equal
            // 8.0 stays.
            if (currentRating >= entry.rating()) continue; // never downgrade
            ItemStack piece = new ItemStack(entry.item());
            if (protection > 0) Compat.enchant(access, Enchantments.PROTECTION, piece, protection);
            mob.setItemSlot(slot, piece);
            mob.setDropChance(slot, dropChance);
            any = true;
        }
        // True if at least one slot changed.
        return any;
    }

    /** Rebuild after server start (tags and registries are bound then) + write the file. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        builtKey = null; // force the rebuild — config may have changed since
        // Rebuilding at this point sees the bound tags and registries.
        ensureBuilt();
        writeFile();
    }

    /** Datapack /reload: rebuild + regenerate the list. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means a sync to all players, as after /reload. Per-player syncs on login
        // are skipped.
        if (event.getPlayer() == null) {
            builtKey = null;
            ensureBuilt();
            writeFile();
        }
    }

    /** Writes the detected gear listing to the config folder. */
    public static void writeFile() {
        // While inactive, no file is written and an existing one is left as it is.
        if (!Medieval.active()) return;
        List<String> lines = new ArrayList<>();
        lines.add("# Armed Mobs Warfare - medieval weapons and armor, generated on server start and after /reload.");
        lines.add("#");
        lines.add("# Settings: config/lorvilor/medieval.toml ([detection] whitelist / blacklist / exclude_mods).");
        lines.add("# Lines can be copied straight into whitelist or blacklist.");
        lines.add("# rank = position in the ranking of this list, 0% = weakest, 100% = strongest.");
        lines.add("#   Tiers and max_percent in medieval.toml use these percentages.");
        lines.add("# Mods that created this file: " + String.join(", ", Medieval.installedMods()));
        lines.add("");
        List<Entry> weaponList = weapons();
        lines.add("# ===== Weapons (" + weaponList.size() + "), rating = attack damage =====");
        addEntries(lines, weaponList, true);
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            List<Entry> pieces = armor(slot);
            lines.add("# ===== Armor " + slot.getName() + " (" + pieces.size() + "), rating = armor + toughness =====");
            addEntries(lines, pieces, false);
        }
        // Resolved inside the mod's config folder; createDirectories below makes sure it exists.
        Path file = LorviLor.configFolder().resolve(FILE_NAME);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is only logged; the summary below is logged either way.
            LorviLor.LOGGER.warn("Could not write {}", file, e);
        }
        LorviLor.LOGGER.info("[Medieval] {} weapons, {} armor pieces detected (medieval.txt)",
                weaponList.size(), armorCount());
    }

    /**
     * Total across the four armor slots, each read through armor(), which may trigger the lazy
     * scan.
     */
    private static int armorCount() {
        int count = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) count += armor(slot).size();
        return count;
    }

    private static void addEntries(List<String> lines, List<Entry> entries, boolean weapon) {
        // A TreeMap keeps namespaces alphabetical, printed as "{a=3, b=1}".
        Map<String, Integer> perMod = new TreeMap<>();
        for (Entry entry : entries) perMod.merge(entry.id().getNamespace(), 1, Integer::sum);
        lines.add("# per mod: " + perMod);
        int size = entries.size();
        for (int index = 0; index < size; index++) {
            Entry entry = entries.get(index);
            // Spreads indices from 0 to 100: with 5 entries, index 2 shows 50 %, and a single
            // entry shows 100 %.
            int rank = size <= 1 ? 100 : (int) Math.round(index * 100.0 / (size - 1));
            String values = weapon
                    ? String.format(java.util.Locale.ROOT, "damage %.1f, speed %.2f", entry.rating(), entry.speed())
                    : String.format(java.util.Locale.ROOT, "armor %.1f, toughness %.1f",
                    entry.rating() - entry.toughness(), entry.toughness());
            // The quoted id and its comma are left-justified to 52 characters so the rank comments
            // line up.
            lines.add(String.format(java.util.Locale.ROOT, "%-52s # rank %3d%%, %s",
                    "\"" + entry.id() + "\",", rank, values));
        }
        lines.add("");
    }
}
