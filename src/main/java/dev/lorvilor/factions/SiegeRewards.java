package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The defenders' payoff mid-siege: wave-to-wave supplies (healing, food, ammo,
 *  gear upkeep, mana) and healing for the garrison or mercenaries. */
public final class SiegeRewards {

    /** How far out a besieged player's mercenaries get freshened by the same top-up. */
    private static final double MERC_RANGE = 64.0;

    private SiegeRewards() {}

    /**
     * Defender ids are gathered during the supply pass because healGuards needs them afterwards to
     * match mercenary owners. Supplying must therefore come before healing.
     */
    static void waveBeaten(ServerLevel sl, War w) {
        // Each defender, wherever they stand, gets the same stores.
        Set<UUID> defenderIds = new HashSet<>();
        for (ServerPlayer p : SiegeManager.defenders(sl, w)) {
            defenderIds.add(p.getUUID());
            supply(p);
        }
        // A null settlement means there are no barracks to reinforce from, and healGuards falls
        // back to healing mercenaries.
        Settlement s = SettlementSieges.settlement(sl, w);
        // Guards and knights (or the defenders' mercenaries) are healed too.
        if (Config.FW_SIEGE_REWARD_HEAL_GUARDS.get()) healGuards(sl, w, s, defenderIds);
        // A settlement's barracks may send fresh guards after each wave.
        if (s != null) {
            int back = Residents.reinforceAfterWave(sl, s);
            // Nothing is announced when the barracks sent no one.
            if (back > 0) Notices.radio(sl, Vec3.atCenterOf(w.center), w.owner,
                    back + (back == 1 ? " fresh guard has" : " fresh guards have") + " come from the barracks.");
        }
    }

    /** One defender's stores after a beaten wave; reports what was handed out in chat. */
    private static void supply(ServerPlayer p) {
        List<String> got = new ArrayList<>();
        if (Config.FW_SIEGE_REWARD_HEAL.get()) {
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            // Saturation is only raised to 10, never lowered, so a better-fed defender keeps their
            // own value.
            p.getFoodData().setSaturation(Math.max(p.getFoodData().getSaturationLevel(), 10f));
            got.add("healed");
        }
        if (Config.FW_SIEGE_REWARD_CLEANSE.get() && cleanse(p)) got.add("cured");
        int bread = Config.FW_SIEGE_REWARD_BREAD.get();
        if (bread > 0) {
            give(p, new ItemStack(Items.BREAD, bread));
            got.add(bread + " bread");
        }
        int arrows = Config.FW_SIEGE_REWARD_ARROWS.get();
        // Arrows go only to someone carrying a ProjectileWeaponItem anywhere in the inventory, not
        // just in hand.
        if (arrows > 0 && hasBow(p)) {
            give(p, new ItemStack(Items.ARROW, arrows));
            got.add(arrows + " arrows");
        }
        // Magazines only for a gun already in the main hand.
        int mags = Config.FW_SIEGE_REWARD_MAGAZINES.get();
        ItemStack held = p.getMainHandItem();
        if (mags > 0 && Guns.isGun(held)) {
            ResourceLocation caliber = Guns.ammoId(held);
            int rounds = Guns.ammoPerMagazine(held) * mags;
            // An unknown caliber or a zero-round magazine gives nothing, and the magazines are
            // left out of the message.
            if (caliber != null && rounds > 0) {
                for (ItemStack stack : Guns.createAmmoStacks(caliber, rounds)) give(p, stack);
                got.add(mags + (mags == 1 ? " magazine" : " magazines"));
            }
        }
        int fix = Config.FW_SIEGE_REWARD_REPAIR.get();
        if (fix > 0 && repair(p, fix)) got.add("gear repaired (+" + fix + "% durability)");
        // Mana only exists when Iron's Spells is installed.
        if (Config.FW_SIEGE_REWARD_MANA.get() && IronSpells.INSTALLED) {
            IronSpells.refillMana(p);
            got.add("mana");
        }

        // A defender who received nothing gets no chat line at all.
        if (!got.isEmpty()) p.sendSystemMessage(Component.literal("[Siege] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Supplies: " + String.join(", ", got) + ".").withStyle(ChatFormatting.GREEN)));
    }

    private static boolean cleanse(ServerPlayer p) {
        // Being on fire counts as something cured even if no harmful effect is active.
        boolean any = p.isOnFire();
        p.clearFire();
        // The copy is iterated because removeEffect changes the live effect collection mid-loop.
        for (MobEffectInstance inst : new ArrayList<>(p.getActiveEffects())) {
            if (inst.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                p.removeEffect(inst.getEffect());
                any = true;
            }
        }
        return any;
    }

    private static boolean hasBow(ServerPlayer p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).getItem() instanceof ProjectileWeaponItem) return true;
        return false;
    }

    /** Knocks {@code percent}% of max durability off the worn/held items' damage (at least 1). */
    private static boolean repair(ServerPlayer p, int percent) {
        boolean any = false;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack s = p.getItemBySlot(slot);
            if (s.isEmpty() || !s.isDamageableItem() || s.getDamageValue() <= 0) continue;
            // Integer percent of max durability, at least 1. For example, max 250 at 10% removes
            // 25, and max 5 at 10% rounds to 0, so 1 is removed.
            int off = Math.max(1, s.getMaxDamage() * percent / 100);
            s.setDamageValue(Math.max(0, s.getDamageValue() - off));
            any = true;
        }
        return any;
    }

    private static void give(ServerPlayer p, ItemStack stack) {
        // Whatever the inventory could not take is dropped at the player's feet, so a full
        // inventory loses nothing.
        if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
    }

    /** Restores a settlement's guards and knights to full between waves. Without a
     *  settlement, heals the defenders' living mercenaries within {@link #MERC_RANGE}
     *  of the siege centre instead. */
    private static void healGuards(ServerLevel sl, War w, Settlement s, Set<UUID> defenderIds) {
        if (s != null) {
            // Only guards and knights are healed. The return keeps mercenaries out whenever a
            // settlement exists.
            for (Mob m : Residents.residents(sl, s)) {
                Residents.Role role = Residents.role(m);
                if (role == Residents.Role.GUARD || role == Residents.Role.KNIGHT) m.setHealth(m.getMaxHealth());
            }
            return;
        }
        // With no defenders present no owner could match, so the entity scan is skipped.
        if (defenderIds.isEmpty()) return;
        // A cube reaching 64 blocks each way from the siege centre's block.
        AABB around = new AABB(w.center).inflate(MERC_RANGE);
        for (Mob m : sl.getEntitiesOfClass(Mob.class, around,
                e -> e.isAlive() && Mercenaries.isMercenary(e)))
            if (defenderIds.contains(Mercenaries.data(m).owner())) m.setHealth(m.getMaxHealth());
    }
}
