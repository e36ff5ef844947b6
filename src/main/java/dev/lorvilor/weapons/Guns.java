/*
 * Serves as the only bridge from the rest of the mod to the TaCZ gun helpers. Every method tests
 * TACZ, directly or through isGun. It forwards to a compat.tacz class only when TaCZ is installed.
 * Otherwise it returns a neutral fallback such as false, 0, null, an empty stack, an empty list or
 * the default combat profile. Queries about a gun stack first pass through isGun, so the helpers
 * only ever receive a non-null, non-empty stack that TaCZ recognises as a gun. The class keeps no
 * mutable state.
 */
package dev.lorvilor.weapons;

import dev.lorvilor.ai.CombatProfile;
import dev.lorvilor.compat.tacz.EndermanHandler;
import dev.lorvilor.compat.tacz.GunAttackGoal;
import dev.lorvilor.compat.tacz.GunEquipper;
import dev.lorvilor.compat.tacz.GunRatings;
import dev.lorvilor.compat.tacz.TaczCrafting;
import dev.lorvilor.compat.tacz.TaczEvents;
import dev.lorvilor.compat.tacz.TaczGuns;
import dev.lorvilor.compat.tacz.TaczTrade;
import dev.lorvilor.mercenary.MercCrafting;
import dev.lorvilor.platform.Recipes;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * TaCZ 集成入口：每个方法先检查 {@link #TACZ}，未安装 TaCZ 时返回本地默认值，
 * 不会触及 compat.tacz 下的类。
 */
public final class Guns {
    /**
     * Mod id passed to the mod list lookup that sets TACZ; TACZ is evaluated once, at class
     * initialisation, and is false if the mod list is not yet available.
     */
    public static final String TACZ_ID = "tacz";
    /** true when the TaCZ mod is installed; gates every gun integration. */
    public static final boolean TACZ = ModList.get() != null && ModList.get().isLoaded(TACZ_ID);

    /**
     * Private so the class is used only through its static methods.
     */
    private Guns() {}

    public static boolean available() {
        return TACZ;
    }

    // 身分判定

    public static boolean isGun(ItemStack stack) {
        // The null and empty checks run before the TaCZ call, so ItemStack.EMPTY or null yields
        // false without reaching TaczGuns.
        return TACZ && stack != null && !stack.isEmpty() && TaczGuns.isGun(stack);
    }

    public static boolean isAmmo(ItemStack stack) {
        return TACZ && stack != null && !stack.isEmpty() && TaczGuns.isAmmo(stack);
    }

    public static boolean isGunGear(ItemStack stack) {
        return TACZ && stack != null && !stack.isEmpty() && TaczGuns.isGunGear(stack);
    }

    public static ResourceLocation gunId(ItemStack stack) {
        // Returns null for any non-gun stack, including every stack when TaCZ is absent, so
        // callers must handle null before using the id.
        return isGun(stack) ? TaczGuns.gunId(stack) : null;
    }

    public static ResourceLocation ammoId(ItemStack gun) {
        return isGun(gun) ? TaczGuns.ammoId(gun) : null;
    }

    public static int ammoPerMagazine(ItemStack gun) {
        // A non-gun stack reports 0 rounds per magazine, the same value as an empty gun would
        // give, so 0 alone does not tell the two apart.
        return isGun(gun) ? TaczGuns.ammoPerMagazine(gun) : 0;
    }

    /** 子弹物品的最大叠加数。 */
    public static int maxAmmoStack(ResourceLocation ammoId) {
        // Reads the stack size through GunEquipper rather than TaczGuns; a null id or missing TaCZ
        // gives 0.
        return TACZ && ammoId != null ? GunEquipper.maxAmmoStack(ammoId) : 0;
    }

    public static boolean isMatchingAmmo(ItemStack stack, ResourceLocation ammoId) {
        // Only null is screened here; an empty stack is still handed to TaczGuns.isMatchingAmmo.
        return TACZ && ammoId != null && stack != null && TaczGuns.isMatchingAmmo(stack, ammoId);
    }

    public static ItemStack buildAmmo(ResourceLocation ammoId, int count) {
        return TACZ && ammoId != null ? TaczGuns.buildAmmo(ammoId, count) : ItemStack.EMPTY;
    }

    public static List<ItemStack> createAmmoStacks(ResourceLocation ammoId, int rounds) {
        // The fallback List.of() is unmodifiable, so callers must copy the result before adding to
        // it.
        return TACZ && ammoId != null ? TaczGuns.createAmmoStacks(ammoId, rounds) : List.of();
    }

    /** 当前枪中 TaCZ 实际记录的储弹量。 */
    public static int loadedRounds(ItemStack gun) {
        return isGun(gun) ? TaczGuns.loadedRounds(gun) : 0;
    }

    public static int loadedAmmoUnits(ItemStack gun) {
        // Like loadedRounds, this is 0 for anything isGun rejects.
        return isGun(gun) ? TaczGuns.loadedAmmoUnits(gun) : 0;
    }

    public static boolean isInventoryFed(ItemStack gun) {
        return isGun(gun) && TaczGuns.isInventoryFed(gun);
    }

    /** 是否以燃料物品供弹。 */
    public static boolean isFuelFed(ItemStack gun) {
        return isGun(gun) && TaczGuns.isFuelFed(gun);
    }

    /** True when the gun can hold a round in its chamber; also true for non-gun stacks. */
    public static boolean hasChamber(ItemStack gun) {
        // The default is inverted compared with the other checks, so only a recognised gun can be
        // reported as having no chamber.
        return !isGun(gun) || TaczGuns.hasChamber(gun);
    }

    /** Debug details of the gun, or empty when the stack is not a gun. */
    public static String debugDetails(ItemStack gun) {
        return isGun(gun) ? TaczGuns.debugDetails(gun) : "";
    }

    /** 枪的战斗配置；非枪时返回默认配置。 */
    public static CombatProfile profile(ItemStack gun) {
        // A non-gun stack falls back to CombatProfile.defaultProfile() rather than null, so
        // callers always get a profile.
        return isGun(gun) ? TaczGuns.profile(gun) : CombatProfile.defaultProfile();
    }

    // 生怪配枪

    /** 给生怪装备一把随机枪；成功时 true。*/
    public static boolean equip(Mob mob, HolderLookup.Provider registries, RandomSource random) {
        // The && short-circuits, so without TaCZ the mob is left unchanged and false is returned.
        return TACZ && GunEquipper.equip(mob, registries, random);
    }

    /** 按 filter 筛选枪 ID 的版本。*/
    public static boolean equip(Mob mob, HolderLookup.Provider registries, RandomSource random,
                                Predicate<ResourceLocation> filter) {
        return TACZ && GunEquipper.equip(mob, registries, random, filter);
    }

    /** 可用于生怪配枪的枪 ID 列表。 */
    public static List<ResourceLocation> gunIds() {
        return TACZ ? GunEquipper.eligibleGunIds() : List.of();
    }

    /** 枪械攻击 Goal；未安装 TaCZ 时为 null。*/
    public static Goal attackGoal(PathfinderMob mob) {
        // Callers must check for null before adding the result to a goal selector, because there
        // is no gun goal without TaCZ.
        return TACZ ? new GunAttackGoal(mob) : null;
    }

    /** 由 EndermanHandler 判断生怪是否回避该目标。*/
    public static boolean avoidsEnderman(Mob mob, LivingEntity target) {
        return TACZ && EndermanHandler.avoids(mob, target);
    }

    // 交易

    public static ResourceLocation randomPistol(RandomSource random) {
        return TACZ ? TaczTrade.randomPistol(random) : null;
    }

    public static ResourceLocation randomExtendedMag(HolderLookup.Provider registries, ResourceLocation gunId,
                                                     RandomSource random) {
        return TACZ ? TaczTrade.randomExtendedMag(registries, gunId, random) : null;
    }

    public static boolean gunExists(ResourceLocation gunId) {
        // A null id is rejected here, but buildGun and fullAmmoStack pass their ids through
        // without this check.
        return TACZ && gunId != null && TaczTrade.gunExists(gunId);
    }

    public static ItemStack buildGun(HolderLookup.Provider registries, ResourceLocation gunId) {
        return TACZ ? TaczTrade.buildGun(registries, gunId) : ItemStack.EMPTY;
    }

    public static ItemStack buildAttachment(ResourceLocation id) {
        return TACZ ? TaczTrade.buildAttachment(id) : ItemStack.EMPTY;
    }

    public static ItemStack fullAmmoStack(ResourceLocation gunId) {
        return TACZ ? TaczTrade.fullAmmoStack(gunId) : ItemStack.EMPTY;
    }

    // 枪匠合成

    /** 枪械物品的合成键后缀，否则 null。 */
    public static String craftingKeySuffix(ItemStack stack) {
        // Returns null for null, empty or non-TaCZ stacks, so a null suffix means the stack has no
        // gun-specific crafting key.
        return TACZ && stack != null && !stack.isEmpty() ? TaczCrafting.keySuffix(stack) : null;
    }

    /** 能合成该物品的枪匠配方 ID。 */
    public static List<ResourceLocation> gunsmithRecipesFor(Level level, ItemStack wanted) {
        return TACZ ? TaczCrafting.recipesFor(level, wanted) : List.of();
    }

    /** 枪匠配方的 mercenary 候选项，或 null。*/
    public static MercCrafting.Candidate gunsmithCandidate(ServerLevel level,
                                                           Recipes.RecipeRef<?> holder) {
        return TACZ ? TaczCrafting.candidate(level, holder) : null;
    }

    /** 该配方是否允许在指定枪匠台方块上合成。*/
    public static boolean gunsmithTableAllows(ServerLevel level, ResourceLocation blockId,
                                              ResourceLocation recipeId) {
        return TACZ && TaczCrafting.tableAllows(level, blockId, recipeId);
    }

    /** 方块实体是否为枪匠台。*/
    public static boolean isGunsmithTable(Object blockEntity) {
        // Takes Object so callers can pass any block entity; without TaCZ every input yields
        // false.
        return TACZ && TaczCrafting.isTable(blockEntity);
    }

    /** 指定位置枪匠台的 ID，或 null。*/
    public static ResourceLocation gunsmithTableId(Level level, BlockPos pos) {
        return TACZ ? TaczCrafting.tableId(level, pos) : null;
    }

    // 评分

    public static double rangedPoints(Player player, ItemStack stack) {
        return isGun(stack) ? GunRatings.rangedPoints(player, stack) : 0.0;
    }

    public static boolean countsLoaded(Player player, ItemStack stack) {
        // Like hasChamber, a non-gun stack yields true, so only a gun can be counted as not
        // loaded.
        return !isGun(stack) || GunRatings.countsLoaded(player, stack);
    }

    public static double meleeDamage(ItemStack stack) {
        return isGun(stack) ? GunRatings.meleeDamage(stack) : 0.0;
    }

    public static void forget(UUID player) {
        // A no-op without TaCZ, because GunRatings is then never consulted.
        if (TACZ) GunRatings.forget(player);
    }

    // 事件

    public static void registerEvents() {
        // Registers the TaCZ event handlers only when TaCZ is present; otherwise nothing is
        // registered.
        if (TACZ) TaczEvents.register();
    }
}
