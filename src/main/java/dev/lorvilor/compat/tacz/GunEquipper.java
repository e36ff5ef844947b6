package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.guard.ArmedGuardConfig;
import dev.lorvilor.pouch.GuardPouch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Picks a gun for a mob out of the live TaCZ index and builds it. */
public final class GunEquipper {
    /**
     * Static helpers only; never instantiated.
     */
    private GunEquipper() {}

    /** Equip {@code mob} with a random eligible gun and its ammo. */
    public static boolean equip(Mob mob, HolderLookup.Provider registries, RandomSource random) {
        return equip(mob, registries, random, null);
    }

    /**
     * Equip {@code mob} with a random eligible gun and a stack of its ammo.
     * {@code factionAllows} receives the gun's id and returns whether it may
     * be picked; null accepts every eligible gun. Returns false if no gun
     * could be picked or built.
     */
    public static boolean equip(Mob mob, HolderLookup.Provider registries, RandomSource random,
                                Predicate<ResourceLocation> factionAllows) {
        List<Map.Entry<ResourceLocation, CommonGunIndex>> candidates = collectCandidates();
        if (factionAllows != null) {
            // collectCandidates returns a fresh list on each call, so removing from it leaves the
            // TaCZ index untouched.
            candidates.removeIf(e -> !factionAllows.test(e.getKey()));
        }
        if (candidates.isEmpty()) return false;

        // Safe because of the empty check above: nextInt needs a bound of at least 1.
        Map.Entry<ResourceLocation, CommonGunIndex> chosen = candidates.get(random.nextInt(candidates.size()));
        ResourceLocation gunId = chosen.getKey();
        GunData data = chosen.getValue().getGunData();

        ItemStack gun;
        try {
            gun = GunItemBuilder.create()
                    .setId(gunId)
                    .setFireMode(pickFireMode(data))
                    .setAmmoCount(Math.max(0, data.getAmmoAmount()))
                    .setAmmoInBarrel(data.getBolt() != Bolt.OPEN_BOLT)
                    .build(registries);
        } catch (RuntimeException e) {
            LorviLor.LOGGER.warn("Could not build TaCZ gun {} for {}", gunId, mob, e);
            return false;
        }
        // An empty stack from the builder means nothing is equipped and the call reports failure.
        if (gun.isEmpty()) return false;

        int min = Config.MIN_MAGAZINES.get();
        // If the configured max is below min, max is raised to min and every mob gets exactly min
        // magazines.
        int max = Math.max(min, Config.MAX_MAGAZINES.get());
        // The bound is max - min + 1, so both ends are included. For example, min 2 and max 4
        // gives nextInt(3), which yields 2 to 4 magazines.
        int magazines = min + random.nextInt(max - min + 1);

        // The gun goes in the main hand and its ammo in the offhand.
        mob.setItemSlot(EquipmentSlot.MAINHAND, gun);
        mob.setItemSlot(EquipmentSlot.OFFHAND, createAmmo(data, magazines));
        // Forcing right-handed keeps the main hand as the right hand.
        mob.setLeftHanded(false);
        mob.getPersistentData().putBoolean("lorvilor:equipped", true);

        // Armed Guards also start with spare ammo and food in their pouch.
        if (mob instanceof ArmedGuard guard) {
            ArmedGuardConfig config = Config.ARMED_GUARD;
            fillPouch(guard.pouch(), data,
                    config.startMagazines.get(),
                    config.foodItem.get(), config.foodCount.get());
        }
        return true;
    }

    /** Load an Armed Guard's pouch with ammo for the gun and the configured food. */
    private static void fillPouch(GuardPouch pouch, GunData data,
                                   int magazines, String foodItem, int foodCount) {
        ResourceLocation ammoId = data.getAmmoId();
        // For example, 30 rounds times 3 magazines gives 90. Unlike createAmmo, this is not capped
        // at one stack, because AmmoUtil may split the rounds over several stacks.
        int rounds = ammoPerMagazine(data) * magazines;
        if (ammoId != null && rounds > 0) {
            for (ItemStack stack : AmmoUtil.createAmmoStacks(ammoId, rounds)) {
                pouch.insert(stack);
            }
        }
        if (!foodItem.isEmpty() && foodCount > 0) {
            // An unparseable id or an unknown item both end as AIR, and then no food is added.
            ResourceLocation id = ResourceLocation.tryParse(foodItem);
            Item food = id == null ? Items.AIR
                    : BuiltInRegistries.ITEM.get(id);
            if (food != Items.AIR) {
                pouch.insert(new ItemStack(food, foodCount));
            }
        }
    }

    /** Build the ammo stack for {@code magazines} worth of {@code data}. */
    public static ItemStack createAmmo(GunData data, int magazines) {
        ResourceLocation ammoId = data.getAmmoId();
        if (ammoId == null || magazines <= 0) return ItemStack.EMPTY;
        // Capped at what fits in a single stack of the ammo item.
        int count = Math.min(ammoPerMagazine(data) * magazines, maxAmmoStack(ammoId));
        if (count <= 0) return ItemStack.EMPTY;
        return TaczGuns.buildAmmo(ammoId, count);
    }

    /** What one "magazine" is in ammo terms for {@code data}. */
    public static int ammoPerMagazine(GunData data) {
        // For fuel-fed guns, one magazine is a single unit of the ammo item.
        if (TaczGuns.isFuelFedData(data)) return 1;
        // This is at least 1, so a gun reporting 0 or fewer rounds still gets ammo.
        return Math.max(1, data.getAmmoAmount());
    }

    /** The stack size of the ammo item, clamped to 1..99, or 0 if the ammo is unknown. */
    public static int maxAmmoStack(ResourceLocation ammoId) {
        Optional<CommonAmmoIndex> index =
                TimelessAPI.getCommonAmmoIndex(ammoId);
        // A value of 0 marks unknown ammo; any known ammo gives at least 1.
        return index.map(a -> Mth.clamp(a.getStackSize(), 1, 99)).orElse(0);
    }

    /** The id of every gun eligible for Armed Guards. */
    public static List<ResourceLocation> eligibleGunIds() {
        List<ResourceLocation> ids = new ArrayList<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> entry : collectCandidates()) {
            ids.add(entry.getKey());
        }
        return ids;
    }

    private static List<Map.Entry<ResourceLocation, CommonGunIndex>> collectCandidates() {
        List<Map.Entry<ResourceLocation, CommonGunIndex>> result = new ArrayList<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> entry : TimelessAPI.getAllCommonGunIndex()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            // This uses the same rules that are written into guns.txt, so the file and the actual
            // picks agree.
            if (exclusionReason(entry.getKey(), entry.getValue()) != null) continue;
            result.add(entry);
        }
        return result;
    }

    /**
     * Why this gun is never picked for Armed Guards, or null if it is eligible.
     * The reason is written into guns.txt so it is obvious which setting to
     * touch to get a gun in.
     */
    public static String exclusionReason(ResourceLocation id, CommonGunIndex index) {
        GunData data = index.getGunData();
        if (data == null) return "no gun data";

        List<? extends String> whitelist = Config.WHITELIST.get();
        // An empty whitelist means no whitelist filtering. The checks run in order and the first
        // failing one is the reason returned.
        if (!whitelist.isEmpty() && !Config.matchesAny(id, whitelist)) {
            return "not in whitelist";
        }
        if (Config.matchesAny(id, Config.BLACKLIST.get())) {
            return "blacklisted";
        }

        List<? extends String> allowedTypes = Config.ALLOWED_TYPES.get();
        if (!allowedTypes.isEmpty()) {
            // A missing type becomes "" and matches only an empty allowed_types entry. The
            // comparison ignores case.
            String type = index.getType() == null ? "" : index.getType().toLowerCase(Locale.ROOT);
            boolean allowed = allowedTypes.stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).equals(type));
            if (!allowed) return "type '" + type + "' not in allowed_types";
        }

        // inventory-fed guns are never handed out on spawn
        if (data.getReloadData() != null && data.getReloadData().getType()
                == FeedType.INVENTORY) {
            return "fires from inventory, works when given to an Armed Guard by hand";
        }
        return null;
    }

    /** Whether the gun reloads from magazines rather than from inventory or fuel. */
    private static boolean supportsMagazineReload(GunData data) {
        if (data.getReloadData() == null) return true;
        FeedType type = data.getReloadData().getType();
        return type != FeedType.INVENTORY
                && type != FeedType.FUEL;
    }

    public static FireMode pickFireMode(GunData data) {
        List<FireMode> modes = data.getFireModeSet();
        // A gun with no fire modes falls back to SEMI.
        if (modes == null || modes.isEmpty()) return FireMode.SEMI;
        // The preference order is AUTO, then BURST, then SEMI, then whatever mode is listed first.
        if (modes.contains(FireMode.AUTO)) return FireMode.AUTO;
        if (modes.contains(FireMode.BURST)) return FireMode.BURST;
        if (modes.contains(FireMode.SEMI)) return FireMode.SEMI;
        return modes.get(0);
    }
}
