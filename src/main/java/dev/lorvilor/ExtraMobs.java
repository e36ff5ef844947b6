package dev.lorvilor;

import dev.lorvilor.ai.GunGoal;
import dev.lorvilor.ai.VanillaRangedGoal;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.item.ItemStack;

/**
 * Arms mobs named in the extra-mobs lists.
 *
 * <p>Every kind of gear a mob is listed for competes in one roll, so it gets at most one. The roll
 * is remembered on the mob, and the AI it gets follows from that loadout.
 */
public final class ExtraMobs {

    private ExtraMobs() {
    }

    /** Which kind of gear a mob got, remembered so everything else can follow from it. */
    public enum Loadout { NONE, VANILLA, MEDIEVAL, GUN, MAGE }

    /** Persistent-data key holding the loadout a mob was rolled for. */
    public static final String LOADOUT_TAG = "lorvilor:loadout";

    /** Priority of the goals added for a loadout. */
    public static final int GOAL_PRIORITY = 1;

    private static void setLoadout(Mob mob, Loadout loadout) {
        // The name is stored lowercased and loadout() uppercases it back. Renaming a constant
        // turns existing marks into null.
        mob.getPersistentData().putString(LOADOUT_TAG, loadout.name().toLowerCase(Locale.ROOT));
    }

    /**
     * @return what the roll gave this mob, or null if it was never rolled for one of the lists.
     */
    public static Loadout loadout(Mob mob) {
        String stored = mob.getPersistentData().getString(LOADOUT_TAG);
        // A missing key reads as an empty string, which means the mob was never rolled.
        if (stored.isEmpty()) {
            return null;
        }
        try {
            return Loadout.valueOf(stored.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown value counts as no mark at all.
            return null;
        }
    }

    /** Remembers a loadout the mob got from another feature's own roll. */
    public static void markLoadout(Mob mob, Loadout loadout) {
        setLoadout(mob, loadout);
    }

    /** Rolls for the kit and, if the dice say so, equips it. */
    public static void roll(Mob mob) {
        double vanilla = Config.isVanillaExtraEntity(mob.getType())
                ? Config.VANILLA_EXTRA_CHANCE.get() : 0.0;
        double gun = Config.isGunExtraEntity(mob.getType())
                ? Config.EXTRA_GUN_CHANCE.get() : 0.0;
        double mage = IronSpells.extraMageChance(mob);
        double medieval = MedievalGear.extraChance(mob);
        // Example: vanilla 0.5, gun 0.5, mage 0.25, medieval 0 gives a total of 1.25 and a scale
        // of 0.8. The bands are then mage < 0.2, gun < 0.6, medieval empty, vanilla < 1.0. When
        // the total is at most 1, the remainder is NONE.
        double total = vanilla + gun + mage + medieval;
        // The chances are added up one after another against the same die; when they sum past 1
        // they are scaled down, keeping the relative share.
        double scale = total > 1 ? 1.0 / total : 1.0;
        double roll = mob.getRandom().nextDouble();

        Loadout loadout = Loadout.NONE;
        // The band order (mage, gun, medieval, vanilla) only sets where each band sits on the die,
        // not its odds.
        if (roll < mage * scale) {
            loadout = Loadout.MAGE;
        } else if (roll < (mage + gun) * scale) {
            loadout = Loadout.GUN;
        } else if (roll < (mage + gun + medieval) * scale) {
            loadout = Loadout.MEDIEVAL;
        } else if (roll < (mage + gun + medieval + vanilla) * scale) {
            loadout = Loadout.VANILLA;
        }
        // NONE counts as a success, so it is recorded like any other result.
        boolean equipped = switch (loadout) {
            case NONE -> true;
            case VANILLA -> equipVanilla(mob);
            case MEDIEVAL -> MedievalGear.equipExtra(mob);
            case GUN -> equipGun(mob);
            case MAGE -> IronSpells.equipExtraMage(mob);
        };
        // A mob that could not be equipped is marked NONE.
        setLoadout(mob, equipped ? loadout : Loadout.NONE);
    }

    private static boolean equipGun(Mob mob) {
        if (!Guns.equip(mob, mob.level().registryAccess(), mob.getRandom())) {
            return false;
        }
        float dropChance = Config.EXTRA_DROP_CHANCE.get().floatValue();
        mob.setDropChance(EquipmentSlot.MAINHAND, dropChance);
        mob.setDropChance(EquipmentSlot.OFFHAND, dropChance);
        return true;
    }

    private static boolean equipVanilla(Mob mob) {
        // A mob already holding a modded item keeps it.
        ItemStack held = mob.getMainHandItem();
        // An empty hand or a vanilla item is replaced. A modded item makes this fail, so the roll
        // ends as NONE.
        if (!held.isEmpty() && !"minecraft".equals(BuiltInRegistries.ITEM.getKey(held.getItem()).getNamespace())) {
            return false;
        }
        ItemStack chosen = VanillaWeapons.pick(mob.getRandom(), Config.VANILLA_EXTRA_WEAPONS.get());
        if (chosen == null) {
            return false;
        }
        mob.setItemSlot(EquipmentSlot.MAINHAND, chosen);
        mob.setDropChance(EquipmentSlot.MAINHAND, Config.VANILLA_EXTRA_DROP_CHANCE.get().floatValue());
        return true;
    }

    /**
     * Adds the AI matching the kit: a ranged goal for a vanilla bow or crossbow, a plain melee
     * goal for a medieval weapon, this mod's gun goal for a gun, or the spell goal for a mage.
     */
    public static void addGoals(PathfinderMob mob) {
        // From the roll when there is one; a mob without a mark gets its loadout guessed from
        // what it holds.
        Loadout loadout = loadout(mob);
        if (loadout == null) {
            loadout = guess(mob);
        }
        // addGoals() runs on every level join, so the cases check for an existing goal before
        // adding, to avoid stacking duplicates.
        switch (loadout) {
            case VANILLA -> {
                // Skeletons already have their own bow goal and crossbow mobs theirs, and piling
                // a second one up means two goals fighting over one shot.
                if (!usesOwnRangedAi(mob) && !hasGoal(mob, VanillaRangedGoal.class)) {
                    mob.goalSelector.addGoal(GOAL_PRIORITY, new VanillaRangedGoal(mob));
                }
            }
            case MEDIEVAL -> {
                if (needsMeleeGoal(mob)) {
                    // This is one priority step below the ranged and gun goals.
                    mob.goalSelector.addGoal(GOAL_PRIORITY + 1, new MeleeAttackGoal(mob, 1.0, false));
                }
            }
            case GUN -> {
                // A GUN mob only gets the goal if the config allows extra AI for its type, so it
                // can hold a gun and have no goal for it.
                if (Config.shouldGetExtraAi(mob.getType()) && !hasGoal(mob, GunGoal.class)) {
                    Goal gunGoal = Guns.attackGoal(mob);
                    if (gunGoal != null) {
                        mob.goalSelector.addGoal(GOAL_PRIORITY, gunGoal);
                    }
                }
            }
            case MAGE -> IronSpells.addSpellGoal(mob, GOAL_PRIORITY);
            case NONE -> { }
        }
    }

    private static boolean needsMeleeGoal(PathfinderMob mob) {
        // No attack damage attribute: nothing to swing with.
        if (mob.getAttribute(Attributes.ATTACK_DAMAGE) == null || hasGoal(mob, MeleeAttackGoal.class)) {
            return false;
        }
        // These keep their own melee goal.
        return !(mob instanceof AbstractSkeleton)
                && !(mob instanceof Zombie)
                && !(mob instanceof AbstractPiglin)
                && !(mob instanceof Vindicator);
    }

    /** Only to fill in a mob that never got its mark from the roll. */
    private static Loadout guess(Mob mob) {
        // The gun is checked before the mage, so a mage holding a gun counts as GUN.
        if (Guns.isGun(mob.getMainHandItem())) {
            return Loadout.GUN;
        }
        if (IronSpells.isMage(mob)) {
            return Loadout.MAGE;
        }
        return Loadout.NONE;
    }

    private static boolean usesOwnRangedAi(Mob mob) {
        ItemStack hand = mob.getMainHandItem();
        // The mob's own goal applies only when it holds the matching weapon. A skeleton with a
        // crossbow still gets VanillaRangedGoal.
        return (mob instanceof AbstractSkeleton && VanillaWeapons.isBow(hand))
                || (mob instanceof CrossbowAttackMob && VanillaWeapons.isCrossbow(hand));
    }

    private static boolean hasGoal(Mob mob, Class<?> goalClass) {
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            // isInstance also matches subclasses of the goal class.
            if (goalClass.isInstance(goal.getGoal())) {
                return true;
            }
        }
        return false;
    }
}
