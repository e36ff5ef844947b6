/*
 * Runs damage to living entities through a fixed chain of mod handlers during Forge's attack
 * event, and cancels the attack when any handler cancels. If the handlers only changed the amount,
 * the change is saved per victim as a ratio and applied in the later hurt event for the same
 * damage source.
 */
package dev.lorvilor.platform;

import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.compat.EpicFightPassives;
import dev.lorvilor.compat.tacz.EndermanHandler;
import dev.lorvilor.diplomacy.DiplomacyHandler;
import dev.lorvilor.diplomacy.Fixer;
import dev.lorvilor.diplomacy.Peace;
import dev.lorvilor.factions.FactionHandler;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.teams.TeamProtection;
import dev.lorvilor.weapons.Guns;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ForgeEvents {
    private ForgeEvents() {}

    /**
     * Weak keys in the map below let entries for victims that are no longer referenced elsewhere
     * be dropped.
     */
    private record Pending(DamageSource source, float factor) {}

    // Damage scaling decided during the attack event, applied in the matching hurt event.
    private static final Map<LivingEntity, Pending> PENDING = new WeakHashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Drops a leftover entry from an earlier attack that never reached a hurt event, so that
        // entry cannot scale this one.
        PENDING.remove(victim);
        IncomingDamage damage = new IncomingDamage(victim, event.getSource(), event.getAmount());
        if (dispatch(damage)) {
            event.setCanceled(true);
            return;
        }
        // Stores a ratio, not the new amount: 10 reduced to 4 saves 0.4, which is applied to the
        // hurt amount later. A zero original amount is skipped to avoid dividing by zero.
        if (damage.getAmount() != event.getAmount() && event.getAmount() != 0.0f) {
            PENDING.put(victim, new Pending(event.getSource(), damage.getAmount() / event.getAmount()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        Pending pending = PENDING.remove(event.getEntity());
        // Comparing the source by reference keeps the factor from applying to a different hit, and
        // the entry is removed either way.
        if (pending != null && pending.source() == event.getSource()) {
            event.setAmount(event.getAmount() * pending.factor());
        }
    }

    /**
     * Returns true at the first cancellation, so later handlers never see that event.
     */
    private static boolean dispatch(IncomingDamage event) {
        if (Guns.TACZ) {
            EndermanHandler.onIncomingDamage(event);
            if (event.isCanceled()) return true;
        }

        Mercenaries.onIncomingDamage(event);
        if (event.isCanceled()) return true;

        TeamProtection.onIncomingDamage(event);
        if (event.isCanceled()) return true;

        Peace.onIncomingDamage(event);
        if (event.isCanceled()) return true;

        FactionHandler.onIncomingDamage(event);
        if (event.isCanceled()) return true;

        Fixer.onDamage(event);
        if (event.isCanceled()) return true;

        if (EpicFight.INSTALLED) {
            EpicFightPassives.onIncomingDamage(event);
            if (event.isCanceled()) return true;
        }

        DiplomacyHandler.onIncomingDamage(event);
        return event.isCanceled();
    }
}
