package dev.lorvilor.diplomacy;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.platform.ItemData;
import dev.lorvilor.weapons.Guns;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;

/** Shared rules for not being attacked: truce flags, standing down and disguises. */
public final class Diplomacy {

    private Diplomacy() {
    }

    /**
     * Game time in ticks until which the player is refused a truce. Expired entries stay until
     * isActive next reads them and removes them.
     */
    private static final Map<UUID, Long> TRUCE_BROKEN_UNTIL = new ConcurrentHashMap<>();

    /**
     * Shared by the Ominous Banner disguise (isDisguised) and the faction banner disguise
     * (bannerDisguise), so one break blocks both.
     */
    private static final Map<UUID, Long> DISGUISE_BROKEN_UNTIL = new ConcurrentHashMap<>();

    /** Players currently lowering their weapon, mapped to when that wears off. */
    private static final Map<UUID, Long> STOOD_DOWN_UNTIL = new ConcurrentHashMap<>();

    /** Players in open defiance, mapped to when they stop being one. */
    private static final Map<UUID, Long> AGGRESSOR_UNTIL = new ConcurrentHashMap<>();

    /** Strikes logged against each player, as {count, expiresAtGameTime}. */
    private static final Map<UUID, long[]> STRIKES = new ConcurrentHashMap<>();

    /** The player each guard has marked as a disguise target, keyed by guard; one player per guard. */
    private static final Map<UUID, UUID> DISGUISE_TARGETS = new ConcurrentHashMap<>();

    /** Does this player hold one of the configured truce items in either hand? */
    public static boolean holdsTruceFlag(Player player) {
        return isTruceItem(player.getMainHandItem()) || isTruceItem(player.getOffhandItem());
    }

    /**
     * Does this player currently hold a truce with the armed villages?
     *
     * <p>Requires truces to be enabled, the truce not to be broken, no active
     * disguise and a truce flag in hand.
     */
    public static boolean hasTruce(Player player) {
        // Config is tested first. isActive can remove an expired entry as a side effect.
        return Config.TRUCE_ENABLED.get()
                && !isActive(TRUCE_BROKEN_UNTIL, player)
                && !isDisguised(player)
                && holdsTruceFlag(player);
    }

    /** Denies the player a truce for the configured number of seconds. */
    public static void breakTruce(Player player) {
        markUntil(TRUCE_BROKEN_UNTIL, player, Config.TRUCE_BREAK_SECONDS.get());
    }

    /** True while the armed villages remember the player's last betrayal. */
    public static boolean isTruceBroken(Player player) {
        return isActive(TRUCE_BROKEN_UNTIL, player);
    }

    private static boolean isTruceItem(net.minecraft.world.item.ItemStack stack) {
        // An Ominous Banner never counts as a truce flag, even when white banners are listed as
        // truce items.
        if (stack.isEmpty() || isOminousBanner(stack)) {
            return false;
        }
        // The registry key in "namespace:path" form must match a configured entry exactly.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return Config.TRUCE_ITEMS.get().contains(id);
    }

    /** Is the player holding a weapon in either hand? */
    public static boolean isHoldingWeapon(Player player) {
        return isWeapon(player.getMainHandItem()) || isWeapon(player.getOffhandItem());
    }

    private static boolean isWeapon(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Guns, swords, axes, bows and crossbows, tridents and maces.
        return Guns.isGun(stack)
                || stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES)
                || stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof MaceItem;
    }

    /** Marks the player as standing down for the configured number of seconds. */
    public static void standDown(Player player) {
        markUntil(STOOD_DOWN_UNTIL, player, Config.STAND_DOWN_SECONDS.get());
    }

    /** Is the player currently lowering their weapon? */
    public static boolean isStoodDown(Player player) {
        return Config.LOWER_WEAPON_STANDS_DOWN.get()
                && isActive(STOOD_DOWN_UNTIL, player)
                && !isHoldingWeapon(player)
                // A declared aggressor cannot stand down.
                && !isAggressor(player);
    }

    /**
     * Logs a strike against a player who has just harmed the village side.
     *
     * @return how many strikes they now carry
     */
    public static int registerStrike(Player player) {
        int memory = Config.AGGRESSION_MEMORY_SECONDS.get();
        // Zero or negative memory turns strikes off completely. Nothing is recorded and nobody
        // becomes an aggressor.
        if (memory <= 0) {
            return 0;
        }
        long now = player.level().getGameTime();
        long[] record = STRIKES.get(player.getUUID());
        // No record, or an expired one, starts a fresh count.
        int strikes = record == null || now >= record[1] ? 1 : (int) record[0] + 1;
        // Every strike moves expiry to now plus memory. With 30 seconds at game time 1000, that is
        // 1000 + 600 = 1600. The long multiply keeps large configs from overflowing int.
        STRIKES.put(player.getUUID(), new long[]{strikes, now + memory * 20L});

        // At or past the threshold, each further strike pushes the aggressor window out again by
        // the full memory.
        if (strikes >= Config.STRIKES_BEFORE_AGGRESSION.get()) {
            markUntil(AGGRESSOR_UNTIL, player, memory);
        }
        return strikes;
    }

    /** How many strikes the player carries right now. */
    public static int getStrikes(Player player) {
        long[] record = STRIKES.get(player.getUUID());
        if (record == null) {
            return 0;
        }
        // Expired records are removed only here. registerStrike just overwrites them.
        if (player.level().getGameTime() >= record[1]) {
            STRIKES.remove(player.getUUID());
            return 0;
        }
        return (int) record[0];
    }

    /** Has the village declared this player an aggressor? */
    public static boolean isAggressor(Player player) {
        return isActive(AGGRESSOR_UNTIL, player);
    }

    /** Seconds until the village stops treating them as an aggressor. */
    public static int aggressorSeconds(Player player) {
        Long until = AGGRESSOR_UNTIL.get(player.getUUID());
        long left = until == null ? 0 : until - player.level().getGameTime();
        // Rounds up, so 21 ticks left reads as (21 + 19) / 20 = 2 seconds. A missing or past entry
        // gives 0, and the entry is left in place.
        return (int) Math.max(0, (left + 19) / 20);
    }

    /** Ends the stand-down at once rather than when it expires. */
    public static void cancelStandDown(Player player) {
        STOOD_DOWN_UNTIL.remove(player.getUUID());
    }

    /** Is the player carrying an Ominous Banner in either hand or on the head? */
    public static boolean carriesOminousBanner(Player player) {
        return isOminousBanner(player.getMainHandItem())
                || isOminousBanner(player.getOffhandItem())
                || isOminousBanner(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    /** Per-player result of {@link #bannerDisguise}, as {gameTime, faction}, reused within the same tick. */
    private static final Map<UUID, Object[]> BANNER_CACHE = new ConcurrentHashMap<>();

    /**
     * The faction whose banner the player is disguised under, or null.
     *
     * <p>Server side only, and only while faction banner disguises are enabled,
     * the disguise is not broken and the player is not a spectator.
     */
    public static Faction bannerDisguise(Player player) {
        // The client side, or an unloaded config, always gets null and nothing is cached. The
        // loaded check must come before any config value is read.
        if (player == null || player.level().isClientSide()
                || !Config.SPEC.isLoaded()
                || !Config.DISGUISE_FACTION_BANNERS.get()
                || player.isSpectator()) {
            return null;
        }
        long now = player.level().getGameTime();
        Object[] cached = BANNER_CACHE.get(player.getUUID());
        // Many mobs can ask in the same tick, so the banner lookup runs once per player per tick.
        // A stack change later in the same tick is not seen until the next tick.
        if (cached != null && (long) cached[0] == now) {
            return (Faction) cached[1];
        }

        Faction faction = null;
        if (!isActive(DISGUISE_BROKEN_UNTIL, player)) {
            // Head first, then main hand, then off hand.
            faction = FactionBanners.factionOf(
                    player.getItemBySlot(EquipmentSlot.HEAD));
            if (faction == null) {
                faction = FactionBanners.factionOf(player.getMainHandItem());
            }
            if (faction == null) {
                faction = FactionBanners.factionOf(player.getOffhandItem());
            }
        }
        // A null result is cached as well.
        BANNER_CACHE.put(player.getUUID(), new Object[] {now, faction});
        return faction;
    }

    /**
     * The faction of a banner the player carries on the head or in either hand,
     * regardless of whether the disguise is broken.
     */
    public static Faction carriedFactionBanner(Player player) {
        // Ignores the config and DISGUISE_BROKEN_UNTIL, unlike bannerDisguise.
        Faction faction = FactionBanners.factionOf(player.getItemBySlot(EquipmentSlot.HEAD));
        if (faction == null) {
            faction = FactionBanners.factionOf(player.getMainHandItem());
        }
        return faction != null ? faction : FactionBanners.factionOf(player.getOffhandItem());
    }

    /** Is the disguise currently up and deceiving the illagers? */
    public static boolean isDisguised(Player player) {
        return Config.DISGUISE_ENABLED.get()
                && !isActive(DISGUISE_BROKEN_UNTIL, player)
                && carriesOminousBanner(player);
    }

    /** Breaks the player's disguise for the configured number of seconds. */
    public static void breakDisguise(Player player) {
        markUntil(DISGUISE_BROKEN_UNTIL, player, Config.DISGUISE_BREAK_SECONDS.get());
        // Dropping the cached entry lets a bannerDisguise call later in the same tick see the
        // break.
        BANNER_CACHE.remove(player.getUUID());
    }

    /** True while the illagers know who they are dealing with. */
    public static boolean isDisguiseBroken(Player player) {
        return isActive(DISGUISE_BROKEN_UNTIL, player);
    }

    /** Records this player as the guard's disguise target, replacing any earlier one. */
    public static void markDisguiseTarget(net.minecraft.world.entity.Mob guard, Player player) {
        // One target per guard, but one player can be the target of many guards.
        DISGUISE_TARGETS.put(guard.getUUID(), player.getUUID());
    }

    /** Is this player the guard's recorded disguise target? */
    public static boolean isDisguiseTarget(net.minecraft.world.entity.Mob guard, Player player) {
        // A guard with no entry gives null, which equals no UUID, so this is false.
        return player.getUUID().equals(DISGUISE_TARGETS.get(guard.getUUID()));
    }

    public static void clearDisguiseTarget(net.minecraft.world.entity.Mob guard) {
        DISGUISE_TARGETS.remove(guard.getUUID());
    }

    /** Removes this player as disguise target from every guard. */
    public static void clearDisguiseTargetsOf(Player player) {
        // Walks every guard's entry, so the cost grows with the number of marked guards.
        DISGUISE_TARGETS.values().removeIf(uuid -> uuid.equals(player.getUUID()));
    }

    /** Is this a white banner carrying the Ominous Banner data? */
    public static boolean isOminousBanner(net.minecraft.world.item.ItemStack stack) {
        if (!stack.is(Items.WHITE_BANNER)) {
            return false;
        }
        return ItemData.hasOminousBannerData(stack);
    }

    /**
     * Expiry is lazy: the first read at or after the stored time removes the entry.
     */
    private static boolean isActive(Map<UUID, Long> map, Player player) {
        Long until = map.get(player.getUUID());
        if (until == null) {
            return false;
        }
        if (player.level().getGameTime() >= until) {
            map.remove(player.getUUID());
            return false;
        }
        return true;
    }

    private static void markUntil(Map<UUID, Long> map, Player player, int seconds) {
        // Zero or negative seconds leave any existing entry untouched. They neither clear nor
        // shorten it.
        if (seconds > 0) {
            map.put(player.getUUID(), player.level().getGameTime() + seconds * 20L);
        }
    }
}
