package dev.lorvilor.factions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.lorvilor.Config;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.platform.MobData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Natural factions: mobs of a faction family are spread over that family's factions.
 *
 * A mob is assigned to a faction the first time it joins the world, and the assignment is
 * saved in {@link MobData} (see {@link MobData#NATURAL_FACTION}), so the mob keeps it.
 *
 * How a faction is chosen depends on the configured {@link Grouping}:
 *   - {@link Grouping#GROUP}: settlement families follow the nearest assigned mob of the
 *     family; otherwise mobs assigned recently nearby share a faction.
 *   - {@link Grouping#TERRITORY}: one faction per region, derived from the world seed.
 *   - {@link Grouping#RANDOM}: a random fitting faction.
 *
 * Depending on the configured {@link Nameplate}, assigned mobs get a faction name tag; the
 * {@link Assigned#named()} flag remembers whether the tag was ours.
 */
public final class NaturalFactions {
    /** How long a recent assignment counts for GROUP, in ticks. */
    private static final long GROUP_TICKS = 100;
    /** Spawn history kept per dimension, for GROUP. */
    private static final int RECENT_MAX = 256;

    /**
     * How mobs get sorted into factions. Read live from the config.
     */
    public enum Grouping {
        GROUP,
        TERRITORY,
        RANDOM,
    }

    /**
     * How factions show up on the mobs themselves. Read live from the config.
     */
    public enum Nameplate {
        /** Shown while the player is looking at the mob. */
        LOOK,
        /** Always visible on the mob. */
        ALWAYS,
        /** No nameplates. */
        OFF,
    }

    /**
     * The faction label saved on a mob.
     *
     * @param faction the faction id, empty if none is assigned.
     * @param named   whether the current custom name is the name tag we set, so that it may
     *                be removed again if the nameplate mode is changed to {@link Nameplate#OFF}.
     */
    public record Assigned(String faction, boolean named) {
        /**
         * "named" is optional and defaults to false, so data saved without it is never treated as
         * our tag.
         */
        public static final Codec<Assigned> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("faction").forGetter(Assigned::faction),
            Codec.BOOL.optionalFieldOf("named", false).forGetter(Assigned::named)
        ).apply(i, Assigned::new));

        /**
         * The empty faction id means unassigned; onJoin treats a saved NONE like no data.
         */
        public static final Assigned NONE = new Assigned("", false);
    }

    /** A recently assigned mob, remembered for {@link Grouping#GROUP} (per dimension). */
    private record Recent(Vec3 pos, String family, String faction, long time) {}

    /**
     * Held in memory only, keyed by dimension; reset() empties it.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<Recent>> RECENT = new HashMap<>();

    private NaturalFactions() {}

    public static void reset() {
        RECENT.clear();
    }

    /**
     * The natural faction saved on a mob, or null if it has none.
     */
    public static Faction of(Entity entity) {
        if (entity instanceof Mob mob && MobData.has(mob, MobData.NATURAL_FACTION)) {
            String id = MobData.get(mob, MobData.NATURAL_FACTION).faction();
            return id.isEmpty() ? null : FactionRegistry.get(id);
        }
        return null;
    }

    private static boolean active() {
        return Config.SPEC.isLoaded() && Config.FW_ENABLED.get() && Config.NAT_ENABLED.get();
    }

    /**
     * Called for a mob joining the level: assigns a faction if needed and updates its nameplate.
     */
    public static void onJoin(Mob mob, ServerLevel level) {
        if (!Config.SPEC.isLoaded()) return;

        // Computed even for already-assigned mobs: when inactive the nameplate mode becomes OFF,
        // which strips tags we set earlier.
        boolean active = active();
        Assigned assigned = MobData.has(mob, MobData.NATURAL_FACTION)
            ? MobData.get(mob, MobData.NATURAL_FACTION) : Assigned.NONE;

        if (assigned.faction().isEmpty()) {
            // Only unassigned mobs stop here; assigned mobs keep their faction while the feature
            // is off.
            if (!active || !eligible(mob)) return;
            Faction faction = assign(mob, level);
            // Nothing is saved, so the mob is tried again the next time it joins.
            if (faction == null) return;
            assigned = new Assigned(faction.id(), false);
            MobData.set(mob, MobData.NATURAL_FACTION, assigned);
            // Only saved assignments enter the GROUP history.
            remember(level, mob, faction);
        }

        updateNameplate(mob, assigned, active);
    }

    /**
     * Mobs of a faction family, except player-built iron golems. Hostiles and guards always
     * qualify; other mobs only if their type is among the home faction's spawns.
     */
    private static boolean eligible(Mob mob) {
        Faction family = FactionRegistry.of(mob.getType());
        if (family == null) return false;
        if (mob instanceof IronGolem golem && golem.isPlayerCreated()) return false;
        if (mob instanceof Enemy || GuardVillagers.isGuard(mob)) return true;
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return family.spawns().stream().anyMatch(s -> s.entity().equals(type));
    }

    private static Faction assign(Mob mob, ServerLevel level) {
        Faction home = FactionRegistry.of(mob.getType());
        String family = home.family();
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());

        List<Faction> members = new ArrayList<>();
        List<Faction> all = new ArrayList<>();
        for (Faction faction : FactionRegistry.all()) {
            if (!faction.family().equals(family)) continue;
            all.add(faction);
            if (fits(faction, type)) members.add(faction);
        }
        // No faction of the family covers this type, so the grouping mode is skipped entirely.
        if (members.isEmpty()) return home; // nothing fits: keep the home faction

        Grouping grouping = Config.NAT_GROUPING.get();

        Faction pick = switch (grouping) {
            case GROUP -> group(level, mob, family);
            case TERRITORY -> territory(level, mob.position(), family, all);
            case RANDOM -> FactionPick.pick(members, mob.getRandom());
        };
        // GROUP returns null when nothing matched nearby; fall back to a random fitting faction.
        if (pick == null) pick = FactionPick.pick(members, mob.getRandom());
        // A pick from GROUP or TERRITORY may not cover this type; fall back to the faction whose
        // id is the family name, or to the home faction if there is none.
        if (!fits(pick, type)) {
            Faction main = FactionRegistry.get(family);
            pick = main != null ? main : home;
        }
        return pick;
    }

    /** Whether {@code faction}'s roster covers {@code type}. */
    private static boolean fits(Faction faction, ResourceLocation type) {
        return FactionPick.isMain(faction) || faction.entities().contains(type);
    }

    /** TERRITORY: a per-region, seed-based pick over all factions of the family. */
    private static Faction territory(ServerLevel level, Vec3 pos, String family, List<Faction> all) {
        // Territory cell size in blocks; it must be positive, as floorDiv by zero throws. floorDiv
        // keeps negative coordinates apart: with size 256, x = -1 is cell -1 and x = 255 is cell
        // 0.
        int size = Config.NAT_TERRITORY_SIZE.get();
        long cx = Math.floorDiv((long) Math.floor(pos.x), size);
        long cz = Math.floorDiv((long) Math.floor(pos.z), size);
        // Mixes seed, cell, family and dimension so the same world, cell, family and dimension
        // always give the same pick, while different families in one cell pick independently.
        long h = level.getSeed() ^ cx * 341873128712L ^ cz * 132897987541L
            ^ ((long) family.hashCode()) << 16 ^ level.dimension().location().hashCode();
        // Picks over every faction of the family, not only fitting ones; a pick that does not
        // cover the mob's type is replaced further down.
        return FactionPick.pick(all, RandomSource.create(h));
    }

    /**
     * GROUP: for settlement families, inherit from the nearest already-assigned mob of the
     * same family; otherwise reuse a faction assigned recently nearby. Returns null if
     * nothing matches.
     */
    private static Faction group(ServerLevel level, Mob mob, String family) {
        Vec3 pos = mob.position();

        if (Config.NAT_SETTLEMENT_FAMILIES.get().contains(family)) {
            double radius = Config.NAT_SETTLEMENT_RADIUS.get();
            Mob nearest = null;
            double best = Double.MAX_VALUE;
            // The search box is the radius horizontally and 16 blocks vertically; the smallest
            // squared distance wins.
            for (Mob other : level.getEntitiesOfClass(Mob.class,
                mob.getBoundingBox().inflate(radius, 16, radius),
                e -> e != mob && MobData.has(e, MobData.NATURAL_FACTION))) {
                Faction f = of(other);
                if (f == null || !f.family().equals(family)) continue;
                double d = other.distanceToSqr(mob);
                if (d < best) {
                    best = d;
                    nearest = other;
                }
            }
            if (nearest != null) return of(nearest);
        }

        ArrayDeque<Recent> recent = RECENT.get(level.dimension());
        // No assignment has been remembered in this dimension yet.
        if (recent == null) return null;

        double radius = Config.NAT_GROUP_RADIUS.get();
        long now = level.getGameTime();
        // Entries are appended in time order, so the oldest nearby assignment still in the window
        // wins. Stale entries are skipped here and only removed in remember().
        for (Recent r : recent) {
            if (now - r.time() > GROUP_TICKS) continue;
            if (!r.family().equals(family)) continue;
            if (r.pos().distanceToSqr(pos) > radius * radius) continue;
            Faction f = FactionRegistry.get(r.faction());
            if (f != null) return f;
        }
        return null;
    }

    private static void remember(ServerLevel level, Mob mob, Faction faction) {
        ArrayDeque<Recent> recent = RECENT.computeIfAbsent(level.dimension(), d -> new ArrayDeque<>());
        long now = level.getGameTime();
        Iterator<Recent> it = recent.iterator();
        while (it.hasNext()) {
            // Drop entries older than GROUP_TICKS before adding, then cap at RECENT_MAX by
            // dropping the oldest.
            if (now - it.next().time() > GROUP_TICKS) it.remove();
        }
        if (recent.size() >= RECENT_MAX) recent.pollFirst();
        recent.addLast(new Recent(mob.position(), faction.family(), faction.id(), now));
    }

    /** "Villager | Roman Republic": the mob type, a divider and the faction name. */
    public static Component nameplate(Mob mob, Faction faction) {
        return Component.translatable(mob.getType().getDescriptionId()).withStyle(ChatFormatting.WHITE)
            .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
            .append(faction.displayName());
    }

    /** Applies the nameplate mode to {@code mob}. */
    private static void updateNameplate(Mob mob, Assigned assigned, boolean active) {
        Faction faction = FactionRegistry.get(assigned.faction());
        // OFF also applies when the saved faction id is no longer registered.
        Nameplate mode = active && faction != null ? Config.NAT_NAMEPLATE.get() : Nameplate.OFF;
        Component nameplate = faction != null ? nameplate(mob, faction) : null;

        // first, catch manual renames: a player's name tag beats ours, and without this a
        // switch back to OFF would strip the player's tag as well
        boolean ours = assigned.named() && nameplate != null && mob.hasCustomName()
            && nameplate.getString().equals(mob.getCustomName().getString());
        // The name no longer matches our tag, so a player renamed the mob; clear the flag so the
        // name is kept from now on.
        if (assigned.named() && !ours) {
            MobData.set(mob, MobData.NATURAL_FACTION, new Assigned(assigned.faction(), false));
        }

        if (mode == Nameplate.OFF) {
            if (ours) {
                mob.setCustomName(null);
                mob.setCustomNameVisible(false);
                MobData.set(mob, MobData.NATURAL_FACTION, new Assigned(assigned.faction(), false));
            }
            return;
        }
        if (ours) {
            // Our tag is already in place; only its visibility follows the mode.
            mob.setCustomNameVisible(mode == Nameplate.ALWAYS);
            return;
        }
        // Any other custom name is left untouched and not marked as ours.
        if (mob.hasCustomName()) return; // player-named
        mob.setCustomName(nameplate);
        mob.setCustomNameVisible(mode == Nameplate.ALWAYS);
        MobData.set(mob, MobData.NATURAL_FACTION, new Assigned(assigned.faction(), true));
    }
}
