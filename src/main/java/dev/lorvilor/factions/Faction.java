package dev.lorvilor.factions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;

public record Faction(String id, String name, TextColor color, Set<ResourceLocation> entities,
                      List<TagKey<EntityType<?>>> tags, Set<ResourceLocation> excluded,
                      Set<String> hostileTo, List<SpawnEntry> spawns,
                      Map<ResourceLocation, String> roles,
                      Map<ResourceLocation, Boolean> guns, ResourceLocation buildBlock,
                      /** The family this faction belongs to; same family means allies by default. */
                      String family,
                      /** Declared ally faction ids. */
                      Set<String> alliedWith,
                      /** Declared non-aggression faction ids. */
                      Set<String> neutralTo,
                      /** Old feuds: always enemies. */
                      Set<String> archEnemies,
                      /** Spell schools this faction's casters prefer. */
                      List<String> schools,
                      /** The faction's usual gear. */
                      Gear gear,
                      /** Gear for leaders only; empty falls back to {@link #gear}. */
                      Gear leaderGear,
                      /** Events this faction takes part in; null = every event. */
                      Set<String> events,
                      /** Leader spawn entries. */
                      List<SpawnEntry> leaders,
                      /** The faction's banner design. */
                      Banner banner,
                      /** The faction's caravan. */
                      Caravan caravan) {

    /** A faction caravan: trader, guard and pack animal, and whether it travels by night. */
    public record Caravan(
            ResourceLocation trader, ResourceLocation guard,
            ResourceLocation pack, boolean night) {}

    /** One stripe of a banner design. */
    public record BannerLayer(ResourceLocation pattern, DyeColor color) {}

    /** A banner design: base colour, pattern layers and painting. */
    public record Banner(DyeColor base, List<BannerLayer> layers, byte[] painting) {}

    public record SpawnEntry(ResourceLocation entity, int weight, Set<String> events) {
        public SpawnEntry(ResourceLocation entity, int weight) {
            this(entity, weight, Set.of());
        }

        /** Whether this entry may spawn during {@code event} (null = normal times). */
        public boolean in(String event) {
            // An empty event set matches every event. A null event (normal times) always matches.
            return event == null || events.isEmpty() || events.contains(event);
        }
    }

    /** A faction's gear lists: weapon whitelist, weapon blacklist and armor. */
    public record Gear(List<String> weaponWhitelist, List<String> weaponBlacklist,
                       List<String> armor) {
        /**
         * Shared empty gear. It neither restricts weapons nor names armor.
         */
        public static final Gear NONE = new Gear(List.of(), List.of(), List.of());

        public boolean restrictsWeapons() {
            return !weaponWhitelist.isEmpty() || !weaponBlacklist.isEmpty();
        }

        public boolean isEmpty() {
            return !restrictsWeapons() && armor.isEmpty();
        }
    }

    public MutableComponent displayName() {
        return Component.literal(name).withStyle(s -> s.withColor(color));
    }

    public Relation relationTo(Faction other) {
        if (other == null) return Relation.NEUTRAL;
        // The same id counts as the same faction even for different instances.
        if (other == this || other.id.equals(id)) return Relation.ALLY;
        // An explicit declaration between the two wins.
        Relation direct = explicit(this, other);
        if (direct == null) direct = explicit(other, this);
        if (direct != null) return direct;
        // Factions of one family are allies.
        if (family.equals(other.family)) return Relation.ALLY;
        // Otherwise the declarations between the families' main factions decide.
        Faction left = FactionRegistry.get(family);
        Faction right = FactionRegistry.get(other.family);
        // Skipped when both factions already are their families' main factions, since their
        // declarations were checked above.
        if (left != null && right != null && (left != this || right != other)) {
            Relation top = explicit(left, right);
            if (top == null) top = explicit(right, left);
            if (top != null) return top;
        }
        // With no declaration and no shared family, the relation is neutral.
        return Relation.NEUTRAL;
    }

    private static Relation explicit(Faction from, Faction to) {
        if (from.alliedWith.contains(to.id)) return Relation.ALLY;
        if (from.hostileTo.contains(to.id) || from.archEnemies.contains(to.id)) return Relation.ENEMY;
        if (from.neutralTo.contains(to.id)) return Relation.NEUTRAL;
        return null;
    }

    public boolean isHostileTo(Faction other) {
        return relationTo(other) == Relation.ENEMY;
    }

    public boolean isAlliedWith(Faction other) {
        // A faction is never its own ally here, although relationTo reports ALLY for itself.
        return other != this && relationTo(other) == Relation.ALLY;
    }

    /** A feud declared by either side. */
    public boolean isArchEnemyOf(Faction other) {
        // This reads the feud lists directly, so it does not depend on what relationTo decides.
        return archEnemies.contains(other.id) || other.archEnemies.contains(id);
    }

    /** Total draw weight of the faction's hand-listed spawns. */
    public int totalSpawnWeight() {
        int total = 0;
        for (SpawnEntry entry : spawns) total += entry.weight();
        return total;
    }

    /** Draw weight of the hand-listed spawns open during {@code event}. */
    public int totalSpawnWeight(String event) {
        int total = 0;
        for (SpawnEntry entry : spawns) if (entry.in(event)) total += entry.weight();
        return total;
    }

    /** Whether the faction joins this event — no list means always. */
    public boolean takesPart(String event) {
        // A null list means every event. An empty set means none.
        return events == null || events.contains(event);
    }

    /** Leader gear merged over {@link #gear}: the weapon lists come from
     *  {@code leaderGear} when it restricts weapons, the armor when it lists any;
     *  everything else falls back to {@link #gear}. */
    public Gear gearFor(boolean leader) {
        if (!leader || leaderGear.isEmpty()) return gear;
        boolean lists = leaderGear.restrictsWeapons();
        // The whitelist and blacklist are taken together from one source, never mixed.
        return new Gear(lists ? leaderGear.weaponWhitelist() : gear.weaponWhitelist(),
                lists ? leaderGear.weaponBlacklist() : gear.weaponBlacklist(),
                leaderGear.armor().isEmpty() ? gear.armor() : leaderGear.armor());
    }
}
