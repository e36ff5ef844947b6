/*
 * Lets ordinary mobs use Iron's Spells when they hold a spell container, while mobs that already
 * use Iron's own caster AI are left alone. knownSpells and collect read the held items, pass each
 * spell through allowed and tag it with a Role. The result drives the spell goal, the debug line
 * and hasSpells. Mana lives in Iron's MagicData, and a tick stamp in the mob's persistent data
 * lets every read refill it, so callers should read through mana() rather than MagicData directly.
 * equipMage builds a spawn-time mage from the registry, and the presentation helpers push cast
 * poses and particles from the server.
 */
package dev.lorvilor.compat.irons;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpellsConfig;
import dev.lorvilor.network.SpellCastPayload;
import dev.lorvilor.platform.Net;
import dev.lorvilor.weapons.Guns;

import io.redspace.ironsspellbooks.api.entity.IMagicEntity;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/**
 * All access to Iron's Spells sits in this one class: identification of casters, spell lookup from
 * held spell containers, a borrowed mana pool, spawn equipment and cast presentation.
 */
public final class IronSpellsImpl {

    public enum Role { ATTACK, SUPPORT, DEFENSE }

    /** How a support spell targets. */
    public enum SupportKind { SELF, TARGET, AREA }

    /**
     * level is already clamped by collect to between 1 and the configured maxLevel, and role comes
     * from roleOf.
     */
    public record Known(AbstractSpell spell, int level, Role role) {
        public String id() { return spell.getSpellId(); }
    }

    private IronSpellsImpl() {}

    private static IronSpellsConfig config() { return Config.IRON; }

    // ── Identification: native vs. wearing a spell container. ─────────────────────────────────

    /** Iron's IMagicEntity mobs — they use Iron's own spell AI. */
    public static boolean isNativeCaster(Entity entity) {
        return entity instanceof IMagicEntity;
    }

    /**
     * The summoner of an Iron's {@link IMagicSummon}; null for anything else, or when the
     * summoner lookup fails.
     */
    public static Entity summoner(Entity entity) {
        // Any runtime failure inside getSummoner is swallowed and treated the same as having no
        // summoner.
        if (entity instanceof IMagicSummon summon) {
            try {
                return summon.getSummoner();
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Scans the existing goals first, so repeated calls never stack a second SpellAttackGoal on
     * the same mob; native casters get none because they run Iron's own AI.
     */
    public static void addSpellGoal(PathfinderMob mob, int priority) {
        if (isNativeCaster(mob)) return;
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof SpellAttackGoal) return;
        }
        mob.goalSelector.addGoal(priority, new SpellAttackGoal(mob));
    }

    /**
     * A mob holding a gun counts as spell-less even if it also holds a spell container.
     */
    public static boolean hasSpells(Mob mob) {
        if (isNativeCaster(mob)) return false;
        if (Guns.isGun(mob.getMainHandItem())) return false;
        return !knownSpells(mob).isEmpty();
    }

    /**
     * Main hand is read before offhand, and collect keeps the first copy of a spell. With fireball
     * level 3 in the main hand and level 5 in the offhand, only level 3 is kept.
     */
    public static List<Known> knownSpells(Mob mob) {
        List<Known> result = new ArrayList<>();
        collect(mob.getMainHandItem(), result);
        collect(mob.getOffhandItem(), result);
        return result;
    }

    private static void collect(ItemStack stack, List<Known> out) {
        if (stack.isEmpty() || !ISpellContainer.isSpellContainer(stack)) return;
        ISpellContainer container = ISpellContainer.get(stack);
        if (container == null) return;
        int maxLevel = config().maxLevel.get();
        for (SpellSlot slot : container.getActiveSpells()) {
            AbstractSpell spell = slot.getSpell();
            if (!allowed(spell)) continue;
            boolean dup = false;
            // Duplicates are found by instance identity against everything collected so far,
            // including spells from the other hand.
            for (Known k : out) dup |= k.spell() == spell;
            if (dup) continue;
            // The slot level is clamped into 1..maxLevel: a slot at level 0 becomes 1, and level 8
            // with maxLevel 5 becomes 5.
            out.add(new Known(spell, Math.max(1, Math.min(slot.getLevel(), maxLevel)), roleOf(spell)));
        }
    }

    // ── Filtering and classification ───────────────────────────────────────────────────────────

    public static boolean allowed(AbstractSpell spell) {
        // Rejects null and Iron's empty "none" spell before any config is consulted.
        if (spell == null || spell == SpellRegistry.none()) return false;
        if (!spell.isEnabled()) return false;
        ResourceLocation id = spell.getSpellResource();
        IronSpellsConfig c = config();
        // An empty whitelist allows every id. The blacklist is checked afterwards, so an id on
        // both lists is rejected.
        if (!c.whitelist.get().isEmpty() && !Config.matchesAny(id, c.whitelist.get())) return false;
        if (Config.matchesAny(id, c.blacklist.get())) return false;
        List<? extends String> schools = c.schools.get();
        // The school filter compares full school id strings. An empty list allows all schools, and
        // a spell with no school yields "", which passes only if the list contains "".
        return schools.isEmpty() || schools.contains(schoolOf(spell));
    }

    public static String schoolOf(AbstractSpell spell) {
        return spell.getSchoolType() == null ? "" : spell.getSchoolType().getId().toString();
    }

    /**
     * The support list is checked first, so a spell matching both the support and defense lists is
     * SUPPORT; anything unlisted attacks.
     */
    public static Role roleOf(AbstractSpell spell) {
        ResourceLocation id = spell.getSpellResource();
        if (Config.matchesAny(id, config().supportSpells.get())) return Role.SUPPORT;
        if (Config.matchesAny(id, config().defenseSpells.get())) return Role.DEFENSE;
        return Role.ATTACK;
    }

    /** Where a support spell lands, listed explicitly by spell path; anything unlisted is an area spell. */
    public static SupportKind supportKind(AbstractSpell spell) {
        // Only the path is matched, so a spell named "heal" from any namespace is treated as a
        // self spell.
        return switch (spell.getSpellResource().getPath()) {
            case "heal", "greater_heal", "oakskin", "evasion", "abyssal_shroud", "fang_ward" ->
                    SupportKind.SELF;
            case "blessing_of_life" -> SupportKind.TARGET;
            default -> SupportKind.AREA;
        };
    }

    /**
     * Holds the last parse of the spellRanges list; ranges() replaces the whole map rather than
     * mutating it.
     */
    private static Map<String, Double> cachedRanges = Map.of();

    /**
     * The config maxRange is a ceiling that per-spell entries can only lower. With maxRange 32, an
     * entry of 20 gives 20 and an entry of 50 gives 32; spells without an entry get 32.
     */
    public static double rangeOf(AbstractSpell spell) {
        double max = config().maxRange.get();
        Double cap = ranges().get(spell.getSpellId());
        return cap == null ? max : Math.min(max, cap);
    }

    /** Support spell whose benefit lands on the caster rather than the mob it's cast at. */
    public static boolean isSelfArea(AbstractSpell spell) {
        return Config.matchesAny(spell.getSpellResource(), config().selfAreaSpells.get());
    }

    /**
     * Starts null so the first ranges() call always parses; it is compared by reference, not by
     * contents.
     */
    private static List<? extends String> cachedRangeList;

    /** Parses "spell=range" entries, re-parsing only when the config list instance changes. */
    private static Map<String, Double> ranges() {
        List<? extends String> list = config().spellRanges.get();
        if (list != cachedRangeList) {
            Map<String, Double> parsed = new HashMap<>();
            for (String entry : list) {
                // Splitting on the last '=' means "irons_spellbooks:fireball=12.5" becomes key
                // "irons_spellbooks:fireball" and value 12.5. An entry with no '=' or an empty key
                // is skipped, and a later duplicate key overwrites an earlier one.
                int eq = entry.lastIndexOf('=');
                if (eq <= 0) continue;
                try {
                    parsed.put(entry.substring(0, eq).trim(), Double.parseDouble(entry.substring(eq + 1).trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            // Entries whose number fails to parse are silently dropped, and the stored map is an
            // immutable copy.
            cachedRanges = Map.copyOf(parsed);
            cachedRangeList = list;
        }
        return cachedRanges;
    }

    // ── Mana ───────────────────────────────────────────────────────────────────────────────────
    //
    // Regeneration is time-based: the last update tick is stored in the mob's persistent data and
    // mana is refilled for the elapsed game ticks on each read.

    private static final String MANA_TICK = "lorvilor:mana_tick";
    /**
     * Used by maxMana and refillMana when the entity has no max-mana attribute.
     */
    private static final double DEFAULT_MAX_MANA = 100.0;

    public static float mana(Mob mob) {
        // Regen must be applied before reading, or the value would lag behind the elapsed game
        // time.
        MagicData data = MagicData.getPlayerMagicData(mob);
        updateMana(mob, data);
        return data.getMana();
    }

    /** The mana cap, always read from the mob's max-mana attribute. */
    public static float maxMana(Mob mob) {
        AttributeInstance attribute = mob.getAttribute(AttributeRegistry.MAX_MANA);
        // The cap is held at 1 or more, so manaPercent never divides by zero.
        return (float) (attribute == null ? DEFAULT_MAX_MANA : Math.max(1, attribute.getValue()));
    }

    /** The mob's mana-regen attribute, 1 when the mob has none. */
    private static double regenAttribute(Mob mob) {
        AttributeInstance attribute = mob.getAttribute(AttributeRegistry.MANA_REGEN);
        // Negative regen is clamped to 0, so regeneration can stall but never drains mana.
        return attribute == null ? 1.0 : Math.max(0, attribute.getValue());
    }

    /** Regenerate from elapsed game time. Idempotent within a tick — spells and reads can share it. */
    static void updateMana(Mob mob, MagicData data) {
        CompoundTag persistent = mob.getPersistentData();
        long now = mob.level().getGameTime();
        float max = maxMana(mob);
        // The first read for a mob fills it to the cap and stamps the clock, so no regen accrues
        // for time before it was first seen.
        if (!persistent.contains(MANA_TICK)) {
            // A freshly equipped caster starts full; the regen clock starts with it.
            data.setMana(max);
            persistent.putLong(MANA_TICK, now);
            return;
        }
        long elapsed = now - persistent.getLong(MANA_TICK);
        // A stamp at or ahead of the current game time only re-clamps and leaves the stamp
        // untouched, so no negative regen is applied.
        if (elapsed <= 0) {
            // Same tick: only re-clamp to the current ceiling.
            if (data.getMana() > max) data.setMana(max);
            return;
        }
        // manaRegen is a percent of the cap per second at 20 ticks per second. With cap 100,
        // manaRegen 5 and attribute 1, regen is 0.25 per tick, so 40 elapsed ticks add 10 mana,
        // capped at 100.
        double perTick = max * config().manaRegen.get() / 100.0 * regenAttribute(mob) / 20.0;
        data.setMana((float) Math.min(max, data.getMana() + perTick * elapsed));
        persistent.putLong(MANA_TICK, now);
    }

    /** Bring a player to just under full mana. */
    public static void refillMana(ServerPlayer player) {
        // The cap is worked out the same way as maxMana, but from the player's attribute. Because
        // the cap is at least 1, the result is never below 0.99.
        AttributeInstance max = player.getAttribute(AttributeRegistry.MAX_MANA);
        float cap = (float) (max == null ? DEFAULT_MAX_MANA : Math.max(1, max.getValue()));
        MagicData data = MagicData.getPlayerMagicData(player);
        data.setMana(Math.max(0, cap - 0.01f));
    }

    public static int manaPercent(Mob mob) {
        // With mana disabled, mobs always report full. Otherwise, 37.4 of 50 gives round(74.8) =
        // 75.
        if (!config().useMana.get()) return 100;
        return Math.round(100f * mana(mob) / maxMana(mob));
    }

    /**
     * One debug label: what the mob knows, and how full its mana is. Null when there is nothing
     * to show.
     */
    public static String debugLine(Mob mob) {
        if (isNativeCaster(mob)) return "Iron's caster: uses Iron's own spell AI";
        // hasSpells excludes gun holders, so they get null here even if they carry a spell
        // container.
        List<Known> known = hasSpells(mob) ? knownSpells(mob) : List.of();
        if (known.isEmpty()) return null;
        StringBuilder line = new StringBuilder("spell profile: ");
        for (int i = 0; i < known.size(); i++) {
            Known k = known.get(i);
            // This yields something like "spell profile: fireball 3 (attack), heal 1 (support) |
            // mana 80 / 100".
            line.append(i == 0 ? "" : ", ")
                    .append(k.spell().getSpellResource().getPath())
                    .append(' ').append(k.level())
                    .append(" (").append(k.role().name().toLowerCase(java.util.Locale.ROOT)).append(')');
        }
        line.append(String.format(java.util.Locale.ROOT, " | mana %.0f / %.0f", mana(mob), maxMana(mob)));
        return line.toString();
    }

    // ── Spawn: equip a mage from Iron's own registries ─────────────────────────────────────────

    public static boolean equipMage(Mob mob, List<? extends String> weightedSchools) {
        RandomSource random = mob.getRandom();
        List<AbstractSpell> attacks = new ArrayList<>();
        List<AbstractSpell> supports = new ArrayList<>();
        List<AbstractSpell> defense = new ArrayList<>();
        // Registry spells pass the same allowed filter as held spells and are bucketed by roleOf.
        for (AbstractSpell spell : SpellRegistry.getEnabledSpells()) {
            if (!allowed(spell)) continue;
            // A non-empty weightedSchools list narrows the pool further, after the config school
            // filter has already applied.
            if (!weightedSchools.isEmpty() && !weightedSchools.contains(schoolOf(spell))) continue;
            switch (roleOf(spell)) {
                case SUPPORT -> supports.add(spell);
                case DEFENSE -> defense.add(spell);
                default -> attacks.add(spell);
            }
        }
        // At least one attack spell is required, otherwise the mob is left unequipped.
        if (attacks.isEmpty()) return false;

        IronSpellsConfig c = config();
        // With min 2 and max 4, count is 2 plus nextInt(3), so 2..4. If max is below min, the
        // bound becomes 1 and count equals min.
        int count = c.minSpells.get()
                + random.nextInt(Math.max(1, c.maxSpells.get() - c.minSpells.get() + 1));

        // Support and defense come first, then fill with attacks.
        List<AbstractSpell> chosen = new ArrayList<>();
        // A support spell is guaranteed when count is 3 or more, otherwise it has a 50% chance.
        if (!supports.isEmpty() && (count >= 3 || random.nextBoolean())) {
            chosen.add(supports.get(random.nextInt(supports.size())));
        }
        // Defense is added only if at least one slot would remain after it. With count 2 and a
        // support already chosen, 1+1 < 2 fails, so no defense spell is added.
        if (!defense.isEmpty() && chosen.size() + 1 < count && (count >= 4 || random.nextInt(3) == 0)) {
            chosen.add(defense.get(random.nextInt(defense.size())));
        }
        // Seeding java.util.Random from the mob's RandomSource keeps the attack order tied to the
        // mob's own random stream.
        Collections.shuffle(attacks, new java.util.Random(random.nextLong()));
        // When there are fewer attacks than open slots, the mage ends up with fewer than count
        // spells.
        for (int i = 0; i < attacks.size() && chosen.size() < count; i++) chosen.add(attacks.get(i));

        // With no weighted list, the theme follows the last chosen spell, which is an attack
        // whenever any attack was added.
        String school = weightedSchools.isEmpty()
                ? schoolOf(chosen.get(chosen.size() - 1))
                : weightedSchools.get(random.nextInt(weightedSchools.size()));

        ItemStack book = new ItemStack(item(bookFor(school), "iron_spell_book"));
        ItemStack staff = new ItemStack(item(staffFor(school), "graybeard_staff"));
        // If neither the themed book nor the fallback resolves, the item is air. The method
        // returns before touching equipment, so the mob is left unchanged.
        if (book.isEmpty() || !ISpellContainer.isSpellContainer(book)) return false;

        // Grow the container so every chosen spell fits.
        ISpellContainerMutable spells = ISpellContainer.getOrCreate(book).mutableCopy();
        // The container only grows here, never shrinks, so every chosen spell has a slot.
        if (spells.getMaxSpellCount() < chosen.size()) spells.setMaxSpellCount(chosen.size());
        int maxLevel = c.maxSpawnLevel.get();
        for (AbstractSpell spell : chosen) {
            // With spell levels 1..10 and maxSpawnLevel 5, the rolled level is 1..5. If
            // maxSpawnLevel is below the spell's minimum, high equals low and the minimum is used.
            int low = Math.max(1, spell.getMinLevel());
            int high = Math.max(low, Math.min(maxLevel, spell.getMaxLevel()));
            spells.addSpell(spell, low + random.nextInt(high - low + 1), false);
        }
        // The edited copy must be written back, because mutableCopy does not change the stack.
        ISpellContainer.set(book, spells.toImmutable());

        mob.setItemSlot(EquipmentSlot.MAINHAND, staff);
        mob.setItemSlot(EquipmentSlot.OFFHAND, book);
        mob.setLeftHanded(false);
        mob.setDropChance(EquipmentSlot.MAINHAND, c.dropChance.get().floatValue());
        mob.setDropChance(EquipmentSlot.OFFHAND, c.dropChance.get().floatValue());
        // This marks the mob as a spawned mage in its persistent data.
        mob.getPersistentData().putBoolean("lorvilor:mage", true);
        return true;
    }

    private static String bookFor(String school) {
        // The namespace is stripped when present. Without a ':', indexOf gives -1 and the whole
        // string is used.
        String path = school.substring(school.indexOf(':') + 1);
        return switch (path) {
            case "fire" -> "blaze_spell_book";
            case "ice" -> "ice_spell_book";
            case "evocation" -> "evoker_spell_book";
            case "nature" -> "druidic_spell_book";
            case "ender" -> "dragonskin_spell_book";
            case "blood", "eldritch" -> "necronomicon_spell_book";
            case "holy" -> "villager_spell_book";
            default -> "gold_spell_book";
        };
    }

    /** Held item matching the spellbook's school theme. */
    private static String staffFor(String school) {
        String path = school.substring(school.indexOf(':') + 1);
        return switch (path) {
            case "fire" -> "pyrium_staff";
            case "ice" -> "ice_staff";
            case "lightning" -> "lightning_rod";
            case "blood" -> "blood_staff";
            case "nature" -> "artificer_cane";
            default -> "graybeard_staff";
        };
    }

    private static Item item(String path, String fallback) {
        // tryParse gives null for an invalid path and getOptional gives empty for an unregistered
        // id. Either way the fallback is tried, then air.
        ResourceLocation id = ResourceLocation.tryParse("irons_spellbooks:" + path);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item != null) return item;
        ResourceLocation fb = ResourceLocation.tryParse("irons_spellbooks:" + fallback);
        return fb == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(fb).orElse(Items.AIR);
    }

    // ── Presentation ───────────────────────────────────────────────────────────────────────────

    /** Tells nearby clients that can receive it to show the cast pose for the cast's duration. */
    static void announceCast(Mob mob, int castTicks) {
        if (!config().castPose.get() || !(mob.level() instanceof ServerLevel level)) return;
        // The pose lasts the cast plus 4 ticks, but never under 10. A 20-tick cast gives 24, and
        // an instant cast gives 10.
        SpellCastPayload packet = new SpellCastPayload(mob.getId(), Math.max(10, castTicks + 4));
        for (ServerPlayer player : level.players()) {
            // Only players within 64 blocks who can receive the payload are sent the packet.
            if (player.distanceToSqr(mob) < 64 * 64 && Net.canSend(player, SpellCastPayload.class)) {
                Net.sendToPlayer(player, packet);
            }
        }
    }

    /** Server-sent cast burst in the spell's school color. */
    static void castParticles(Mob mob, AbstractSpell spell) {
        if (!config().particles.get() || !(mob.level() instanceof ServerLevel level)) return;
        // Spells without a school use a fixed fallback color.
        var targeting = spell.getSchoolType() == null
                ? new org.joml.Vector3f(0.6f, 0.4f, 1.0f)
                : spell.getSchoolType().getTargetingColor();
        // Copying the vector keeps the school's stored color out of the particle options.
        DustParticleOptions dust = new DustParticleOptions(new org.joml.Vector3f(targeting), 1.0f);
        // Four dust particles at 65% of body height, spread by 0.6 of the width horizontally and
        // 0.25 vertically, with zero speed.
        level.sendParticles(dust,
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.65, mob.getZ(),
                4, mob.getBbWidth() * 0.6, 0.25, mob.getBbWidth() * 0.6, 0.0);
    }

}
